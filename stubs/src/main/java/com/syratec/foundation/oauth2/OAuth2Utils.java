// Stand-in for the foundation's OAuth2 helpers.
package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.TokenException;

public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    public static boolean isRefreshTokenRevoked(TokenException e) {
        return e != null && e.isRefreshTokenRevoked();
    }
}
