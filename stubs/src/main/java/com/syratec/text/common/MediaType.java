// Stand-in for the text library's media type enum: the mediaType number of an interaction.
package com.syratec.text.common;

/**
 * Social kinds have ids below CHAT; every other kind lies above it.
 */
public enum MediaType {

    SOCIAL(1),
    CHAT(1000),
    EMAIL(2000),
    ONLINEWORKITEM(3000),
    OFFLINEWORKITEM(4000),
    AGENTCHAT(5000),
    CASE(6000),
    SMS(7000);

    private final int id;

    MediaType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Never null: an id that no constant holds (the other social kinds) gives SOCIAL.
     */
    public static MediaType getMediaTypeFromInt(int id) {
        for (MediaType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return SOCIAL;
    }

    /**
     * The id, as the mediaType field of a message body carries it.
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
