/*
 * Contract for reporting conversation events to a webhook, with one method per event; each method
 * passes its correlationId on to the event builder. WebhookInvokerFactory returns one of two
 * implementations: WebhookInvokerImpl, which sends the events, or NoopWebhookInvoker, which drops
 * them.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;

@SuppressWarnings("JavadocMethod")
public interface WebhookInvoker {

    void invokeCreate(String correlationId);

    void invokeAccept(String correlationId, Agent agent);

    void invokeMessage(String correlationId, ChatMessage message, Long userId);

    void invokeError(String correlationId, Integer messageType, ChatMessage message);

    void invokeTyping(String correlationId, ChatMessage message, Long userId);

    void invokeTransferToAgent(String correlationId, Agent fromAgent, Agent toAgent);

    void invokeTransferToGroup(String correlationId, Agent fromAgent, Long groupId, String groupName);

    void invokeAddParticipants(String correlationId, Agent[] addedAgents, Long[] participantIds);

    void invokeRemoveParticipants(String correlationId, Agent[] removedAgents, Long[] participantIds);

    void invokeTerminate(String correlationId, Agent agent, TerminatedByType terminatedBy);

    void invokeBind(String correlationId);

    /**
     * NoopWebhookInvoker returns true and WebhookInvokerImpl returns false.
     */
    boolean isForChatConversation();
}
