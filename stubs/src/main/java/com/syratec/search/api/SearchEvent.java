// Stand-in for the search service's event envelope, sent as JSON to the search Kafka topic.
package com.syratec.search.api;

import com.syratec.text.common.MessageType;

public class SearchEvent<T> {

    private Long tenantId;
    private MessageType eventType;
    private String interactionId;
    private int mediaType;
    private T body;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public MessageType getEventType() {
        return eventType;
    }

    public void setEventType(MessageType eventType) {
        this.eventType = eventType;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "SearchEvent[tenantId=" + tenantId + ", eventType=" + eventType + ", interactionId=" + interactionId
                + ", mediaType=" + mediaType + ", body=" + body + "]";
    }
}
