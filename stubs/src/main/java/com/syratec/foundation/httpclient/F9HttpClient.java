// Stand-in for the foundation's HTTP client: a Spring RestTemplate built from the given builder.
package com.syratec.foundation.httpclient;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

public class F9HttpClient {

    private final RestTemplate restTemplate;

    public F9HttpClient(RestTemplateBuilder builder) {
        this.restTemplate = builder.build();
    }

    RestTemplate getRestTemplate() {
        return restTemplate;
    }
}
