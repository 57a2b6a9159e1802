package com.syratec.agentconsole.event.model;

import java.util.Objects;

/**
 * One Kafka broker address, host name and port. Equal host and port make equal objects, so a set
 * holds each broker once.
 */
public class FDSKafkaHost {
    private String hostName;
    private int port;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FDSKafkaHost other = (FDSKafkaHost) o;
        return port == other.port && Objects.equals(hostName, other.hostName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, port);
    }
}
