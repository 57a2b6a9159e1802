// Stand-in for the foundation settings service: serves each service's settings from Spring properties.
package com.syratec.foundation;

import org.springframework.core.env.ConfigurableEnvironment;

public class SccAppConfigService {

    private final ConfigurableEnvironment environment;

    public SccAppConfigService(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /** The settings of one service, from the properties under {@code app.services.<serviceName>.}. */
    public SccAppConfig getAppSvcSetting(String serviceName) {
        return new SccAppConfig(environment, "app.services." + serviceName + ".");
    }

    /** The application-wide settings, from the properties under {@code app.}. */
    public SccAppConfig getAppSettings() {
        return new SccAppConfig(environment, "app.");
    }
}
