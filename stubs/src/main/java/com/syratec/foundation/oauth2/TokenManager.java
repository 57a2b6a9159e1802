// Stand-in for the foundation's OAuth2 token service (sign-in is not rebuilt): tokens come from the settings app.oauth2.tokens.<tokenId>.*.
package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;

import org.springframework.core.env.Environment;

public class TokenManager {

    private final Environment environment;

    public TokenManager(Environment environment) {
        this.environment = environment;
    }

    /**
     * The token from app.oauth2.tokens.<tokenId>.username and .access_token, or null when it has no access token.
     * With .revoked=true its refresh token counts as revoked, and the look-up fails.
     */
    public Token getToken(Long tenantId, Long tokenId) throws TokenException {
        String prefix = "app.oauth2.tokens." + tokenId + ".";
        if (environment.getProperty(prefix + "revoked", Boolean.class, false)) {
            throw new TokenException("Refresh token of token " + tokenId + " is revoked", null, true);
        }
        String accessToken = environment.getProperty(prefix + "access_token");
        if (accessToken == null) {
            return null;
        }
        return new Token(tokenId, environment.getProperty(prefix + "username"), accessToken);
    }

    /** The token as the settings now hold it. */
    public Token refreshToken(Token token) throws TokenException {
        Token refreshed = getToken(null, token.getTokenId());
        if (refreshed == null) {
            throw new TokenException("Token " + token.getTokenId() + " not found");
        }
        return refreshed;
    }
}
