// Stand-in for the notifications library's kinds of mail account failure.
package com.syratec.notifications.model;

public enum EmailErrorType {
    AUTHENTICATION,
    TOKEN_REVOKED,
    GENERAL
}
