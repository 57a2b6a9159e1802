/*
 * Sends conversation events for one conversation through WebhookClient. Each invoke method builds
 * a JSON event with WebhookEventBuilder from the fixed external id, the given correlationId and
 * the invoker's event serial number. It then calls the matching WebhookClient method with the
 * stored base URL and conversation id. Every method catches and logs its own exceptions, so a
 * failed event never reaches the caller. User ids for messages, typing and participant lists are
 * translated between id schemes when TenantsService reports the tenant as VCC.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;
import com.syratec.agentconsole.webhook.converters.WebhookEventBuilder;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebhookInvokerImpl implements WebhookInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookInvokerImpl.class);
    /**
     * Passed to toAgentsArray when no agents are known in advance, so every participant id goes
     * through a lookup.
     */
    private static final Agent[] EMPTY_AGENTS_ARRAY = new Agent[0];

    private final WebhookClient webhookClient;
    private final Long tenantId;
    private final String conversationId;
    private final String baseUrl;
    /**
     * Set once at construction; every event sent by this invoker carries the same value.
     */
    private final Long eventSerialNumber;
    /**
     * Comes from the factory's cache data; only invokeMessage advances it here.
     */
    private final AtomicLong messageSerialNumber;
    private final String externalId;

    public WebhookInvokerImpl(WebhookClient webhookClient, Long tenantId, String conversationId, String baseUrl, String externalId,
                              Long eventSerialNumber, AtomicLong messageSerialNumber) {
        this.webhookClient = webhookClient;
        this.tenantId = tenantId;
        this.conversationId = conversationId;
        this.baseUrl = baseUrl;
        this.externalId = externalId;
        this.eventSerialNumber = eventSerialNumber;
        this.messageSerialNumber = messageSerialNumber;
    }

    /**
     * Linear scan returning the first agent whose user id matches id, or null when none does,
     * including when agents is empty.
     */
    private Agent findByVccUserId(Agent[] agents, Long id) {
        for (Agent agent : agents) {
            if (agent.getFive9UserId() == id) {
                return agent;
            }
        }
        return null;
    }

    /**
     * Resolves each user id to an Agent in input order. It reuses a matching agent from
     * knownAgents; otherwise it converts the id for VCC tenants and looks it up in Agents. Ids
     * whose lookup throws or yields null are dropped, so the result can be shorter: ids [7, 9]
     * with agent 7 known and a failing lookup for 9 give [agent 7].
     */
    private Agent[] toAgentsArray(Agent[] knownAgents, Long[] userIds) {
        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        boolean isVCCTenant = tenantsService.tenantIsVCC(tenantId);

        return Arrays.stream(userIds).map(userId -> {
            try {
                Agent agent = findByVccUserId(knownAgents, userId);
                if (agent == null) {
                    // Only ids not found among knownAgents are converted, so knownAgents are
                    // matched against the unconverted id.
                    if (isVCCTenant) {
                        userId = Tenants.getSCCUserId(tenantId, userId);
                    }
                    agent = Agents.getInstance().getAgent(tenantId, userId);
                }
                return agent;
            } catch (Exception e) {
                // The logged agentId is the converted value when the conversion ran before the
                // failure.
                LOGGER.error("Error fetching agent information: tenantId={}, agentId={}", tenantId, userId);
            }
            return null;
        }).filter(Objects::nonNull).toArray(Agent[]::new);
    }

    /**
     * Maps a user id to the VCC scheme for VCC tenants and returns it unchanged otherwise; null
     * and 0 pass through with no tenant lookup.
     */
    private Long convertToVccUserId(Long userId) {
        if (userId == null) {
            return null;
        }
        if (userId == 0L) {
            return userId;
        }

        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        boolean isVCCTenant = tenantsService.tenantIsVCC(tenantId);
        if (isVCCTenant) {
            return IDConvertor.getInstance().getVCCUserId(tenantId, userId);
        }
        return userId;
    }

    @Override
    public void invokeCreate(String correlationId) {
        try {
            webhookClient.create(baseUrl, conversationId, WebhookEventBuilder.toCreateEvent(externalId, correlationId,
                eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeAccept(String correlationId, Agent agent) {
        try {
            webhookClient.accept(baseUrl, conversationId, WebhookEventBuilder.toAcceptEvent(externalId, correlationId, agent,
                eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeMessage(String correlationId, ChatMessage message, Long userId) {
        try {
            // The serial number supplier is passed instead of a value, so the counter advances
            // only when the builder calls it; a null event means nothing is sent.
            JSONObject messageEvent = WebhookEventBuilder.toMessageEvent(externalId, correlationId, message,
                convertToVccUserId(userId), eventSerialNumber, messageSerialNumber::incrementAndGet);

            if (messageEvent != null) {
                webhookClient.message(baseUrl, conversationId, messageEvent);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeError(String correlationId, Integer messageType, ChatMessage message) {
        try {
            webhookClient.error(baseUrl, conversationId, WebhookEventBuilder.toErrorEvent(externalId, correlationId, messageType,
                message, eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeTyping(String correlationId, ChatMessage message, Long userId) {
        try {
            webhookClient.typing(baseUrl, conversationId, WebhookEventBuilder.toTypingEvent(externalId, correlationId, message,
                convertToVccUserId(userId), eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeTransferToAgent(String correlationId, Agent fromAgent, Agent toAgent) {
        try {
            // The participant list for an agent transfer is just the target agent.
            webhookClient.transferToAgent(baseUrl, conversationId, WebhookEventBuilder.toTransferToAgentEvent(externalId,
                correlationId, fromAgent, toAgent, new Agent[] { toAgent }, eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeTransferToGroup(String correlationId, Agent fromAgent, Long groupId, String groupName) {
        try {
            webhookClient.transferToGroup(baseUrl, conversationId, WebhookEventBuilder.toTransferToGroupEvent(externalId, correlationId,
                fromAgent, groupId, groupName, eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeAddParticipants(String correlationId, Agent[] addedAgents, Long[] participantIds) {
        try {
            // The added agents double as known agents, so their ids need no lookup. One request is
            // then sent per added agent, each carrying the same resolved list, and an exception
            // stops the remaining requests because the try wraps the whole loop. For example, 2
            // added agents and 3 participant ids send 2 POSTs, each listing up to 3 agents.
            Agent[] participants = toAgentsArray(addedAgents, participantIds);
            for (Agent agent : addedAgents) {
                webhookClient.addParticipant(baseUrl, conversationId, WebhookEventBuilder.toParticipantEvent(externalId, correlationId,
                    agent, participants, eventSerialNumber));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeRemoveParticipants(String correlationId, Agent[] removedAgents, Long[] participantIds) {
        try {
            // No known agents are given here, so each participant id is looked up; one DELETE is
            // then sent per removed agent, each with the same list.
            Agent[] participants = toAgentsArray(EMPTY_AGENTS_ARRAY, participantIds);

            for (Agent agent : removedAgents) {
                webhookClient.removeParticipant(baseUrl, conversationId, WebhookEventBuilder.toParticipantEvent(externalId,
                    correlationId, agent, participants, eventSerialNumber));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeTerminate(String correlationId, Agent agent, TerminatedByType terminatedBy) {
        try {
            webhookClient.terminate(baseUrl, conversationId, WebhookEventBuilder.toTerminateEvent(externalId, correlationId, agent,
                terminatedBy, eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void invokeBind(String correlationId) {
        try {
            webhookClient.bind(baseUrl, conversationId, WebhookEventBuilder.toBindEvent(externalId, correlationId, eventSerialNumber));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean isForChatConversation() {
        return false;
    }
}
