// Stand-in for the foundation's OAuth2 token error; it tells whether the refresh token was revoked.
package com.syratec.foundation.oauth2.exception;

public class TokenException extends Exception {

    private final boolean refreshTokenRevoked;

    public TokenException(String message) {
        this(message, null, false);
    }

    public TokenException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public TokenException(String message, Throwable cause, boolean refreshTokenRevoked) {
        super(message, cause);
        this.refreshTokenRevoked = refreshTokenRevoked;
    }

    public boolean isRefreshTokenRevoked() {
        return refreshTokenRevoked;
    }
}
