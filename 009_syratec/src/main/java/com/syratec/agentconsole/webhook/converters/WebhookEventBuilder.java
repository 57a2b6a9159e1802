/*
 * Builds the JSON bodies of webhook events for chat lifecycle steps: create, bind, accept,
 * message, typing, error, transfer, participant change and terminate. Each public method starts
 * from createEventData, which supplies the timestamp, correlation id, external id and event serial
 * number. It then adds event-specific keys through WebhookEventAttributes. Sender kind is resolved
 * in two steps. A from-type of 3 means SYSTEM. Otherwise a null or zero user id means SYSTEM.
 * SYSTEM senders then report user id 0. The class holds no mutable state, and only toMessageEvent
 * may return null.
 */
package com.syratec.agentconsole.webhook.converters;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.utility.JSONUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * webhook payload builder
 */
public final class WebhookEventBuilder {

    /**
     * Zero is the sender id that counts as the system. It is also written as the user id of every
     * SYSTEM event. Being a boxed Long, it is compared with equals by value.
     */
    private static final Long SYSTEM_USER_ID = 0L;

    /**
     * Display name written by toTerminateEvent when the system ends the chat.
     */
    private static final String SYSTEM_DISPLAY_NAME = "System";

    private WebhookEventBuilder() {
    }

    /**
     * A null or zero id maps to SYSTEM and any other id maps to USER. For example, 0L gives SYSTEM
     * and 42L gives USER.
     */
    private static MessageSourceType getMessageSourceTypeByUserId(Long userId) {
        if (userId == null || SYSTEM_USER_ID.equals(userId)) {
            return MessageSourceType.SYSTEM;
        }
        return MessageSourceType.USER;
    }

    /**
     * The from-type check runs first and overrides the id. A from-type of 3 with user id 42 still
     * gives SYSTEM, while from-type 1 with id 42 falls through to USER.
     */
    private static MessageSourceType getMessageSourceTypeByFromType(int fromType, Long userId) {
        // from-type 3 marks a message sent by the system
        if (fromType == 3) {
            return MessageSourceType.SYSTEM;
        }
        return getMessageSourceTypeByUserId(userId);
    }

    /**
     * The timestamp is taken at build time as an ISO-8601 UTC instant. Null ids leave their keys
     * out because put removes null values.
     */
    private static JSONObject createEventData(String externalId, String correlationId, Long eventSerialNumber) {
        JSONObject eventData = new JSONObject();
        WebhookEventAttributes.setTimestamp(eventData, DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        WebhookEventAttributes.setCorrelationId(eventData, correlationId);
        WebhookEventAttributes.setExternalId(eventData, externalId);
        WebhookEventAttributes.setEventSerialNumber(eventData, eventSerialNumber);
        return eventData;
    }

    /**
     * A null agent gives null, so the caller's put leaves the user id key out.
     */
    private static Long getAgentUserId(Agent agent) {
        if (agent == null) {
            return null;
        }
        return agent.getFive9UserId();
    }

    /**
     * Same null rule as getAgentUserId, applied to the chat name.
     */
    private static String getAgentDisplayName(Agent agent) {
        if (agent == null) {
            return null;
        }
        return agent.getChatName();
    }

    /**
     * A null array yields an empty array, so "participants" is always present. A null element
     * becomes an object with no keys.
     */
    private static JSONArray toParticipants(Agent[] participants) {
        JSONArray participantsData = new JSONArray();
        if (participants != null) {
            for (Agent participant : participants) {
                participantsData.put(toParticipant(participant));
            }
        }
        return participantsData;
    }

    /**
     * SYSTEM always reports 0 whatever id was passed. USER passes the id through unchanged, even
     * when it is null.
     */
    private static Long getUserIdOrDefault(Long userId, MessageSourceType messageSource) {
        if (messageSource == MessageSourceType.SYSTEM) {
            return SYSTEM_USER_ID;
        }
        return userId;
    }

    private static JSONObject toParticipant(Agent participant) {
        JSONObject eventData = new JSONObject();
        WebhookEventAttributes.setDisplayName(eventData, getAgentDisplayName(participant));
        WebhookEventAttributes.setUserId(eventData, getAgentUserId(participant));
        return eventData;
    }

    /**
     * Yields null when the message or its content is null. Otherwise it returns whatever
     * Utilities.stripToNull returns for the content.
     */
    private static String getMessageContent(ChatMessage chatMessage) {
        return Optional.ofNullable(chatMessage)
                .map(ChatMessage::getContent)
                .map(Utilities::stripToNull)
                .orElse(null);
    }

    /**
     * The "from" value is derived from the agent's id. A missing agent, or one whose id is null or
     * 0, is therefore marked SYSTEM. Unlike message events, the id itself is not replaced with 0,
     * so a null id drops the userId key.
     */
    public static JSONObject toAcceptEvent(String externalId, String correlationId, Agent agent, Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        Long agentUserId = getAgentUserId(agent);
        WebhookEventAttributes.setDisplayName(eventData, getAgentDisplayName(agent));
        WebhookEventAttributes.setFrom(eventData, getMessageSourceTypeByUserId(agentUserId));
        WebhookEventAttributes.setUserId(eventData, agentUserId);
        return eventData;
    }

    /**
     * Create events carry only the common header fields.
     */
    public static JSONObject toCreateEvent(String externalId, String correlationId, Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        return eventData;
    }

    /**
     * Bind events carry exactly the same fields as create events.
     */
    public static JSONObject toBindEvent(String externalId, String correlationId, Long eventSerialNumber) {
        return toCreateEvent(externalId, correlationId, eventSerialNumber);
    }

    public static JSONObject toErrorEvent(
            String externalId,
            String correlationId,
            Integer messageType,
            ChatMessage chatMessage,
            Long eventSerialNumber) {
        // messageType is written for every error event. Sender and message fields are added only
        // when a chatMessage is given.
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        WebhookEventAttributes.setMessageType(eventData, messageType);
        if (chatMessage != null) {
            // The sender id comes from the message itself here, unlike toMessageEvent, which takes
            // it as a parameter.
            Long userId = chatMessage.getMainUserId();
            MessageSourceType messageSource = getMessageSourceTypeByFromType(
                chatMessage.getFromType(), userId);
            WebhookEventAttributes.setContentType(eventData, MessageContentType.TEXT);
            WebhookEventAttributes.setDisplayName(eventData, chatMessage.getDisplayName());
            WebhookEventAttributes.setFrom(eventData, messageSource);
            WebhookEventAttributes.setUserId(eventData, getUserIdOrDefault(userId, messageSource));
            WebhookEventAttributes.setMessageId(eventData, chatMessage.getMessageId());
            // The raw content is used, not the stripped content, and null becomes "" in setText.
            WebhookEventAttributes.setText(eventData, chatMessage.getContent());
        }
        return eventData;
    }

    /**
     * Returns null when there is nothing to deliver: no stripped text, an empty payload and empty
     * attachments. Callers must handle that null. chatMessage must be non-null, because the
     * emptiness checks call its getters directly.
     */
    public static JSONObject toMessageEvent(
            String externalId,
            String correlationId,
            ChatMessage chatMessage,
            Long userId,
            Long eventSerialNumber,
            Supplier<Long> messageSerialNumber) {
        String messageContent = getMessageContent(chatMessage);
        // This skip check comes before the serial number is drawn. An empty message therefore
        // never consumes a number from the messageSerialNumber supplier.
        if (messageContent == null
                && JSONUtil.isEmpty(chatMessage.getPayload())
                && JSONUtil.isEmpty(chatMessage.getAttachments())) {
            return null;
        }
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        // Sender kind uses the userId parameter together with the message's from-type, not the
        // message's own user id.
        MessageSourceType messageSource = getMessageSourceTypeByFromType(chatMessage.getFromType(),
            userId);
        // message type 10 carries rich content
        WebhookEventAttributes.setContentType(eventData, chatMessage.getType() ==
                10 ? MessageContentType.RICHTEXT : MessageContentType.TEXT);
        WebhookEventAttributes.setDisplayName(eventData, chatMessage.getDisplayName());
        WebhookEventAttributes.setFrom(eventData, messageSource);
        WebhookEventAttributes.setMessageId(eventData, chatMessage.getMessageId());
        // This is the stripped text. A message carrying only a payload or attachments therefore
        // gets "" here.
        WebhookEventAttributes.setText(eventData, messageContent);
        WebhookEventAttributes.setUserId(eventData, getUserIdOrDefault(userId, messageSource));
        // The supplier is invoked exactly once per event actually produced.
        WebhookEventAttributes.setMessageSequenceNumber(eventData, messageSerialNumber.get());
        // A null payload or null attachments leave their keys out, because the setters use putOpt.
        WebhookEventAttributes.setAttachments(eventData, chatMessage.getAttachments());
        WebhookEventAttributes.setPayload(eventData, chatMessage.getPayload());
        return eventData;
    }

    /**
     * The userId is written as given, without the system substitution used by message events.
     * chatMessage must be non-null.
     */
    public static JSONObject toTypingEvent(
            String externalId,
            String correlationId,
            ChatMessage chatMessage,
            Long userId,
            Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        WebhookEventAttributes.setDisplayName(eventData, chatMessage.getDisplayName());
        WebhookEventAttributes.setUserId(eventData, userId);
        return eventData;
    }

    /**
     * A null fromAgent or toAgent drops its name and id keys, while participants is always
     * written, possibly as an empty array.
     */
    public static JSONObject toTransferToAgentEvent(
            String externalId,
            String correlationId,
            Agent fromAgent,
            Agent toAgent,
            Agent[] participants,
            Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        WebhookEventAttributes.setFromDisplayName(eventData, getAgentDisplayName(fromAgent));
        WebhookEventAttributes.setFromUserId(eventData, getAgentUserId(fromAgent));
        WebhookEventAttributes.setToDisplayName(eventData, getAgentDisplayName(toAgent));
        WebhookEventAttributes.setToUserId(eventData, getAgentUserId(toAgent));
        WebhookEventAttributes.setParticipants(eventData, toParticipants(participants));
        return eventData;
    }

    /**
     * The group id and name are written as given, so a null value removes its key.
     */
    public static JSONObject toTransferToGroupEvent(
            String externalId,
            String correlationId,
            Agent fromAgent,
            Long groupId,
            String groupName,
            Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        WebhookEventAttributes.setFromDisplayName(eventData, getAgentDisplayName(fromAgent));
        WebhookEventAttributes.setFromUserId(eventData, getAgentUserId(fromAgent));
        WebhookEventAttributes.setGroupId(eventData, groupId);
        WebhookEventAttributes.setGroupName(eventData, groupName);
        return eventData;
    }

    /**
     * The agent fields describe the agent whose participation changed, and the array lists the
     * participants to report.
     */
    public static JSONObject toParticipantEvent(
            String externalId,
            String correlationId,
            Agent agent,
            Agent[] participants,
            Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        WebhookEventAttributes.setDisplayName(eventData, getAgentDisplayName(agent));
        WebhookEventAttributes.setUserId(eventData, getAgentUserId(agent));
        WebhookEventAttributes.setParticipants(eventData, toParticipants(participants));
        return eventData;
    }

    /**
     * Only SYSTEM uses the fixed identity of "System" with id 0. AGENT, USER and a null
     * terminatedBy all take the agent's fields and report from as USER. A null terminatedBy also
     * leaves the terminatedBy key out.
     */
    public static JSONObject toTerminateEvent(
            String externalId,
            String correlationId,
            Agent agent,
            TerminatedByType terminatedBy,
            Long eventSerialNumber) {
        JSONObject eventData = createEventData(externalId, correlationId, eventSerialNumber);
        WebhookEventAttributes.setTerminatedBy(eventData, terminatedBy);
        if (terminatedBy != TerminatedByType.SYSTEM) {
            WebhookEventAttributes.setDisplayName(eventData, getAgentDisplayName(agent));
            WebhookEventAttributes.setUserId(eventData, getAgentUserId(agent));
            WebhookEventAttributes.setFrom(eventData, MessageSourceType.USER);
        } else {
            WebhookEventAttributes.setDisplayName(eventData, SYSTEM_DISPLAY_NAME);
            WebhookEventAttributes.setUserId(eventData, SYSTEM_USER_ID);
            WebhookEventAttributes.setFrom(eventData, MessageSourceType.SYSTEM);
        }
        return eventData;
    }
}
