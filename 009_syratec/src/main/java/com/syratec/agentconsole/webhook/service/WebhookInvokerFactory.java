/*
 * Chooses a WebhookInvoker for a conversation. Both create methods return
 * NoopWebhookInvoker.INSTANCE in three cases: webhooks are disabled in the application, the cached
 * interaction data says the conversation has no webhook, or anything throws. Otherwise they build
 * a WebhookInvokerImpl from the cached callback URL, external id and serial numbers. Callers
 * therefore always get a non-null invoker and never an exception.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.service.InteractionDataCacheService;
import com.syratec.foundation.SccAppContextUtil;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public final class WebhookInvokerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookInvokerFactory.class);

    private WebhookInvokerFactory() {
        // utility class
    }

    /**
     * A static method cannot receive injection, so the WebhookClient bean is fetched from the
     * application context on each call. The AtomicLong from the cache data is passed as is, so the
     * invoker's increments act on that same object.
     */
    private static WebhookInvoker createInvokerForCallbackUrl(Long tenantId, String conversationId, String baseUrl, String externalId,
                                                              Long eventSerialNumber, AtomicLong messageSerialNumber) {
        WebhookClient webhookClient = SccAppContextUtil.getService(WebhookClient.class);
        return new WebhookInvokerImpl(webhookClient, tenantId, conversationId, baseUrl, externalId, eventSerialNumber, messageSerialNumber);
    }

    /**
     * Returns null, after logging, for a null or non-numeric id such as "abc" or "12x"; "42"
     * yields 42.
     */
    private static Long parseTenantId(String tenantIdString) {
        if (tenantIdString == null) {
            LOGGER.error("Error parsing tenantId, tenantId is null");
            return null;
        }
        try {
            return Long.parseLong(tenantIdString);
        } catch (NumberFormatException e) {
            LOGGER.error("Error parsing tenantId: [{}]", tenantIdString, e);
            return null;
        }
    }

    /**
     * WebhookClient's default bean name is webhookClient, and it exists only under
     * WebhookEnabledCondition, so its presence stands for webhooks being enabled. A missing
     * application context counts as disabled.
     */
    private static boolean isWebhookEnabled() {
        ApplicationContext applicationContext = SccAppContextUtil.getApplicationContext();
        return (applicationContext != null) && applicationContext.containsBean("webhookClient");
    }

    public static WebhookInvoker create(Interaction interaction) {
        try {
            if (!isWebhookEnabled()) {
                return NoopWebhookInvoker.INSTANCE;
            }

            // Only this overload parses and checks the tenant id; the other takes its Long as
            // given.
            Long tenantId = parseTenantId(interaction.getTenantId());
            if (tenantId == null) {
                // no usable tenantId -> no webhook calls
                return NoopWebhookInvoker.INSTANCE;
            }

            InteractionDataCacheService.Data callbackData = InteractionDataCacheService.getData(interaction);
            if (!callbackData.isConversationWebhookEnabled()) {
                return NoopWebhookInvoker.INSTANCE;
            }
            return createInvokerForCallbackUrl(tenantId, interaction.getId(), callbackData.getCallbackUrl(),
                callbackData.getExternalId(), callbackData.getEventSerialNumber(), callbackData.getMessageSerialNumber());
        } catch (Exception e) {
            LOGGER.error("Error while creating webhook invoker", e);
            return NoopWebhookInvoker.INSTANCE;
        }
    }

    public static WebhookInvoker create(Long tenantId, String conversationId) {
        try {
            if (!isWebhookEnabled()) {
                return NoopWebhookInvoker.INSTANCE;
            }
            InteractionDataCacheService.Data callbackData = InteractionDataCacheService.getData(tenantId, conversationId);
            if (!callbackData.isConversationWebhookEnabled()) {
                return NoopWebhookInvoker.INSTANCE;
            }
            return createInvokerForCallbackUrl(tenantId, conversationId, callbackData.getCallbackUrl(), callbackData.getExternalId(),
                callbackData.getEventSerialNumber(), callbackData.getMessageSerialNumber());
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            return NoopWebhookInvoker.INSTANCE;
        }
    }
}
