/*
 * Tracks Kafka bootstrap hosts per tenant id. When asked for health, it tries a TCP connect to
 * each registered host and adds UP or DOWN for every host:port to the health details.
 * addKafkaForMonitor adds or replaces a tenant's hosts, and removeKafkaFromMonitor drops them.
 * With no tenant registered the status is unknown.
 */
package com.syratec.agentconsole.health;

import com.syratec.agentconsole.handler.search.SearchKafkaHost;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Component;

/**
 * Class monitors health of search kafka brokers in the cluster
 * */
@Component
public class SearchKafkaHealthIndicator implements HealthIndicator {
    private static final Logger LOG = LoggerFactory.getLogger(SearchKafkaHealthIndicator.class);
    private static final int CONNECTION_TIMEOUT = 60000;
    /**
     * Keyed by tenant id; a ConcurrentHashMap rejects null keys, so a null tenantId makes add or
     * remove throw NullPointerException.
     */
    private Map<String, Set<SearchKafkaHost>> kafkaClusterMembersSetPerTenant = new ConcurrentHashMap<>();

    @Override
    public Health health() {

        if (kafkaClusterMembersSetPerTenant.isEmpty()) {
            return Health.unknown().build();
        }

        // Flattening all tenants into one set means each set element is probed once per check.
        Set<SearchKafkaHost>  kafkaSet = new HashSet<>();
        kafkaClusterMembersSetPerTenant.entrySet().forEach(e -> {
            e.getValue().forEach(cm -> kafkaSet.add(cm));
        });
        if (kafkaSet.isEmpty()) {
            return Health.unknown().build();
        }

        Health.Builder status = Health.down();
        // Same budget split as the per-domain check: with 4 hosts each connect may wait 15000 ms.
        int socketTimeout = CONNECTION_TIMEOUT / kafkaSet.size();
        for(SearchKafkaHost host : kafkaSet) {
            final String hostNamePort = String.format("%s:%s",
                    host.getHostName(), host.getPort());
            try(Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host.getHostName(),
                        host.getPort()), socketTimeout);
                status.up();
                status.withDetail(hostNamePort, Status.UP.toString());
            } catch(Exception e) {
                status.withDetail(hostNamePort, Status.DOWN.toString());
                // The log line omits the host; only the health details show which host:port
                // failed.
                LOG.error("Failed to connect for health check", e);
            }
        }
        status.up();
        return status.build();
    }

    /**
     * Input such as "s1:9092,s2:9092" yields two hosts. A missing or non-numeric port throws
     * before the map is touched, and an existing tenant's set is replaced whole.
     */
    public void addKafkaForMonitor(final String tenantId, final String bootstrapServers) {
        Set<SearchKafkaHost> hostSet = new HashSet<>();
        Stream.of(bootstrapServers.split(",")).forEach(e -> {
            final String parts[] = e.split(":");
            SearchKafkaHost kafkaHost = new SearchKafkaHost();
            kafkaHost.setHostName(parts[0]);
            kafkaHost.setPort(Integer.parseInt(parts[1]));
            hostSet.add(kafkaHost);
        });
        kafkaClusterMembersSetPerTenant.put(tenantId, hostSet);
    }

    public void removeKafkaFromMonitor(final String tenantId) {
        kafkaClusterMembersSetPerTenant
                .remove(tenantId);
    }

}
