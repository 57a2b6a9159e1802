package com.syratec.agentconsole.handler;
import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.ConferenceParticipantRole;
import com.syratec.agentconsole.model.FirstResponseState;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.FirstResponseService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentEventsHandler implements BaseMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);
    /**
     * A shared zero-length array that sets the element type for toArray.
     */
    private static final Agent[] EMPTY_AGENTS_ARRAY = new Agent[0];

    public static void handleUpdatedDraft(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");

            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            // Draft events go out only while the sender still works the interaction. Otherwise
            // they are dropped with a debug log.
            if (userId.equals(interaction.getWorkedById())) {
                ClientMessage clientMessage = ToClientConverter.draft(MessageType.MSG_AGENT_UPDATED_DRAFT.getMsgId(), interactionId, 1, toDraft(tenantId, interactionId, userId, body));
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_UPDATED_DRAFT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending UpdatedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    public static void handleDeletedDraft(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");
            // agentId is the VCC form of userId and is used only in the outgoing event and client
            // message. The worker check and the recipients use userId as given.
            Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);

            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (userId.equals(interaction.getWorkedById())) {
                KafkaEventGenerator.getInstance().sendInteractionDeletedEmailDraftEvent(tenantId, interaction, agentId);

                ClientMessage clientMessage = ToClientConverter.draftDelete(interactionId, agentId);
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_DELETED_DRAFT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending DeletedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("handleDeletedDraft::EXCEPTION Handling Message", e);
        }
    }

    public static void handleCreatedOrUpdatedDraftContent(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");
            Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (userId.equals(interaction.getWorkedById())) {
                ClientMessage clientMessage = ToClientConverter.draftContentCreateOrUpdate(interactionId, agentId);
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending DeletedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("handleDeletedDraft::EXCEPTION Handling Message", e);
        }
    }

    public static void handleInteractionDetailsUpdated(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (interaction != null) {
                ClientMessage clientMessage = ToClientConverter.interactionDetails(interaction, true);
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_INTERACTION_DETAILS_UPDATED.getMsgId());
                // The search event is sent after clients are notified, and only when the
                // interaction was found.
                SearchKafkaProducer.getInstance().sendInteractionDetailsUpdatedEvent(tenantId, interaction);
            }
        } catch (Exception e) {
            LOGGER.error("handleInteractionDetailsUpdated::EXCEPTION Handling Message", e);
        }
    }

    public static void sendClientMessageToConferenceUsers(Long tenantId, String interactionId, Long agentId, ClientMessage clientMessage, int msgId) {
        try {
            // With no message there is nothing to send, so the participant lookup is skipped.
            if (clientMessage == null) {
                return;
            }
            SCCDataService sCCDataService = SccAppContextUtil.getService(SCCDataService.class);
            List<ConferenceParticipant> participants = sCCDataService.loadUsersConferencesByItem(tenantId, interactionId, null);
            // The sender is added as an agent participant so the originating agent gets the event
            // too. The distinct() below keeps any participant already in the loaded list from
            // getting it twice, as far as ConferenceParticipant equality allows.
            participants.add(new ConferenceParticipant(agentId, ConferenceParticipantRole.AGENT));

            participants.stream().distinct().forEach(participant -> {
                JSONObject message = new JSONObject();
                // Each participant gets its own header carrying that participant's user id. The
                // payload is the same for all.
                message.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, msgId,
                        participant.getUserId(), "", false, 1, interactionId));
                message.put("payLoad", clientMessage.toJSON());

                // Participants that are neither agents nor supervisors receive nothing.
                if (participant.isAgent()) {
                    sendMessageToAgent(tenantId, participant.getUserId(), message.toString());
                } else if (participant.isSupervisor()) {
                    HandleSupervisorMessages.sendMessageToSupervisor(tenantId, participant.getUserId(), message);
                }

            });
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    public static void handleAgentStateFlow(Long tenantId, String fromEmail, Long userId, boolean added, int messageType) {
        try {
            // An agent not known for this tenant leaves the online map unchanged, and no error is
            // sent.
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId);
            if (lvAgent == null) {
                return;
            }
            if (added) {
                Agents.getInstance().addAgentAndUpdateACD(tenantId, userId);
            } else {
                Agents.getInstance().removeAgentFromOnlineAgentsMap(tenantId, userId);
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            // Failures are reported back to the requesting agent under the incoming message type.
            sendMsgError(tenantId, EventType.AGENT_EVENTS, messageType, userId, fromEmail, false, 0, "");

        }

    }

    public static void handleAddAgentToChat(Long tenantId, String fromEmail, Long userId, String interactionId, JSONObject body, int messageType, String messageDisplay) {
        ChatMessage chatMessage = null;
        try {
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail, messageType, EventType.INTERACTION_EVENTS);
            if (lvAgent != null) {
                body.put("displayName", lvAgent.getChatName());
            }
            JSONArray excludedUsersId = new JSONArray();
            JSONArray includedUsersId = new JSONArray();
            JSONArray excludedReasons = new JSONArray();
            chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, 1);
            // When parsing fails, the agent gets both a chat error and a conference error, with
            // all three result arrays empty.
            if (chatMessage == null) {
                LOGGER.error("Failed to parse chat message");
                sendChatMessageErrorToAgent(tenantId, userId, interactionId, null, messageType, excludedUsersId, includedUsersId, excludedReasons);
                sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), excludedUsersId, includedUsersId, excludedReasons);
                return;
            }

            JSONArray listOfAddedUsers = chatMessage.getAddUsers();
            if (listOfAddedUsers == null) {
                sendChatMessageErrorToAgent(tenantId, userId, interactionId, null, messageType, excludedUsersId, includedUsersId, excludedReasons);
                sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), excludedUsersId, includedUsersId, excludedReasons);
                return;
            }
            LOGGER.debug("Sending to users[{}]", listOfAddedUsers.length());

            Map<Long, Agent> mapListOfUsersToAdd = new HashMap<>();
            for (int i = 0; i < listOfAddedUsers.length(); i++) {
                // An entry that cannot be read as a long becomes -1 and is still looked up and
                // reported like any other id.
                Long lvUserIdToAdd = JSONUtil.getLongByIndex(listOfAddedUsers, i, -1L);
                Long lvSCCUserIdToAdd = Tenants.getSCCUserId(tenantId, lvUserIdToAdd);
                LOGGER.debug("Adding userId[{}]", lvSCCUserIdToAdd);
                Agent agent = Agents.getInstance().getAgent(tenantId, lvSCCUserIdToAdd);
                if (agent != null && agent.isReady4MediaType(MediaType.CHAT.getId(), true)) {
                    mapListOfUsersToAdd.put(lvUserIdToAdd, agent);
                    ChatSessionsManager.getInstance().addSessionToAgent(tenantId, lvSCCUserIdToAdd, chatMessage.getId());
                    LOGGER.debug("Adding SCCuserId[{}] VCCuserId[{}] - user added", lvSCCUserIdToAdd, lvUserIdToAdd);
                    includedUsersId.put(String.valueOf(lvUserIdToAdd));
                } else {
                    // excludedUsersId and excludedReasons are filled together, so the reason at
                    // index i belongs to the user at index i.
                    excludedUsersId.put(String.valueOf(lvUserIdToAdd));
                    // -3: agent not found, -5: agent not ready for chat
                    if (agent == null) {
                        excludedReasons.put(-3);
                    } else {
                        excludedReasons.put(-5);
                    }
                }
            }

            // If no requested user could be added, the requester only gets the error pair with the
            // exclusion details. No conference or customer messages are sent.
            if (mapListOfUsersToAdd.isEmpty()) {
                LOGGER.debug("No users added to conference");
                sendChatMessageErrorToAgent(tenantId, userId, interactionId, null, messageType, excludedUsersId, includedUsersId, excludedReasons);
                sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), excludedUsersId, includedUsersId, excludedReasons);
                return;
            }

            Long sccMainUserId = chatMessage.getMainUserId();
            // For VCC tenants the main user id is converted to its SCC form. Otherwise both ids
            // are the same value.
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            }
            HandleChatMessages.sendChatConferenceSuccessMessageToAgent(tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, messageType, sccMainUserId, excludedUsersId, includedUsersId, excludedReasons);
            HandleChatMessages.sendChatMessageToConferenceUsers(tenantId, interactionId, chatMessage, messageType);

            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (lvInteraction != null) {
                // This gets the full requested list, including users that were excluded above, not
                // only those in mapListOfUsersToAdd.
                HandleChatMessages.scheduleChatAutoCloseTimer(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), interactionId, chatMessage.getMainUserId(), sccMainUserId, listOfAddedUsers);

                Long[] activeUserIds = JSONUtil.convertToLongsArray(chatMessage.getActiveUsersList());
                // Only agents that were found and ready for chat go to the webhook.
                WebhookInvokerFactory.create(lvInteraction).invokeAddParticipants(interactionId, mapListOfUsersToAdd.values().toArray(EMPTY_AGENTS_ARRAY), activeUserIds);
                lvInteraction.setConferenceInfo(lvInteraction.getWorkedById(), lvAgent.getName(), lvAgent.getEmail(), lvInteraction.getmAuthor().getFname() + " " + lvInteraction.getmAuthor().getLname(), lvInteraction.getmAuthor().getEmail());
            }
            HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, messageType, userId);

            JSONObject customerMessage;
            ClientMessage customerPayload;
            customerMessage = new JSONObject();
            customerPayload = ToClientConverter.addAgentToChat(MessageType.MSG_CHAT_NEW_CONFERENCE_INTERACTION.getMsgId(), interactionId, lvInteraction, chatMessage, excludedUsersId);
            customerMessage.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_CHAT_NEW_CONFERENCE_INTERACTION.getMsgId(), userId, "", false, 1, interactionId));
            customerMessage.put("payLoad", customerPayload.toJSON());
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                // Map keys are the ids as received in addUsers. VCC tenants convert each one to an
                // SCC id before sending; other tenants use the key directly.
                for (Long lvCurrentUsertoAdd : mapListOfUsersToAdd.keySet()) {
                    sendMessageToAgent(tenantId, Tenants.getSCCUserId(tenantId, lvCurrentUsertoAdd), customerMessage.toString());
                }
            } else {
                for (Long lvCurrentUsertoAdd : mapListOfUsersToAdd.keySet()) {
                    sendMessageToAgent(tenantId, lvCurrentUsertoAdd, customerMessage.toString());
                }
            }
            HandleChatMessages.updateChatSpecificData(Long.valueOf(chatMessage.getTenantId()), chatMessage.getId(), 0, chatMessage.getActiveUsersList());

            HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            // chatMessage may still be null here if parsing had not completed.
            sendChatMessageErrorToAgent(tenantId, userId, interactionId, chatMessage, messageType, null, null, null);
            sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), null, null, null);
        }
    }

    public static void handleGenericChatMessage(Long tenantId, String fromEmail, Long userId, JSONObject header, JSONObject body, int messageType, String messageDisplay) {
        String lvInteractionId = null;
        ChatMessage chatMessage = null;
        try {
            // A missing interactionId throws here, before any agent lookup, and the error reply
            // then carries a null interaction id.
            lvInteractionId = body.getString("interactionId");
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail, messageType, EventType.INTERACTION_EVENTS);
            if (lvAgent != null) {
                body.put("displayName", lvAgent.getChatName());
            }

            chatMessage = ChatMessage.parseChatMessage(tenantId, lvInteractionId, body, 1);
            if (chatMessage == null) {
                LOGGER.error("Invalid Message: {}", messageDisplay);
                sendChatMessageErrorToAgent(tenantId, userId, lvInteractionId, null, messageType, null, null, null);
                return;
            }

            // A terminate is not echoed through sendChatMessageToClient; the client is told
            // through sendChatTerminateToChatClient further down.
            if (messageType != MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId()) {
                HandleChatMessages.sendChatMessageToClient(tenantId, lvInteractionId, chatMessage, messageType, userId);
            }
            Long sccMainUserId = chatMessage.getMainUserId();
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            }
            HandleChatMessages.sendChatMessageToAgent(tenantId, chatMessage.getMainUserId(), lvInteractionId, chatMessage, messageType, sccMainUserId);
            HandleChatMessages.sendChatMessageToConferenceUsers(tenantId, lvInteractionId, chatMessage, messageType);

            // Chat data, the comfort message timer and first response tracking are updated only
            // for plain agent messages.
            if (messageType == MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId()) {
                HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);
                if (lvAgent != null) {
                    Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
                    if (lvInteraction != null) {
                        scheduleChatComfortMessageTimer(tenantId, Long.parseLong(lvInteraction.getSCCProfileId()), lvInteractionId, chatMessage.getMainUserId(), sccMainUserId, chatMessage.getActiveUsersList());
                        FirstResponseService firstResponseService = SccAppContextUtil.getService(FirstResponseService.class);
                        FirstResponseState firstResponseState = firstResponseService.checkAndInsertFirstResponse(lvInteractionId, tenantId, lvAgent.getId());
                        // Only these three states raise an event. The boolean marks whether this
                        // was the first response on the whole interaction rather than only this
                        // agent's first.
                        if (firstResponseState == FirstResponseState.FIRST_INTERACTION_RESPONSE || firstResponseState == FirstResponseState.FIRST_AGENT_RESPONSE || firstResponseState == FirstResponseState.FIRST_AGENT_RESPONSE_AFTER_TRANSFER) {
                            KafkaEventGenerator.getInstance().sendInteractionFirstResponseEvents(tenantId, lvInteraction, IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId()), firstResponseState == FirstResponseState.FIRST_INTERACTION_RESPONSE);
                        }
                    }
                }
            }

            if (messageType == MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT.getMsgId()) {
                JSONArray listOfRemovedUsers = chatMessage.getRemoveUsers();
                // With no removeUsers list, no sessions are removed and the chat data is left
                // unchanged.
                if (listOfRemovedUsers == null) {
                    return;
                }

                LOGGER.debug("Removing [{}] users", listOfRemovedUsers.length());
                List<Agent> listOfUsersToRemove = new ArrayList<>();
                for (int i = 0; i < listOfRemovedUsers.length(); i++) {
                    Long lvUserIdToRemove = JSONUtil.getLongByIndex(listOfRemovedUsers, i, -1L);
                    Long lvSCCUserIdToRemove = Tenants.getSCCUserId(tenantId, lvUserIdToRemove);
                    LOGGER.debug("Removing userId: {}", lvSCCUserIdToRemove);
                    Agent agent = Agents.getInstance().getAgent(tenantId, lvSCCUserIdToRemove);
                    if (agent != null) {
                        listOfUsersToRemove.add(agent);
                    }

                    // Sessions are removed for every listed id, including ids with no known agent.
                    ChatSessionsManager.getInstance().removeSessionFromAgent(tenantId, Tenants.getSCCUserId(tenantId, lvUserIdToRemove), chatMessage.getId());
                }

                // Webhook and owner checks run only when at least one listed user resolved to a
                // known agent.
                if (!listOfUsersToRemove.isEmpty()) {
                    Long[] activeUserIds = JSONUtil.convertToLongsArray(chatMessage.getActiveUsersList());
                    WebhookInvokerFactory.create(tenantId, lvInteractionId).invokeRemoveParticipants(lvInteractionId, listOfUsersToRemove.toArray(EMPTY_AGENTS_ARRAY), activeUserIds);

                    // JSONObject.getString throws when ownerId is absent, which ends in the catch
                    // block below. A value that does not parse as a long becomes -1.
                    Long ownerId = NumberUtils.toLong(body.getString("ownerId"), NumberUtils.LONG_MINUS_ONE);
                    if (ArrayUtils.indexOf(activeUserIds, ownerId) < 0) {
                        // the owner is no longer among the active participants: stop the comfort message timer
                        Five9TimerInteractionHelper.cancelTimer(lvInteractionId, "Five9InteractionDeferredComfortMessageTask");
                    }
                }
                HandleChatMessages.updateChatSpecificData(tenantId, chatMessage.getId(), chatMessage.getActiveUsersList());
                HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);

            }

            if (messageType == MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId()) {
                // The timer is cancelled before the agent null check, so an unknown agent still
                // stops it.
                Five9TimerInteractionHelper.cancelTimer(lvInteractionId, "Five9InteractionDeferredComfortMessageTask");
                if (lvAgent == null) {
                    return;
                }
                // The profile stays -1 when profileId is missing. A failed read or VCC conversion
                // is only logged, so termination continues with whatever value was set last.
                Long lvProfileId = -1L;
                try {
                    lvProfileId = JSONUtil.getLong(body, "profileId", -1L);
                    if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                        lvProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);
                    }
                } catch (Exception ex) {
                    LOGGER.error("Could not retrieve profileId", ex);
                }
                // Agent sessions are removed before the terminated check, so this also runs for a
                // chat that was already terminated.
                ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, lvInteractionId);
                // This guard lets the client terminate notice and connector processing run at most
                // once per chat.
                if (!HandleChatMessages.isChatAlreadyTerminated(tenantId, lvInteractionId)) {
                    Interaction lvInteraction = InteractionSearch.getItem(tenantId, lvInteractionId, false);
                    if (lvInteraction != null) {
                        // 1: terminated by the agent
                        sendChatTerminateToChatClient(tenantId, lvProfileId, lvInteraction, lvAgent, 1);
                        ConnectorProcessor.processConnectors4TerminatedChat(tenantId, lvAgent, lvInteractionId, lvInteraction);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            sendChatMessageErrorToAgent(tenantId, userId, lvInteractionId, chatMessage, messageType, null, null, null);
        }
    }

    public static void handleAgentChatTerminateMessage(Long tenantId, String fromEmail, Long userId, JSONObject header, JSONObject body, int messageType, String messageDisplay) {
        String interactionId = null;
        ChatMessage chatMessage = null;
        try {
            interactionId = body.getString("interactionId");
            chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, 1);
            // profileId defaults to -1 when absent. chatMessage may be null if parsing failed, and
            // it is passed on as is.
            Long profileId = JSONUtil.getLong(body, "profileId", -1L);
            agentTerminatedChat(tenantId, profileId, userId, interactionId, chatMessage,fromEmail);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            sendChatMessageErrorToAgent(tenantId, userId, interactionId, chatMessage, messageType, null, null, null);

        }
    }

}
