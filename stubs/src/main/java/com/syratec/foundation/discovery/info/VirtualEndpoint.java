// Stand-in for the foundation's service discovery endpoint: one service's cluster id, base URL, host, port and farm.
package com.syratec.foundation.discovery.info;

public class VirtualEndpoint {

    private final long id;
    private final String baseUrl;
    private final String virtualHost;
    private final int port;
    private final String farm;

    public VirtualEndpoint(long id, String baseUrl, String virtualHost, int port, String farm) {
        this.id = id;
        this.baseUrl = baseUrl;
        this.virtualHost = virtualHost;
        this.port = port;
        this.farm = farm;
    }

    public long getId() {
        return id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public int getPort() {
        return port;
    }

    public String getFarm() {
        return farm;
    }
}
