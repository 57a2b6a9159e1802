// Stand-in for the foundation's OAuth2 token: the account's user name and its access token.
package com.syratec.foundation.oauth2.model;

public class Token {

    private final Long tokenId;
    private final String username;
    private final String accessTokenValue;

    public Token(Long tokenId, String username, String accessTokenValue) {
        this.tokenId = tokenId;
        this.username = username;
        this.accessTokenValue = accessTokenValue;
    }

    public Long getTokenId() {
        return tokenId;
    }

    public String getUsername() {
        return username;
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }
}
