// Stand-in for the foundation library's Spring configuration: registers the beans the agent console fetches by type.
package com.syratec.foundation;

import com.syratec.repo.service.InteractionSvcService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class SccFoundation {

    @Bean
    public SccAppConfigService sccAppConfigService(ConfigurableEnvironment environment) {
        return new SccAppConfigService(environment);
    }

    @Bean
    public InteractionSvcService interactionSvcService(JdbcTemplate sccJdbcTemplate) {
        return new InteractionSvcService(sccJdbcTemplate);
    }
}
