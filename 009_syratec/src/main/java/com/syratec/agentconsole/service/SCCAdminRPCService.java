/*
 * Answers admin RPC requests over RabbitMQ. It subscribes a listener to the request queue once the
 * Spring context is refreshed, drops the subscription when the context stops, and publishes
 * replies on the response queue. Each reply is a JSON envelope: a routing header under "context",
 * and the request id, result flag and optional detail under "payLoad".
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.agentconsole.listener.ListenerType;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.foundation.rmq.RabbitMqService;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import java.util.Set;

import org.json.JSONObject;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SCCAdminRPCService {

    /**
     * Requests RabbitMQ queue name.
     */
    private static final String REQUESTS_TOPIC_NAME = "Five9.SCCAdminRequests";

    /**
     * Responses RabbitMQ queue name.
     */
    private static final String RESPONSES_TOPIC_NAME = "Five9.SCCAdminResponses";
    private static final String INTERACTION_IDS = "interactionIds";

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        RabbitMqService.subscribe(REQUESTS_TOPIC_NAME, ACServiceHelper.newQueueInstance(ListenerType.ASYNC));
    }

    @EventListener(ContextStoppedEvent.class)
    public void destroy() {
        RabbitMqService.unsubscribe(REQUESTS_TOPIC_NAME);
    }

    /**
     * Token refresh
     */
    public void notifyTokenRefreshCompleted(Long tenantId, String correlationId, boolean result) {
        // Token refresh replies carry no detail, so the payload holds only requestId and result.
        notifyRPCCompleted(tenantId, correlationId, MessageType.SCC_ADMIN_TOKEN_REFRESH_RESPONSE.getMsgId(), result, null);
    }

    /**
     * Query based bulk disposition
     */
    public void notifyQueryBasedBulkDispositionStarted(Long tenantId, String correlationId, boolean result, Set<String> interactionIds) {
        // interactionIds must not be null; the detail carries both the ids and their count.
        JSONObject detail = new JSONObject();
        detail.put(INTERACTION_IDS, interactionIds);
        detail.put("numberOfinteraction", interactionIds.size());
        notifyRPCCompleted(tenantId, correlationId, MessageType.SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_RESPONSE.getMsgId(), result, detail);
    }

    /**
     * Sends the RPC reply to the responses queue
     */
    public void notifyRPCCompleted(Long tenantId, String correlationId, int messageType, boolean result, JSONObject detail) {
        JSONObject replyPayload = new JSONObject();
        // Echoes the caller's correlation id so the requester can match the reply to its request.
        replyPayload.put("requestId", correlationId);
        replyPayload.put("result", result);
        if (detail != null) {
            replyPayload.put("detail", detail);
        }

        JSONObject replyMessage = new JSONObject();
        // Builds a header for an RPC event of the given message type; the other header arguments
        // are the same fixed values for every reply.
        replyMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.RPC_EVENTS, messageType, -1L, null, false, 1, null));
        replyMessage.put("payLoad", replyPayload);

        // tenantId must not be null, since its string form goes into the outbound message; the
        // reply is addressed to the responses queue.
        OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), null, RESPONSES_TOPIC_NAME, replyMessage.toString());
        RabbitMqService.sendMessage(RESPONSES_TOPIC_NAME, obMsg);
    }
}
