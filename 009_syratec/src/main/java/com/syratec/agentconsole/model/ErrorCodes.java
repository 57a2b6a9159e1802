/*
 * Integer result codes: 1 means success, 0 a general error, and negative values name specific
 * failures. -1 is kept for email requeueing, and -2 to -10 cover connection, login, media limits,
 * locking, authentication and token failures.
 */
package com.syratec.agentconsole.model;

public final class ErrorCodes {

    //General Success
    public static final int GENERAL_SUCCESS = 1;

    //General Error
    public static final int GENERAL_ERROR = 0;

    // Email specific codes
    public static final int EMAIL_REQUEUE = -1;


    // General Error codes
    public static final int CONN_FAILED = -2;
    public static final int AGENT_NOT_LOGGED_IN = -3;
    public static final int MEDIA_TYPE_NOT_ENABLED = -4;
    public static final int MAX_MEDIA_TYPE_REACHED = -5;
    public static final int FAILED_TO_LOCK = -6;
    public static final int AUTHENTICATION_FAILED = -7;
    public static final int INTERACTION_OFFERED_TO_ANOTHER_AGENT = -8;
    public static final int INTERACTION_LOCKED_BY_ANOTHER_AGENT = -9;
    public static final int OAUTH2_TOKEN_REVOKED = -10;

    private ErrorCodes() {

    }
}
