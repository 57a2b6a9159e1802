/*
 * Sends conversation event notifications as JSON HTTP requests to a per-conversation webhook URL.
 * Each public method builds base/conversations/{conversationId}/{event}, picks the HTTP verb for
 * that event and passes the request to executeRequest. executeRequest serializes the body and
 * submits the call to WebhookTaskExecutor under the conversation id. The call goes through
 * WebhookHttpService, and status and body are only logged. The bean exists only when
 * WebhookEnabledCondition matches; WebhookInvokerFactory checks this by looking for the bean name
 * webhookClient.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.foundation.httpclient.HttpConfig;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@SuppressWarnings("JavadocMethod")
@Conditional(WebhookEnabledCondition.class)
@Component
public class WebhookClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookClient.class);

    @Autowired
    private WebhookTaskExecutor taskExecutor;

    @Autowired
    private WebhookHttpService httpService;

    /**
     * Appends three path segments to the base URL. For example, a base ending in /hook with
     * conversation c1 and event accept yields .../hook/conversations/c1/accept. fromHttpUrl throws
     * IllegalArgumentException for a base that is not an HTTP URL, and WebhookInvokerImpl catches
     * and logs it.
     */
    private String buildNotificationUrl(String baseUrl, String conversationId, String eventType) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(baseUrl);
        uriBuilder.pathSegment("conversations", conversationId, eventType);
        return uriBuilder.toUriString();
    }

    /**
     * Only the target URL is set; the other two constructor arguments are left null.
     */
    private static HttpConfig createRequestConfig(String url) {
        return new HttpConfig(url, null, null);
    }

    /**
     * Serializes the JSON now, on the caller's thread, so the task sends a fixed string and later
     * changes to the JSONObject do not reach it.
     */
    private HttpEntity<String> toHttpEntity(JSONObject data) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(data.toString(), headers);
    }

    private void executeRequest(String conversationId, HttpMethod method, String uri, JSONObject requestData) {
        HttpEntity<String> httpEntity = toHttpEntity(requestData);

        // Runs the request, logs status and body at debug level on success and at error level on
        // failure, then rethrows so the exception still reaches whatever runs the task.
        Runnable clientAction = () -> {
            try {
                ResponseEntity<String> response = httpService.invokeHttp(createRequestConfig(uri), method, String.class, httpEntity);
                String responseBody = response.getBody();
                LOGGER.debug("Webhook response: status={}, body={} for request method={}, target={}",
                    response.getStatusCodeValue(), responseBody, method, uri);
            } catch (RestClientResponseException e) {
                // This catch must stay before the RestClientException one because it is a
                // subclass; it alone has a response status and body, while the generic case covers
                // failures with no response, such as connection errors.
                LOGGER.error("Webhook error: status={}, body={} for request method={}, target={}",
                    e.getRawStatusCode(), e.getResponseBodyAsString(), method, uri);
                throw e;
            } catch (RestClientException e) {
                LOGGER.error("Webhook generic error: request method={}, target={}", method, uri);
                throw e;
            }
        };

        // Handed to WebhookTaskExecutor with the conversation id as its key; no response value
        // comes back to the event methods.
        taskExecutor.submit(conversationId, clientAction);
    }

    /**
     * The event methods differ only in path segment and verb. Create, message, error, participant
     * add and terminate use POST; bind, accept, typing and both transfers use PUT.
     */
    public void create(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "create");
        executeRequest(conversationId, HttpMethod.POST, fullUrl, body);
    }

    public void bind(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "bind");
        executeRequest(conversationId, HttpMethod.PUT, fullUrl, body);
    }

    public void accept(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "accept");
        executeRequest(conversationId, HttpMethod.PUT, fullUrl, body);
    }

    public void message(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "message");
        executeRequest(conversationId, HttpMethod.POST, fullUrl, body);
    }

    public void error(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "error");
        executeRequest(conversationId, HttpMethod.POST, fullUrl, body);
    }

    public void typing(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "typing");
        executeRequest(conversationId, HttpMethod.PUT, fullUrl, body);
    }

    public void addParticipant(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "participant");
        executeRequest(conversationId, HttpMethod.POST, fullUrl, body);
    }

    /**
     * Shares the participant segment with addParticipant; only DELETE instead of POST tells the
     * receiver the participant was removed, and the JSON body travels with the DELETE.
     */
    public void removeParticipant(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "participant");
        executeRequest(conversationId, HttpMethod.DELETE, fullUrl, body);
    }

    public void transferToAgent(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "transferToAgent");
        executeRequest(conversationId, HttpMethod.PUT, fullUrl, body);
    }

    public void transferToGroup(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "transferToGroup");
        executeRequest(conversationId, HttpMethod.PUT, fullUrl, body);
    }

    public void terminate(String baseUrl, String conversationId, JSONObject body) {
        String fullUrl = buildNotificationUrl(baseUrl, conversationId, "terminate");
        executeRequest(conversationId, HttpMethod.POST, fullUrl, body);
    }
}
