// Stand-in for the foundation library's Spring configuration: registers the beans the agent console fetches by type.
package com.syratec.foundation;

import com.syratec.foundation.discovery.CloudConfigurationManager;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.httpclient.F9HttpClient;
import com.syratec.foundation.httpclient.HttpService;
import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.support.TokenServiceWrapperFactory;
import com.syratec.repo.service.InteractionSvcService;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

@Configuration
@ComponentScan("com.syratec.db")
public class SccFoundation {

    @Bean
    public SccAppConfigService sccAppConfigService(ConfigurableEnvironment environment) {
        return new SccAppConfigService(environment);
    }

    @Bean
    public SccServiceDiscoveryManager sccServiceDiscoveryManager(Environment environment) {
        return new SccServiceDiscoveryManager(environment);
    }

    @Bean
    public CloudConfigurationManager cloudConfigurationManager(Environment environment) {
        return new CloudConfigurationManager(environment);
    }

    @Bean
    public TokenManager tokenManager(Environment environment) {
        return new TokenManager(environment);
    }

    @Bean
    public TokenServiceWrapperFactory tokenServiceWrapperFactory(TokenManager tokenManager) {
        return new TokenServiceWrapperFactory(tokenManager);
    }

    /** The default HttpService; other beans of the type (the webhook one) are taken by their own type. */
    @Bean
    @Primary
    public HttpService httpService(RestTemplateBuilder restTemplateBuilder) {
        return new HttpService(new F9HttpClient(restTemplateBuilder));
    }

    /** The SCC database (settings db.primary_url, db.primary_user, db.primary_password), for the foundation's caches. */
    @Bean
    public JdbcTemplate sccJdbcTemplate(Environment environment) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(environment.getProperty("db.primary_url"),
                environment.getProperty("db.primary_user"), environment.getProperty("db.primary_password"));
        dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public InteractionSvcService interactionSvcService(JdbcTemplate sccJdbcTemplate) {
        return new InteractionSvcService(sccJdbcTemplate);
    }
}
