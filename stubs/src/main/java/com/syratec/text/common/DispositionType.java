// Stand-in for the text library's disposition enum: the ids of the system dispositions and their bounds.
package com.syratec.text.common;

/**
 * Custom dispositions start at DISPOSITION_ID_1. NO_DISPOSITION lies below it and NOT_DEFINED below
 * that; the system dispositions follow, from DROPPED (the largest) down to OUTBOUND_EMAIL (the
 * smallest).
 */
public enum DispositionType {

    DISPOSITION_ID_1(1),
    DISPOSITION_NO_DISPOSITION(0),
    DISPOSITION_NOT_DEFINED(-1),
    DISPOSITION_DROPPED(-2),
    DISPOSITION_SPAM(-3),
    DISPOSITION_CLOSED_IN_IVR(-4),
    DISPOSITION_CLOSED_IN_ORACLE(-5),
    DISPOSITION_CLOSED_IN_SALESFORCE(-6),
    DISPOSITION_PREVIEW_CHAT_REJECTED(-7),
    DISPOSITION_PREVIEW_CHAT_WITHDRAW(-8),
    DISPOSITION_SYSTEM_PURGED(-9),
    DISPOSITION_SMS_SENT(-10),
    DISPOSITION_SMS_DELIVERED(-11),
    DISPOSITION_SMS_FAILED(-12),
    DISPOSITION_SMS_UNKNOWN(-13),
    DISPOSITION_SMS_OPTED_OUT(-14),
    DISPOSITION_SMS_INVALID_PHONE(-15),
    DISPOSITION_OUTBOUND_EMAIL(-16);

    private final long id;

    DispositionType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * The id, as the dispositionId of an interaction carries it.
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
