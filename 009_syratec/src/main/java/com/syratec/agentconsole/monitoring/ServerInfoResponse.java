package com.syratec.agentconsole.monitoring;

/**
 * Body of GET /serverinfo: the id of this server.
 */
public class ServerInfoResponse {

    private int serverId;

    public ServerInfoResponse(int serverId) {
        this.serverId = serverId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
}
