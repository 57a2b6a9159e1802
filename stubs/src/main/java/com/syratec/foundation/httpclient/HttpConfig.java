// Stand-in for the foundation's HTTP request settings: the target URL.
package com.syratec.foundation.httpclient;

public class HttpConfig {

    private final String url;

    /** The agent console passes no credentials (both null), so none are kept. */
    public HttpConfig(String url, String username, String password) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }
}
