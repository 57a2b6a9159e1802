/*
 * A do-nothing WebhookInvoker that WebhookInvokerFactory hands out in four cases: webhooks are
 * off, the tenant id is unusable, the conversation has no webhook enabled, or setup throws. Every
 * event method ignores its arguments and sends nothing, so callers can fire events without null
 * checks or enablement tests.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;

final class NoopWebhookInvoker implements WebhookInvoker {
    /**
     * Single shared instance; the class holds no state, so one object serves all conversations and
     * threads.
     */
    static final NoopWebhookInvoker INSTANCE = new NoopWebhookInvoker();
    /**
     * Private so that INSTANCE is the only way to obtain one.
     */
    private NoopWebhookInvoker() {
    }

    @Override
    public void invokeCreate(String correlationId) {
        // NOOP
    }

    @Override
    public void invokeAccept(String correlationId, Agent agent) {
        // NOOP
    }

    @Override
    public void invokeMessage(String correlationId, ChatMessage message, Long userId) {
        // NOOP
    }

    @Override
    public void invokeError(String correlationId, Integer messageType, ChatMessage message) {
        // NOOP
    }

    @Override
    public void invokeTyping(String correlationId, ChatMessage message, Long userId) {
        // NOOP
    }

    @Override
    public void invokeTransferToAgent(String correlationId, Agent fromAgent, Agent toAgent) {
        // NOOP
    }

    @Override
    public void invokeTransferToGroup(String correlationId, Agent fromAgent, Long groupId, String groupName) {
        // NOOP
    }

    @Override
    public void invokeAddParticipants(String correlationId, Agent[] addedAgents, Long[] participantIds) {
        // NOOP
    }

    @Override
    public void invokeRemoveParticipants(String correlationId, Agent[] removedAgents, Long[] participantIds) {
        // NOOP
    }

    @Override
    public void invokeTerminate(String correlationId, Agent agent, TerminatedByType terminatedBy) {
        // NOOP
    }

    @Override
    public void invokeBind(String correlationId) {
        // NOOP
    }

    /**
     * Returns true, the opposite of WebhookInvokerImpl, which returns false.
     */
    @Override
    public boolean isForChatConversation() {
        return true;
    }
}
