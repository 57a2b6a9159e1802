/*
 * Publishes events of type T through one Kafka producer per domain, with a separate manager for
 * each publisher type. send hashes the domain id to pick one of a fixed array of executors, so a
 * given domain always goes to the same executor. The queued task then fetches or builds the
 * domain's producer in the concurrent map and refreshes its create and send settings from cluster
 * properties, at most once per 15 minutes for each. A producer that is found closed is dropped and
 * rebuilt. The health indicator is told when bootstrap servers are substituted and when producers
 * are removed.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.handler.AsyncMonitor;
import com.syratec.agentconsole.health.FDSKafkaHealthIndicator;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class MessagePublisherManager<T> {

    /**
     * Selects the suffix in buildClusterPropertiesGroup: AVRO_INTERACTION and AVRO_AGENT_STATE get
     * their own suffix, and PROTO_INTERACTION falls to the protobuf suffix.
     */
    public enum PublisherType {
        PROTO_INTERACTION,
        AVRO_INTERACTION,
        AVRO_AGENT_STATE
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublisherManager.class);

    /**
     * Passed as the role to findProviderClusterByRoleAndDomain, which resolves the cluster id for
     * each domain.
     */
    private static final long DS_MESSAGING_CLUSTER_ID = 70;
    /**
     * 15 minutes, or 900,000 ms. It throttles both the create-settings refresh and the
     * send-settings refresh.
     */
    private static final long CONFIG_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private static final String CLUSTER_PROPERTIES_GROUP_PREFIX = "SCC_ACD";

    /**
     * Key in the top-level settings whose value names the properties group for create settings;
     * when the key is absent, the default prefix plus the type suffix is used.
     */
    private static final String CREATE_GROUP_REFERENCE = "create_grp";
    private static final String DEFAULT_CREATE_GROUP_PREFIX = "message_publisher.create." + CLUSTER_PROPERTIES_GROUP_PREFIX;
    private static final String SEND_GROUP_REFERENCE = "send_grp";
    private static final String DEFAULT_SEND_GROUP_PREFIX = "message_publisher.send." + CLUSTER_PROPERTIES_GROUP_PREFIX;
    private static final String TOPIC_NAME_PROPERTY = "topic.name";
    private static final String PARTITION_KEY_PROPERTY = "partition.key";
    private static final String ORG_ID_PROPERTY = "orgId";
    /**
     * The literal text, braces included, that updateBootstrapServers replaces in property values
     * with the resolved host:port list.
     */
    private static final String BOOTSTRAP_SERVERS_PROPERTY = "{bootstrap.servers}";

    private static final String PROTOBUF_SUFFIX = "_PROTOBUF";
    private static final String AVRO_INTERACTION_SUFFIX = "_AVRO_INTERACTION";
    private static final String AVRO_AGENT_STATE_SUFFIX = "_AVRO_AGENT_STATE";

    private static final String ENV_BUFFER_SIZE = "app.services.dataservices.messagePublisher.bufferSize";
    private static final String ENV_THREADS_COUNT_PER_TYPE = "app.services.dataservices.messagePublisher.threadsCountPerType";

    /**
     * Counts total attempts, not retries: with 3, a send on a closed producer is tried at most
     * three times.
     */
    private static final int CLOSED_PUBLISHER_RETRY_COUNT = 3;
    private static final int DEFAULT_BUFFER_SIZE = 10_000;
    private static final int DEFAULT_THREADS_COUNT_PER_TYPE = 20;

    /**
     * Tasks running on different executors read, remove and insert entries at the same time, so
     * the map must be concurrent.
     */
    private final Map<Long /* domainId */, SccKafkaProducer<String /* partition key */, T /* any event/message type */>> domainProducers;
    /**
     * Resolved during field initialisation, before the constructor body runs.
     */
    private FDSKafkaHealthIndicator fdsKafkaHealthIndicator = SccAppContextUtil.getService(FDSKafkaHealthIndicator.class);
    private PublisherType publisherType;
    private int publisherThreadsCount;
    /**
     * Holds publisherThreadsCount entries; send indexes it by the hashed domain id.
     */
    private Executor[] executors;


    public MessagePublisherManager(PublisherType type) {
        this.publisherType = type;
        domainProducers = new ConcurrentHashMap<>();
        Environment env = SccAppContextUtil.getApplicationContext().getBean(Environment.class);
        // A non-numeric property value makes parseInt throw here. The threads count must be at
        // least 1, because send takes the hash modulo it.
        int publisherBufferSize = Integer.parseInt(env.getProperty(ENV_BUFFER_SIZE, String.valueOf(DEFAULT_BUFFER_SIZE)));
        publisherThreadsCount = Integer.parseInt(env.getProperty(ENV_THREADS_COUNT_PER_TYPE, String.valueOf(DEFAULT_THREADS_COUNT_PER_TYPE)));
        // With default settings this gives names such as
        // "MessagePublisherManager-AVRO_INTERACTION-0" through "-19".
        String executorName = String.format("%s-%s-", getClass().getSimpleName(), type.toString());
        executors = new Executor[publisherThreadsCount];
        for (int i = 0; i < publisherThreadsCount; i++) {
            executors[i] = SccAppContextUtil.getService(AsyncMonitor.class).createLimitedCachedExecutorService(executorName + i, 1, 1, publisherBufferSize, false);
        }
    }

    public void send(Long domainId, Long dataCenterId, String partitionKey, T event) {

        // Masking the sign bit keeps the hash non-negative, so the index stays in [0, count).
        // Example: domainId 5 gives "5".hashCode() = 53, and 53 % 20 = 13. A null domainId hashes
        // the string "null" and still yields a valid index.
        int executorNumber = ((String.valueOf(domainId).hashCode() & 0x7fffffff) % publisherThreadsCount);

        LOGGER.debug("Sending event for partitionKey[{}] in domain[{}] using thread #[{}]", partitionKey, domainId, executorNumber);

        // The call returns as soon as the task is handed off. Failures inside sendLocal are only
        // logged and never reach the caller.
        executors[executorNumber].execute(() -> {
            sendLocal(domainId, dataCenterId, partitionKey, event);
        });
    }

    /**
     * The loop repeats only when a send throws and the producer is closed. Trace: attempts 1 and 2
     * retry; attempt 3 fails with 3 < 3 false, so an error is logged. Each pass calls
     * getMessagePublisher again, which replaces the closed producer.
     */
    private void sendLocal(Long domainId, Long dataCenterId, String partitionKey, T event) {
        boolean shouldRetry;
        int attemptsCount = 0;
        do {
            shouldRetry = false;
            attemptsCount++;
            // get existing or create new message publisher
            SccKafkaProducer<String, T> producer = getMessagePublisher(domainId, dataCenterId);
            if (producer == null) {
                LOGGER.error("Could not initiate message publisher! The message is not sent.");
                return;
            }
            // Runs before the partition key is set, so the per-event key is applied after any
            // refreshed send settings.
            updateSendGroupSettingsFromDB(producer, domainId, dataCenterId);
            producer.updateSendProperty(PARTITION_KEY_PROPERTY, partitionKey);
            try {
                producer.send(event);
            } catch (Exception e) {
                // Only failures on a closed producer are retried. Any other exception ends the
                // loop after one error log.
                if (producer.isClosed()) {
                    shouldRetry = (attemptsCount < CLOSED_PUBLISHER_RETRY_COUNT);
                }
                if (shouldRetry) {
                    LOGGER.debug("Failed to send event '{}', for partition_key '{}', producer has been closed concurrently, retrying...", event, partitionKey, e);
                } else {
                    LOGGER.error("SEVERE: could not send event '{}', for partition_key '{}'", event, partitionKey, e);
                }
            }
        } while (shouldRetry);
    }

    /**
     * Closes each cached producer. If one throws, the exception is logged and the remaining
     * producers are still closed.
     */
    public void close() {
        for (SccKafkaProducer<String, T> kp : domainProducers.values()) {
            try {
                kp.close();
            } catch (Exception e) {
                LOGGER.error("Failed to close message publisher", e);
            }
        }
    }

    /**
     * A timestamp of 0 means no refresh has happened yet, so the first call always loads. Example:
     * last refresh at t; a call at t+10 min returns early, and a call at t+15 min reloads.
     */
    private void updateSendGroupSettingsFromDB(SccKafkaProducer<String, T> producer, Long domainId, Long dataCenterId) {
        long ts = System.currentTimeMillis();
        long tsLastUpdate = producer.getLastUpdateSendPropsTimestamp();
        if ((tsLastUpdate != 0) && (ts - tsLastUpdate < CONFIG_UPDATE_INTERVAL_MILLIS)) {
            // ignore recent change
            return;
        }
        // The timestamp is stamped before validation, so an invalid load is not attempted again
        // until another interval passes.
        producer.setLastUpdateSendPropsTimestamp(ts);
        String defaultSendGroup = buildClusterPropertiesGroup(DEFAULT_SEND_GROUP_PREFIX);

        // The group named by send_grp, or by default e.g.
        // "message_publisher.send.SCC_ACD_PROTOBUF" for PROTO_INTERACTION.
        String sendGroup = producer.getTopLevelSettings().getProperty(SEND_GROUP_REFERENCE, defaultSendGroup);

        Properties sendProps = new Properties();
        sendProps.putAll(getClusterProperties(domainId, sendGroup, dataCenterId));
        // Put after the loaded properties, so it overrides any orgId value that was loaded.
        sendProps.put(ORG_ID_PROPERTY, String.valueOf(domainId));
        if (!isValidSendGroupSettings(sendProps)) {
            LOGGER.error("Invalid message publisher send settings read from DB, ignoring.");
            return;
        }
        producer.setSendProperties(sendProps);
        LOGGER.debug("Updated message publisher send settings {} from DB: {}", domainId, sendProps);
    }

    private SccKafkaProducer<String, T> getMessagePublisher(Long domainId, Long dataCenterId) {
        SccKafkaProducer<String, T> producer = domainProducers.get(domainId);
        // re-create producer if it has been closed concurrently
        if (producer != null && producer.isClosed()) {
            // The two-argument remove succeeds only while the key still maps to this closed
            // instance. A replacement already stored by another thread is kept.
            domainProducers.remove(domainId, producer);
            fdsKafkaHealthIndicator.removeKafkaFromMonitor(domainId, publisherType);

            producer = null; // to re-create below
        }
        if (producer == null) {
            // If another thread has already inserted a producer, that one is returned. If creation
            // returns null, no entry is stored, so the next send tries again.
            producer = domainProducers.computeIfAbsent(domainId, k -> createKafkaProducer(domainId, dataCenterId));
            if (producer == null) {
                return null;
            }
        }
        return getUpdatedProducer(producer, domainId, dataCenterId);
    }

    /**
     * With a stored timestamp of 0, ts minus 0 exceeds the interval, so a reload happens. The
     * timestamp is set before validation. If the loaded create or top-level settings differ from
     * the producer's, the producer is replaced.
     */
    private SccKafkaProducer<String, T> getUpdatedProducer(SccKafkaProducer<String, T> producer, Long domainId, Long dataCenterId) {
        long ts = System.currentTimeMillis();
        if (ts - producer.getLastUpdateTimestamp() < CONFIG_UPDATE_INTERVAL_MILLIS) {
            // ignore recent change
            return producer;
        }
        Properties newTopLevelSettings = getTopLevelProperties(domainId, dataCenterId);
        Properties newClusterSettings = getClusterSettings(domainId, newTopLevelSettings, dataCenterId);
        producer.setLastUpdateTimestamp(ts);
        if (!isValidSettings(newClusterSettings)) {
            LOGGER.error("Invalid cluster settings read from DB, using old configuration.");
            return producer;
        }
        boolean changed = !newClusterSettings.equals(producer.getCreateSettings());
        changed |= !newTopLevelSettings.equals(producer.getTopLevelSettings());
        if (changed) {
            // remove returns false when another thread has already swapped the producer out. In
            // that case this thread skips the close, and computeIfAbsent below returns whatever
            // producer is now mapped.
            if (domainProducers.remove(domainId, producer)) {
                fdsKafkaHealthIndicator.removeKafkaFromMonitor(domainId, publisherType);
                try {
                    producer.close();
                } catch (Exception e) {
                    LOGGER.error("SEVERE: failed to close message publisher", e);
                }
            }
        }
        if (changed) {
            producer = domainProducers.computeIfAbsent(domainId, k -> createKafkaProducer(domainId, newTopLevelSettings, newClusterSettings));
        }
        return producer;
    }

    /**
     * Domain keys override base keys because the domain group is loaded second. Example: domain
     * 42, PROTO_INTERACTION: base "SCC_ACD_PROTOBUF", then "org.42.SCC_ACD_PROTOBUF".
     */
    private Properties getTopLevelProperties(Long domainId, Long dataCenterId) {
        String clusterPropertiesGroup = buildClusterPropertiesGroup(CLUSTER_PROPERTIES_GROUP_PREFIX);
        Properties settings = new Properties();
        settings.putAll(getClusterProperties(domainId, clusterPropertiesGroup, dataCenterId)); // base settings
        settings.putAll(getClusterProperties(domainId, getDomainGroupName(domainId, clusterPropertiesGroup), dataCenterId)); // domain specific settings
        return settings;
    }

    private Properties getClusterSettings(Long domainId, Properties newTopLevelSettings, Long dataCenterId) {
        String defaultCreateGroupName = buildClusterPropertiesGroup(DEFAULT_CREATE_GROUP_PREFIX);

        // Reads the create_grp key, defaulting e.g. to
        // "message_publisher.create.SCC_ACD_AVRO_AGENT_STATE" for AVRO_AGENT_STATE.
        String createSettingsGroup = newTopLevelSettings.getProperty(CREATE_GROUP_REFERENCE, defaultCreateGroupName);
        Properties clusterSettings = new Properties();
        clusterSettings.putAll(getClusterProperties(domainId, createSettingsGroup, dataCenterId));
        return clusterSettings;
    }


    /**
     * Runs inside computeIfAbsent. Returning null leaves the map without an entry for the domain.
     */
    private SccKafkaProducer<String, T> createKafkaProducer(Long domainId, Long dataCenterId) {
        Properties topLevelSettings = getTopLevelProperties(domainId, dataCenterId);
        Properties clusterSettings = getClusterSettings(domainId, topLevelSettings, dataCenterId);

        if (!isValidSettings(clusterSettings)) {
            LOGGER.error("Invalid cluster settings read from DB, ignoring.");
            return null;
        }
        return createKafkaProducer(domainId, topLevelSettings, clusterSettings);
    }

    private SccKafkaProducer<String, T> createKafkaProducer(Long domainId, Properties topLevelSettings, Properties clusterSettings) {
        SccKafkaProducer<String, T> kafkaProducer = new MessagePublisherKafkaProducer<>(
                topLevelSettings,
                clusterSettings
        );
        LOGGER.info("Message publisher {} is created with settings={}", domainId, clusterSettings);
        return kafkaProducer;
    }

    /**
     * Resolves the cluster from the domain, looks up bootstrap servers for that cluster and data
     * center, then substitutes them into the loaded group.
     */
    private Properties getClusterProperties(Long domainId, String clusterGroup, Long dataCenterId) {
        long clusterId = getClusterIdByDomainId(domainId);
        String bootstrapServers = Five9DataManager.getInstance().getBootstrapServers(clusterId, dataCenterId);

        Properties properties = Five9DataManager.getInstance().loadClusterProperties(clusterId, dataCenterId, clusterGroup);
        updateBootstrapServers(domainId, properties, bootstrapServers);
        return properties;
    }

    /**
     * Each value containing the placeholder is rewritten in place through the entry set and
     * registered for health monitoring. If the servers string is invalid, placeholders stay
     * unchanged and only an error is logged.
     */
    private void updateBootstrapServers(Long domainId, Properties properties, String bootstrapServers) {
        if (isValidBootstrapServersString(bootstrapServers)) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    if (value.toString().contains(BOOTSTRAP_SERVERS_PROPERTY)) {
                        String newValue = value.toString().replace(BOOTSTRAP_SERVERS_PROPERTY, bootstrapServers);
                        entry.setValue(newValue);

                        fdsKafkaHealthIndicator.addKafkaForMonitor(domainId, newValue, publisherType);
                    }
                }
            }
        } else {
            LOGGER.error("bootstrap servers setting is not valid: {}", bootstrapServers);
        }
    }

    /**
     * Expects comma-separated host:port pairs. "a:9092,b:9093" passes. "a", "a:" and "a:9092:x"
     * fail on the part count, and "a:x" fails parsing. Any integer port is accepted, negatives
     * included. A trailing comma passes, because split drops trailing empty strings.
     */
    private static boolean isValidBootstrapServersString(String newBootstrapServers) {
        if (newBootstrapServers == null) {
            LOGGER.error("bootstrap servers is null");
            return false;
        }

        if (newBootstrapServers.isEmpty()) {
            LOGGER.error("bootstrap servers is empty");
            return false;
        }
        String[] hosts = newBootstrapServers.split(",");
        for (String host : hosts) {
            String[] parts = host.split(":");
            if (parts.length != 2) {
                LOGGER.error("host is not valid: {}", host);
                return false;
            } else {
                try {
                    Integer.valueOf(parts[1]);
                } catch (NumberFormatException ex) {
                    LOGGER.error("SEVERE:  port is not a valid number", ex);
                    return false;
                }
            }
        }


        return true;
    }

    private long getClusterIdByDomainId(Long domainId) {
        return Five9DataManager.getInstance().findProviderClusterByRoleAndDomain(domainId, DS_MESSAGING_CLUSTER_ID);
    }

    /**
     * Only topic.name is required, and only a null value is rejected, so an empty topic name
     * passes.
     */
    private static boolean isValidSendGroupSettings(Properties properties) {
        if (properties == null) {
            LOGGER.error("Message publisher settings is null");
            return false;
        }
        if (properties.get(TOPIC_NAME_PROPERTY) == null) {
            LOGGER.error("Invalid message publisher settings, required parameter '{}' is missing", TOPIC_NAME_PROPERTY);
            return false;
        }
        return true;
    }

    /**
     * Requires non-null, non-empty settings; the content is not checked.
     */
    private static boolean isValidSettings(Properties clusterSettings) {
        if (clusterSettings == null) {
            LOGGER.error("Cluster settings is null");
            return false;
        }
        if (clusterSettings.isEmpty()) {
            LOGGER.error("Cluster settings is empty");
            return false;
        }
        return true;
    }

    /**
     * Example: domainId 42 and group "SCC_ACD_AVRO_INTERACTION" give
     * "org.42.SCC_ACD_AVRO_INTERACTION".
     */
    private String getDomainGroupName(Long domainId, String groupName) {
        return String.format("org.%d.%s", domainId, groupName);
    }

    /**
     * Appends the suffix for this manager's type to the prefix. Example: "SCC_ACD" for
     * AVRO_INTERACTION becomes "SCC_ACD_AVRO_INTERACTION".
     */
    private String buildClusterPropertiesGroup(String clusterPropertiesGroupPrefix) {
        String clusterPropertiesGroup = clusterPropertiesGroupPrefix;
        if (publisherType == PublisherType.AVRO_INTERACTION) {
            clusterPropertiesGroup += AVRO_INTERACTION_SUFFIX;
        } else if (publisherType == PublisherType.AVRO_AGENT_STATE) {
            clusterPropertiesGroup += AVRO_AGENT_STATE_SUFFIX;
        } else {
            clusterPropertiesGroup += PROTOBUF_SUFFIX;
        }
        return clusterPropertiesGroup;
    }
}
