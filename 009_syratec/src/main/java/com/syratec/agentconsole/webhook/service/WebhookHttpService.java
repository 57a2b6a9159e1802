/*
 * HttpService subtype around the webhook F9HttpClient from WebhookClientConfiguration; adds no
 * behavior of its own.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.foundation.httpclient.F9HttpClient;
import com.syratec.foundation.httpclient.HttpService;

public class WebhookHttpService extends HttpService {

    public WebhookHttpService(F9HttpClient httpClient) {
        super(httpClient);
    }
}
