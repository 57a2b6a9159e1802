// Stand-in for the text library's event type enum: the eventId in the header of messages to the agent client.
package com.syratec.text.common;

public enum EventType {

    AGENT_EVENTS(1),
    INTERACTION_EVENTS(2),
    CHAT_CLIENT_EVENTS(3),
    CHANGE_STATUS_EVENTS(4),
    SYSTEM_EVENTS(5),
    TENANT_EVENTS(6),
    RPC_EVENTS(7),
    EVENT_PENDING_CONNECTOR_CREATED(8);

    private final int id;

    EventType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
