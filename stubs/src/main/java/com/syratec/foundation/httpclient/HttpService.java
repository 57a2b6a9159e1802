// Stand-in for the foundation's HTTP service: sends requests through the F9HttpClient's RestTemplate; errors are RestClientExceptions.
package com.syratec.foundation.httpclient;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class HttpService {

    private static final Object[] NO_URI_VARIABLES = new Object[0];

    private final F9HttpClient httpClient;

    public HttpService(F9HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public <T> ResponseEntity<T> invokeHttp(HttpConfig config, HttpMethod method, Class<T> responseType,
                                            HttpEntity<?> request, Object... uriVariables) {
        return httpClient.getRestTemplate().exchange(config.getUrl(), method, request, responseType,
                uriVariables == null ? NO_URI_VARIABLES : uriVariables);
    }

    public <T> ResponseEntity<T> invokePost(HttpConfig config, Class<T> responseType, HttpEntity<?> request,
                                            Object... uriVariables) {
        return invokeHttp(config, HttpMethod.POST, responseType, request, uriVariables);
    }
}
