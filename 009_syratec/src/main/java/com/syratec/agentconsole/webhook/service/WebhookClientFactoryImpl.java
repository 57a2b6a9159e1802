/*
 * Apache HttpClient request factory for webhook calls, with timeouts taken from application
 * properties. The HttpClient is built once in the constructor. The @Value fields are filled only
 * after construction, so afterPropertiesSet copies them into the factory.
 */
package com.syratec.agentconsole.webhook.service;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;

@Service
class WebhookClientFactoryImpl extends HttpComponentsClientHttpRequestFactory implements InitializingBean {
    @Value("${app.services.agentconsole.webhook_read_timeout:30000}")
    private int readTimeout;
    @Value("${app.services.agentconsole.webhook_connect_timeout:30000}")
    private int connectTimeout;

    private static HttpClient createHttpClient() {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create().useSystemProperties();
        clientBuilder.disableAuthCaching();
        clientBuilder.disableAutomaticRetries();
        clientBuilder.disableCookieManagement();
        clientBuilder.disableRedirectHandling();
        // Each request opens a fresh connection; the pool caps concurrent connections at 32 in
        // total and 32 per route.
        clientBuilder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
        clientBuilder.setMaxConnTotal(32);
        clientBuilder.setMaxConnPerRoute(32);
        return clientBuilder.build();
    }

    public WebhookClientFactoryImpl() {
        super(createHttpClient());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both values are milliseconds and default to 30000 when the properties are absent.
        setReadTimeout(readTimeout);
        setConnectTimeout(connectTimeout);
    }

}
