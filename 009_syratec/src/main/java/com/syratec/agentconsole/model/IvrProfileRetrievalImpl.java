/*
 * Combines a tenant-wide IVR setting with a per-profile IVR setting and narrows the profile's
 * flags so that a channel stays on only when both levels enable it. getIvrProfile runs both
 * private lookups, while getIvrSetting4Tenant returns only the tenant lookup. Each lookup fetches
 * its data service from the application context on every call, passes it a fixed SQL string with
 * its parameters, and then stamps the ids onto the returned object.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.VCCDataService;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IvrProfileRetrievalImpl implements IIvrProfileRetrieval {
    private static final Logger LOGGER = LoggerFactory.getLogger(IvrProfileRetrievalImpl.class);

    /**
     * Reads bits 41 and 42 of extents.flags as two booleans; the shift is evaluated by the
     * database, not by Java, and the single placeholder takes the tenant's domain id.
     */
    private static final String SQL_GET_IVR_TENANT_EMAIL =
        "SELECT (extents.flags & (1 << 41) > 0) as ivrChatEnabled,  " +
            "(extents.flags & (1 << 42) > 0) as ivrEmailEnabled  " +
            "FROM  extents    " +
            "LEFT JOIN           tenant ON tenant.account_fk = extents.account_fk   " +
            "LEFT JOIN           partition_domains p ON p.partition_fk = tenant.id " +
            "WHERE   p.domain_fk=?";

    /**
     * Two placeholders, with the tenant id first and the profile id second.
     */
    private static final String SQL_GET_IVR_PROFILE_SCC = "select enableEW4Email, enableEW4Chat from profiles " +
        " where tenantId=? AND id=?";

    @Override
    public IvrProfile getIvrProfile(Long tenantId, Long profileId) {
        IvrSetting4Tenant tenantIvr = getIvrSettingFromVcc(tenantId);
        // The profile query runs even when the tenant lookup came back null; its result is then
        // thrown away.
        IvrProfile ivrProfile = getIvrProfileFromScc(tenantId, profileId);
        // With no tenant setting the whole answer is null, even if a profile row exists.
        if (tenantIvr == null) {
            return null;
        }
        if (ivrProfile != null) {
            // Each flag becomes the AND of both levels; for example, tenant email true with
            // profile false gives false, and tenant false gives false whatever the profile holds.
            ivrProfile.setUseIvr4Email(tenantIvr.isEmailEnabled() && ivrProfile.isUseIvr4Email());
            ivrProfile.setUseIvr4Chat(tenantIvr.isChatEnabled() && ivrProfile.isUseIvr4Chat());
            // The case flag is gated by the tenant's chat bit, since the tenant query returns no
            // separate case bit.
            ivrProfile.setUseIvr4Case(tenantIvr.isChatEnabled() && ivrProfile.isUseIvr4Case());
        }
        return ivrProfile;
    }

    @Override
    public IvrSetting4Tenant getIvrSetting4Tenant(Long tenantId) {
        return getIvrSettingFromVcc(tenantId);
    }

    private IvrSetting4Tenant getIvrSettingFromVcc(Long tenantId) {
        LOGGER.debug("Get tenant IVR setting for tenantId[{}]", tenantId);
        // An unknown tenant returns null here, before any query runs.
        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);
        if (five9TenantInfo == null) {
            return null;
        }
        VCCDataService vccDataService = SccAppContextUtil.getService(VCCDataService.class);

        IvrSetting4Tenant ivrSetting4Tenant =
            vccDataService.getIvrSetting4Tenant(tenantId, SQL_GET_IVR_TENANT_EMAIL,
            five9TenantInfo.getFive9domainid());
        if (ivrSetting4Tenant != null) {
            // The query returns only the two flag columns, so the tenant id is set from the
            // argument; a null Long would fail on unboxing into the primitive setter.
            ivrSetting4Tenant.setTenantId(tenantId);
        }
        LOGGER.debug("Tenant IVR setting {} for ivrSetting: {}",
            ivrSetting4Tenant != null ? "found" : "not found",
            ivrSetting4Tenant != null ? ivrSetting4Tenant.toString() : "");
        return ivrSetting4Tenant;
    }

    private IvrProfile getIvrProfileFromScc(Long tenantId, Long profileId) {
        LOGGER.debug("Get profile IVR setting for tenantId[{}] profileId[{}]", tenantId, profileId);
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        IvrProfile ivrProfile = sccDataService.getIvrProfile(tenantId, SQL_GET_IVR_PROFILE_SCC, profileId);
        if (ivrProfile != null) {
            // Both ids are copied from the arguments because the profile query selects only the
            // two enable columns.
            ivrProfile.setTenantId(tenantId);
            ivrProfile.setProfileId(profileId);
        }
        LOGGER.debug("Profile IVR setting {} for ivrProfile: {}",
            ivrProfile != null ? "found" : "not found",
            ivrProfile != null ? ivrProfile.toString() : "");
        return ivrProfile;
    }

}
