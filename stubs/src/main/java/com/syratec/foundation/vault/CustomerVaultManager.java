// Stand-in for the foundation's customer secret vault (no real vault or crypto): secrets come from the settings app.vault.<tenantId>.<vaultId>.
package com.syratec.foundation.vault;

import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomerVaultManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerVaultManager.class);

    private CustomerVaultManager() {
    }

    /** The tenant's secret, or null when none is set. */
    public static String getSecret(long tenantId, long vaultId) {
        String secret = SccAppContextUtil.getApplicationContext().getEnvironment()
                .getProperty("app.vault." + tenantId + "." + vaultId);
        if (secret == null) {
            LOGGER.warn("No secret {} for tenant {}", vaultId, tenantId);
        }
        return secret;
    }
}
