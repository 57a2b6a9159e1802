// Stand-in for the mail server web-service client's OAuth 2 access token.
package com.independentsoft.exchange;

public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
