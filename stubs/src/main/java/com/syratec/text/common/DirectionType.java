// Stand-in for the text library's direction enum: the direction number of an interaction.
package com.syratec.text.common;

public enum DirectionType {

    UNKNOWN(0),
    INBOUND(1),
    OUTBOUND(2);

    private final int id;

    DirectionType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
