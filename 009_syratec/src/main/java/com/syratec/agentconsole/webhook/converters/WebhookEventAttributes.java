/*
 * Static helpers that each write one fixed key into a caller-supplied org.json JSONObject, so
 * every event key name is spelled in one place. WebhookEventBuilder creates the object and calls
 * these helpers in sequence. Null handling differs by helper. Most use put, which removes the key
 * when the value is null. setText writes an empty string instead. setAttachments and setPayload
 * use putOpt, which skips null.
 */
package com.syratec.agentconsole.webhook.converters;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebhookEventAttributes {

    /**
     * The class only holds static methods, so the private constructor blocks instances.
     */
    private WebhookEventAttributes() {
    }

    /**
     * The caller supplies the already formatted string, so no date parsing happens here.
     */
    static void setTimestamp(JSONObject eventData, String timestamp) {
        eventData.put("timestamp", timestamp);
    }

    /**
     * A boxed Long selects put(String, Object), so a null id drops the key instead of failing on
     * unboxing; the other Long and Integer setters behave the same way.
     */
    static void setToUserId(JSONObject eventData, Long toUserId) {
        eventData.put("toUserId", toUserId);
    }

    static void setToDisplayName(JSONObject eventData, String toDisplayName) {
        eventData.put("toDisplayName", toDisplayName);
    }

    static void setMessageType(JSONObject eventData, Integer messageType) {
        eventData.put("messageType", messageType);
    }

    static void setFromUserId(JSONObject eventData, Long fromUserId) {
        eventData.put("fromUserId", fromUserId);
    }

    static void setFromDisplayName(JSONObject eventData, String fromDisplayName) {
        eventData.put("fromDisplayName", fromDisplayName);
    }

    static void setGroupId(JSONObject eventData, Long groupId) {
        eventData.put("groupId", groupId);
    }

    static void setGroupName(JSONObject eventData, String groupName) {
        eventData.put("groupName", groupName);
    }

    /**
     * Enum values are stored as given; a null terminatedBy removes the key.
     */
    static void setTerminatedBy(JSONObject eventData, TerminatedByType terminatedBy) {
        eventData.put("terminatedBy", terminatedBy);
    }

    static void setMessageId(JSONObject eventData, String messageId) {
        eventData.put("messageId", messageId);
    }

    static void setExternalId(JSONObject eventData, String externalId) {
        eventData.put("externalId", externalId);
    }

    static void setContentType(JSONObject eventData, MessageContentType contentType) {
        eventData.put("contentType", contentType);
    }

    static void setFrom(JSONObject eventData, MessageSourceType from) {
        eventData.put("from", from);
    }

    /**
     * Null text becomes "", so every event passed through here always has a "text" key.
     */
    static void setText(JSONObject eventData, String text) {
        eventData.put("text", text != null ? text : "");
    }

    /**
     * Writes under the key "messageSerialNumber", which differs from the method name; consumers
     * read that key.
     */
    static void setMessageSequenceNumber(JSONObject eventData, Long messageSerialNumber) {
        eventData.put("messageSerialNumber", messageSerialNumber);
    }

    static void setUserId(JSONObject eventData, Long userId) {
        eventData.put("userId", userId);
    }

    static void setDisplayName(JSONObject eventData, String displayName) {
        eventData.put("displayName", displayName);
    }

    static void setCorrelationId(JSONObject eventData, String correlationId) {
        eventData.put("correlationId", correlationId);
    }

    static void setParticipants(JSONObject eventData, JSONArray participants) {
        eventData.put("participants", participants);
    }

    static void setEventSerialNumber(JSONObject eventData, Long eventSerialNumber) {
        eventData.put("eventSerialNumber", eventSerialNumber);
    }

    /**
     * putOpt leaves the key out for null, but an empty non-null array is still written.
     */
    static void setAttachments(JSONObject eventData, JSONArray attachments) {
        eventData.putOpt("attachments", attachments);
    }

    static void setPayload(JSONObject eventData, JSONObject payload) {
        eventData.putOpt("payload", payload);
    }
}
