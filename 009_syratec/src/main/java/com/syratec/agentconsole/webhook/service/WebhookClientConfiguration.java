/*
 * Builds the WebhookHttpService bean from a RestTemplateBuilder set up with the shared
 * WebhookClientFactoryImpl and a stricter error handler. It is active only when
 * WebhookEnabledCondition matches, like WebhookClient.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.foundation.httpclient.F9HttpClient;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

@Conditional(WebhookEnabledCondition.class)
@Configuration
public class WebhookClientConfiguration {
    @Autowired
    private WebhookClientFactoryImpl requestFactory;

    @Autowired
    private RestTemplateBuilder templateBuilder;

    /**
     * Flags any status of 300 or above as an error, so redirects fail instead of counting as
     * success; the default handler flags only 4xx and 5xx.
     */
    private static class WebhookResponseErrorHandler extends DefaultResponseErrorHandler {
        @Override
        public boolean hasError(ClientHttpResponse response) throws IOException {
            return (response.getRawStatusCode() >= 300);
        }
    }

    private ResponseErrorHandler responseErrorHandler() {
        return new WebhookResponseErrorHandler();
    }

    private F9HttpClient webhookHttpClient() {
        // customizers() with no arguments replaces any customizers the injected builder already
        // had. The supplier always returns the same factory bean, so every RestTemplate built here
        // shares its connection and timeout settings.
        RestTemplateBuilder restTemplateBuilder = templateBuilder.customizers()
                                                                 .errorHandler(responseErrorHandler())
                                                                 .requestFactory(() -> (requestFactory));

        return new F9HttpClient(restTemplateBuilder);
    }

    @Bean
    public WebhookHttpService webhookHttpService() {
        return new WebhookHttpService(webhookHttpClient());
    }
}
