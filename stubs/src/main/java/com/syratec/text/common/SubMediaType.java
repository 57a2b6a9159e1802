// Stand-in for the text library's sub-media type enum: the submediaType number of a chat interaction.
package com.syratec.text.common;

/**
 * Ids below SMS_CHAT are live chats, SMS_CHAT and above asynchronous ones.
 */
public enum SubMediaType {

    INTERNAL_CHAT(1),
    PROACTIVE_CHAT(2),
    PREVIEW_CHAT(3),
    SALESFORCE_CHAT(101),
    SMS_CHAT(201);

    private final int id;

    SubMediaType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
