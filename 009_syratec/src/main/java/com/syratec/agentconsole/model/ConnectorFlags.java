/*
 * Integer constants naming connector options and triggers, shared by any class that implements or
 * references this interface.
 */
package com.syratec.agentconsole.model;

/**
 * Interface fields are implicitly public static final, so these modifiers change nothing.
 */
public interface ConnectorFlags {

    /**
     * Values run consecutively from 0x10 to 0x2d, then 0x30 and 0x31. Each one is a distinct code
     * to compare with ==, not a bit to OR together: 0x10 | 0x11 yields 0x11, which matches
     * JAVA_TYPE_FLAG alone.
     */
    public static final int WEB_TYPE_FLAG = 0x00000010;
    public static final int JAVA_TYPE_FLAG = 0x00000011;
    public static final int SERVER_FLAG = 0x00000012;
    public static final int AGENT_FLAG = 0x00000013;
    public static final int OPEN_BROWSER_FLAG = 0x00000014;
    public static final int ON_CONNECTED_FLAG = 0x00000015;
    public static final int ON_ACCEPTED_FLAG = 0x00000016;
    public static final int ON_DISCONNECTED_FLAG = 0x00000017;
    public static final int ON_DISPOSITIONED_FLAG = 0x00000018;
    public static final int MANUALLY_STARTED = 0x00000019;
    public static final int OPEN_NEW_BROWSER = 0x0000001a;
    public static final int ON_CRM_SELECTED_FLAG = 0x0000001b;
    public static final int USE_POST_METHOD = 0x0000001c;
    public static final int ADD_WORKSHEET = 0x0000001d;
    public static final int ON_WARM_TRANSFER_INITIATED_FLAG = 0x0000001e;
    public static final int ON_PREVIEW_FLAG = 0x0000001f;
    public static final int OPEN_EXTERNAL_BROWSER = 0x00000020;
    public static final int ALLOW_DURING_PREVIEW_FLAG = 0x00000021;
    public static final int ON_CHAT_ARRIVAL = 0x00000022;
    public static final int ON_CHAT_TRANSFER = 0x00000023;
    public static final int ON_CHAT_TERMINATION = 0x00000024;
    public static final int ON_CHAT_CLOSE = 0x00000025;
    public static final int ON_EMAIL_ARRIVAL = 0x00000026;
    public static final int ON_EMAIL_TRANSFER = 0x00000027;
    public static final int ON_EMAIL_TERMINATION = 0x00000028;
    public static final int ON_EMAIL_CLOSE = 0x00000029;
    public static final int ON_SOCIAL_ARRIVAL = 0x0000002a;
    public static final int ON_SOCIAL_TRANSFER = 0x0000002b;
    public static final int ON_SOCIAL_CLOSE = 0x0000002c;
    public static final int REUSE_SINGLE_CONNECTOR_TAB = 0x0000002d;
    /**
     * No constant uses 0x2e or 0x2f. Nothing enforces uniqueness, so a new constant must pick a
     * code not already listed.
     */
    public static final int ON_CHAT_DISPOSITIONED = 0x00000030;
    public static final int ON_EMAIL_DISPOSITIONED = 0x00000031;

}
