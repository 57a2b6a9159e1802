// Stand-in for the foundation's cloud API gateway clients: Retrofit clients on the base URL of the setting app.discovery.cloud_api_url.
package com.syratec.foundation.discovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.env.Environment;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class CloudConfigurationManager {

    private final Environment environment;
    private final Map<String, Retrofit> retrofitByBaseUrl = new ConcurrentHashMap<>();

    public CloudConfigurationManager(Environment environment) {
        this.environment = environment;
    }

    /** A client of the API for the domain's gateway (the same one for every domain), or null when no URL is set. */
    public <T> T getService(Class<T> retrofitApi, Long domainId) {
        String baseUrl = environment.getProperty("app.discovery.cloud_api_url");
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        String url = baseUrl.trim().endsWith("/") ? baseUrl.trim() : baseUrl.trim() + "/";
        return retrofitByBaseUrl.computeIfAbsent(url, key -> new Retrofit.Builder()
                .baseUrl(key)
                .addConverterFactory(JacksonConverterFactory.create(
                        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)))
                .build()).create(retrofitApi);
    }
}
