// Stand-in for the foundation library's Spring configuration: registers the beans the agent console fetches by type.
package com.syratec.foundation;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

@Configuration
@ComponentScan("com.syratec.db")
public class SccFoundation {

    @Bean
    public SccAppConfigService sccAppConfigService(ConfigurableEnvironment environment) {
        return new SccAppConfigService(environment);
    }
}
