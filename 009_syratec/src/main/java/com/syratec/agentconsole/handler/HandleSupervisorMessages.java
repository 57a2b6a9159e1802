/*
 * Sends supervisors the events and content of the chat and email interactions they monitor.
 * handleStartMonitoring and handleStopMonitoring check the interaction with checkIfCanBeMonitored
 * and update SupervisorMonitoringManager. They then answer with a success event, or with an error
 * event that carries a reject reason. For email, start also replays the stored replies oldest
 * first and sends the owner's draft. Every outgoing message passes through
 * sendMessageToSupervisor, which filters the serialized text and publishes it to a per-tenant
 * exchange, keyed by user id. sendMessageToConferenceSupervisor fans one message out to each
 * distinct supervisor in an interaction's conference.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.InteractionReply;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.SupervisorMonitoringManager;
import com.syratec.agentconsole.model.SupervisorMonitoringRejectReason;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.TextUtil;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only class; the private constructor prevents instantiation, and no state is kept between
 * calls.
 */
public final class HandleSupervisorMessages {

    /**
     * Top-level keys of the JSON envelope: the header goes under CONTEXT and the body under
     * PAYLOAD.
     */
    private static final String PAYLOAD = "payLoad";
    private static final String CONTEXT = "context";
    private static final String REASON = "reason";
    private static final Logger LOGGER = LoggerFactory.getLogger(HandleSupervisorMessages.class);

    private HandleSupervisorMessages() {
    }

    private static List<FileUploadInfo> getAttachments(Long tenantId, Interaction interaction) {

        SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);
        return dataService.getFileUploadsBySocialItemId(tenantId, interaction.getId());

    }

    /**
     * Picks the conversion function according to whether the tenant is a VCC tenant, then applies
     * it to the SCC id.
     */
    private static Long toVccUserId(Long tenantId, Long sccUserId) {
        return IDConvertor.toVccUserId(tenantId, Tenants.isVccTenant(tenantId)).apply(sccUserId);
    }

    /**
     * Filters the whole serialized JSON envelope, not only the chat text; if filtering throws, the
     * original string is returned unchanged.
     */
    private static String processMessage(String message) {

        TextUtil txtUtil = new TextUtil();
        try {
            message = txtUtil.filterOutSightcallMessages(message);
        } catch (Exception e) {
            LOGGER.error("EXCEPTION while trying to filter out Sightcall's system messages. ", e);
        }

        return message;
    }


    /**
     * Returns the first failing reason in check order, or null when monitoring is allowed. The
     * terminated check applies only to chat, and a null ownerId skips the owner check. Example:
     * ownerId 7 with getWorkedById 9 gives OWNER_MISMATCH, unless an earlier check has already
     * failed.
     */
    private static SupervisorMonitoringRejectReason checkIfCanBeMonitored(Interaction interaction, Long ownerId) {
        if (interaction == null) {
            LOGGER.error("Interaction is null");
            return SupervisorMonitoringRejectReason.INTERACTION_NOT_FOUND;
        }
        if (interaction.getMediatype() != MediaType.CHAT.getId() &&
                interaction.getMediatype() != MediaType.EMAIL.getId()) {
            LOGGER.error("Interaction is not chat or email interaction: tenant[{}] interaction[{}]", interaction.getTenantId(), interaction.getId());
            return SupervisorMonitoringRejectReason.INVALID_MEDIA_TYPE;
        }
        if (interaction.getMediatype() == MediaType.CHAT.getId() && interaction.getChatTerminated() > 0L) {
            LOGGER.error("Interaction is terminated: tenant[{}] interaction[{}]", interaction.getTenantId(), interaction.getId());
            return SupervisorMonitoringRejectReason.INTERACTION_TERMINATED;
        }
        if (interaction.getWasResponded() > 0L) {
            LOGGER.error("Interaction is dispositioned: tenant[{}] interaction[{}]", interaction.getTenantId(), interaction.getId());
            return SupervisorMonitoringRejectReason.INTERACTION_DISPOSITIONED;
        }
        if (ownerId != null && !ownerId.equals(interaction.getWorkedById())) {
            LOGGER.error("Interaction is not owned by expected agent: tenant[{}] interaction[{}], expected[{}], actual[{}]",
                    interaction.getTenantId(), interaction.getId(), ownerId, interaction.getWorkedById());
            return SupervisorMonitoringRejectReason.OWNER_MISMATCH;
        }
        return null;
    }

    /**
     * The header carries reason code 1 and the VCC form of the user id, while routing uses the raw
     * userId.
     */
    public static void sendSuccessEvent(int messageId, Long tenantId, Long userId, String interactionId, ClientMessage payload) {
        JSONObject message = new JSONObject();
        message.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageId,
                toVccUserId(tenantId, userId), "", false, 1, interactionId));
        message.put(PAYLOAD, payload.toJSON());
        sendMessageToSupervisor(tenantId, userId, message);
    }

    /**
     * Same as sendSuccessEvent, except that the caller chooses the header's reason code.
     */
    public static void sendErrorEvent(int messageId, Long tenantId, Long userId, String interactionId, int eventReason,
                                      ClientMessage payload) {
        JSONObject message = new JSONObject();
        message.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageId,
                toVccUserId(tenantId, userId), "", false, eventReason, interactionId));
        message.put(PAYLOAD, payload.toJSON());
        sendMessageToSupervisor(tenantId, userId, message);
    }


    /**
     * The last parameter's type picks this overload. The payload holds only the reject reason and
     * interactionId, and the header reason code is 0.
     */
    private static void sendErrorEvent(int messageId, Long tenantId, Long userId, String interactionId,
                                       SupervisorMonitoringRejectReason rejectReason) {
        JSONObject message = new JSONObject();
        JSONObject payload = new JSONObject();
        payload.put(REASON, rejectReason);
        payload.put("interactionId", interactionId);
        message.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageId,
                toVccUserId(tenantId, userId), "", false, 0, interactionId));
        message.put(PAYLOAD, payload);
        sendMessageToSupervisor(tenantId, userId, message);
    }


    /**
     * The header gets userId as given, but the message is routed to sccMainUserId. A null
     * interactionId returns silently, and errors are only logged.
     */
    public static void sendChatMessageToSupervisor(Long tenantId, Long userId, String interactionId, ChatMessage chatMessage,
                                                   int msgId, Long sccMainUserId) {
        try {
            if (interactionId == null) {
                return;
            }
            JSONObject customerMessage = new JSONObject();
            ClientMessage customerPayload = ToClientConverter.chat(msgId, interactionId, chatMessage, null);

            customerMessage.put(CONTEXT, AgentEventsHandler
                    .getHeader(tenantId, EventType.INTERACTION_EVENTS, msgId, userId, "", false, 1, interactionId));
            customerMessage.put(PAYLOAD, customerPayload.toJSON());

            sendMessageToSupervisor(tenantId, sccMainUserId, customerMessage);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Exchange name is per tenant, for example "TO_SUPERVISOR_TENANT.42" for tenant 42, and the
     * user id string is the routing key. A null userId throws inside the try and is only logged.
     */
    public static void sendMessageToSupervisor(Long tenantId, Long userId, JSONObject message) {
        String exchange = String.format("TO_SUPERVISOR_TENANT.%s", tenantId);
        try {
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), userId.toString(), exchange, processMessage(message.toString()));
            MessageServiceHelper.basicSendWithRoutingKey(obMsg);
        } catch (Exception e) {
            LOGGER.error("Exception publishing message", e);
        }
    }

    public static void handleStartMonitoring(Long tenantId, Long userId, String interactionId,
                                             Long ownerId) {
        // The start message type is reused for both the success reply and every error reply.
        int messageType = MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING.getMsgId();
        try {
            LOGGER.debug("tenant[{}] user[{}] interaction[{}]", tenantId, userId, interactionId);
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

            final SupervisorMonitoringRejectReason rejectReason = checkIfCanBeMonitored(interaction, ownerId);
            if (rejectReason != null) {
                sendErrorEvent(messageType, tenantId, userId, interactionId, rejectReason);
                return;
            }

            // A supervisor who is already monitoring is not an error: the full snapshot below is
            // still sent.
            boolean sessionAdded = SupervisorMonitoringManager.startMonitoring(tenantId, interactionId, userId);

            if (sessionAdded) {
                LOGGER.debug("Supervisor {} has been added to interaction {}", userId, interactionId);
            } else {
                LOGGER.debug("Supervisor {} has been already added to interaction {}", userId, interactionId);
            }

            // Details are attached to the interaction before supervisorStartsMonitoring converts
            // it, so they become part of the start payload.
            interaction.setDetails(ToClientConverter.interactionDetails(interaction,false).toJSON());
            int mediaType = interaction.getMediatype();
            boolean isEmail = mediaType == MediaType.EMAIL.getId();
            if (isEmail) {
                List<FileUploadInfo> attachments = getAttachments(tenantId, interaction);
                interaction.setEmailAttachments(ToClientConverter.attachments(attachments));
            }

            ClientMessage message = ToClientConverter.supervisorStartsMonitoring(interaction, ownerId);
            LOGGER.debug("supStartsMonitoring: {}", message);
            // The success event goes out before any email replay, so the supervisor has the
            // interaction before its replies arrive.
            sendSuccessEvent(messageType, tenantId, userId, interactionId, message);

            if (isEmail) {
                // getReplyData takes a quoted id list; one id "abc" becomes "'abc'".
                String oneInteractionList = "'" + interactionId + "'";
                List<InteractionReply> allReplies = SccAppContextUtil.getService(SCCDataService.class).getReplyData(tenantId, oneInteractionList, true);
                LOGGER.debug(" READ monitored interaction replies: {}", allReplies.size());
                // Sorted ascending by reply time, so replies reach the supervisor oldest first.
                Collections.sort(allReplies, Comparator.comparingLong(InteractionReply::getReplyTime));
                for (InteractionReply item : allReplies) {
                    sendEmailMessageToSupervisor(tenantId, userId, interactionId, item, MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId());
                }

                // The draft is looked up under the owner's SCC user id. It is then sent to all
                // conference users of the interaction, not only to this supervisor.
                InteractionDraft draft = SccAppContextUtil.getService(SCCDataService.class).getDraft(tenantId, interactionId, IDConvertor.getInstance().getSCCUserId(tenantId, ownerId));
                if (draft != null) {
                    ClientMessage bodyToSend = ToClientConverter.draft(MessageType.MSG_AGENT_CREATED_DRAFT.getMsgId(),
                            interactionId, 1, draft);
                    AgentEventsHandler.sendClientMessageToConferenceUsers(tenantId, interactionId, userId, bodyToSend,
                            MessageType.MSG_AGENT_CREATED_DRAFT.getMsgId());
                }
            }

        } catch (Exception e) {
            LOGGER.error("Exception: {}", e.getMessage(), e);
            // Any failure after validation, including one from the email replay after the success
            // event, becomes a GENERIC_ERROR reply.
            sendErrorEvent(messageType, tenantId, userId, interactionId, SupervisorMonitoringRejectReason.GENERIC_ERROR);
        }
    }

    /**
     * With force, a rejection is ignored, the session is removed and the stop event is still
     * sent.
     */
    public static void handleStopMonitoring(Long tenantId, Long userId, JSONObject body) {
        int messageType = MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING.getMsgId();
        String interactionId = JSONUtil.getString(body, "interactionId");
        Long ownerId = JSONUtil.getLong(body, "ownerId");
        // force defaults to false when the key is absent.
        boolean force = JSONUtil.getBoolean(body, "force", false);

        try {
            LOGGER.debug("tenant[{}] user[{}] interaction[{}]", tenantId, userId, interactionId);
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

            final SupervisorMonitoringRejectReason rejectReason = checkIfCanBeMonitored(interaction, ownerId);
            // Under force, even a null interaction passes, because the code below does not use the
            // interaction object.
            if (rejectReason != null && !force) {
                sendErrorEvent(messageType, tenantId, userId, interactionId, rejectReason);
                return;
            }

            // A false result means no session was present; a success event is still sent.
            boolean sessionRemoved =  SupervisorMonitoringManager.stopMonitoring(tenantId, interactionId, userId);

            if (sessionRemoved) {
                LOGGER.debug("Supervisor {} has been removed from interaction {}", userId, interactionId);
            } else {
                LOGGER.debug("Supervisor {} has been already removed from interaction {}", userId, interactionId);
            }

            // The reason, agent, skill and disposition fields are copied straight from the request
            // body into the stop payload.
            ClientMessage message = ToClientConverter.supervisorStopsMonitoring(interactionId, ownerId,
                    JSONUtil.getString(body, "reasonCode"),
                    JSONUtil.getString(body, "fromAgentId"),
                    JSONUtil.getString(body, "toAgentId"),
                    JSONUtil.getString(body, "toSkillId"),
                    JSONUtil.getString(body, "dispositionId"));
            sendSuccessEvent(messageType, tenantId, userId, interactionId, message);
        } catch (Exception e) {
            LOGGER.error("Exception: {}", e.getMessage(), e);
            sendErrorEvent(messageType, tenantId, userId, interactionId, SupervisorMonitoringRejectReason.GENERIC_ERROR);
        }
    }

    /**
     * One email reply is sent to the supervisor. Unlike sendChatMessageToSupervisor, the same
     * userId is used in both the header and the routing.
     */
    public static void sendEmailMessageToSupervisor(Long tenantId, Long userId, String interactionId, InteractionReply emailReply,
                                                    int msgId) {
        try {
            if (interactionId == null) {
                return;
            }
            LOGGER.debug("SENDING EMAIL copy to monitoring SUPERVISOR");
            JSONObject customerMessage = new JSONObject();
            ClientMessage customerPayload = ToClientConverter.email(msgId, interactionId, emailReply, null);

            customerMessage.put(CONTEXT, AgentEventsHandler
                    .getHeader(tenantId, EventType.INTERACTION_EVENTS, msgId, userId, "", false, 1, interactionId));
            customerMessage.put(PAYLOAD, customerPayload.toJSON());

            sendMessageToSupervisor(tenantId, userId, customerMessage);

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

    }

    /**
     * distinct ensures that a supervisor appearing in several participant rows receives only one
     * copy. A null message returns early, and a lookup failure is only logged.
     */
    public static void sendMessageToConferenceSupervisor(Long tenantId, String interactionId, JSONObject message) {
        try {
            if (message == null) {
                return;
            }
            List<ConferenceParticipant> participants =
                    SccAppContextUtil.getService(SCCDataService.class).loadUsersConferencesByItem(tenantId, interactionId, null);

            participants.stream().filter(ConferenceParticipant::isSupervisor)
                    .map(ConferenceParticipant::getUserId)
                    .distinct().forEach(
                    userId -> sendMessageToSupervisor(tenantId, userId, message)
            );
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

    }
}
