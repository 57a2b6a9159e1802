/*
 * Keeps Kafka bootstrap hosts registered per domain and publisher type. On each health check it
 * tries a TCP connect to each host of the merged host set and records UP or DOWN per host:port in
 * the health details. addKafkaForMonitor replaces the whole host set for a key and
 * removeKafkaFromMonitor drops it. The concurrent map lets these calls run while a check is in
 * progress. With no key registered the result is unknown.
 */
package com.syratec.agentconsole.health;

import com.syratec.agentconsole.event.model.FDSKafkaHost;
import com.syratec.agentconsole.model.MessagePublisherManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Component;

/**
 * Class monitors health of FDS kafka brokers in the cluster
 * */
@Component
public class FDSKafkaHealthIndicator implements HealthIndicator {
    private static final Logger LOGGER = LoggerFactory.getLogger(FDSKafkaHealthIndicator.class);
    private static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Concurrent map so registration and removal can run while health() reads the values.
     */
    private final Map<KafkaDomainServerMapKey, Set<FDSKafkaHost>> kafkaClusterMembersSetPerDomain =
        new ConcurrentHashMap<>();

    @Override
    public Health health() {
        if (kafkaClusterMembersSetPerDomain.isEmpty()) {
            return Health.unknown().build();
        }

        // Hosts from all keys are merged into one set, so each set element is probed once per
        // check rather than once per key.
        HashSet<FDSKafkaHost> kafkaSet = new HashSet<>();
        kafkaClusterMembersSetPerDomain.values().forEach(kafkaSet::addAll);
        if (kafkaSet.isEmpty()) {
            return Health.unknown().build();
        }

        Health.Builder status = Health.up();
        // The 60-second budget is split across hosts: with 3 hosts each connect may wait 20000 ms,
        // so a pass where every host times out takes about 60 seconds.
        int socketTimeout = CONNECTION_TIMEOUT / kafkaSet.size();
        for (FDSKafkaHost host : kafkaSet) {
            final String hostDetails = String.format("%s:%s", host.getHostName(), host.getPort());
            // try-with-resources closes the socket right after connecting; only whether the port
            // accepts a TCP connection is checked, no Kafka request is sent.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host.getHostName(), host.getPort()), socketTimeout);
                status.withDetail(hostDetails, Status.UP.toString());
            } catch (Exception e) {
                status.down();
                status.withDetail(hostDetails, Status.DOWN.toString());
                LOGGER.error("Failed to connect for health check for hostname: {}", host.getHostName(), e);
            }
        }

        status.up();
        return status.build();
    }

    /**
     * Parses a comma-separated host:port list; for example "k1:9092,k2:9093" gives k1 on 9092 and
     * k2 on 9093. An entry with no colon throws ArrayIndexOutOfBoundsException and a non-numeric
     * port throws NumberFormatException, both before the map is changed. A call for an existing
     * key replaces its hosts.
     */
    public void addKafkaForMonitor(final Long domainId, final String bootstrapServers,
            final MessagePublisherManager.PublisherType publisherType) {
        Set<FDSKafkaHost> hostSet = new HashSet<>();
        final String[] servers = bootstrapServers.split(",");
        for (String server : servers) {
            final String[] parts = server.split(":");
            FDSKafkaHost kafkaHost = new FDSKafkaHost();
            kafkaHost.setHostName(parts[0]);
            kafkaHost.setPort(Integer.parseInt(parts[1]));
            hostSet.add(kafkaHost);
        }
        kafkaClusterMembersSetPerDomain.put(new KafkaDomainServerMapKey(domainId, publisherType), hostSet);
    }

    /**
     * Builds an equal key from the same two fields; removing a key that is not present does
     * nothing.
     */
    public void removeKafkaFromMonitor(final Long domainId, final MessagePublisherManager.PublisherType publisherType) {
        KafkaDomainServerMapKey key = new KafkaDomainServerMapKey(domainId, publisherType);
        kafkaClusterMembersSetPerDomain.remove(key);
    }

    @Data
    private static class KafkaDomainServerMapKey {
        private final Long domainId;
        private final MessagePublisherManager.PublisherType publisherType;

        public KafkaDomainServerMapKey(Long domainId, MessagePublisherManager.PublisherType type) {
            this.domainId = domainId;
            this.publisherType = type;
        }

        public Long getDomainId() {
            return domainId;
        }

        public MessagePublisherManager.PublisherType getPublisherType() {
            return publisherType;
        }
    }
}
