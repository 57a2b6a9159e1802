package com.syratec.agentconsole.model;

import java.io.Closeable;
import java.util.Properties;

/**
 * The interface for a Kafka producer specific to SCC needs.
 */
public interface SccKafkaProducer<K, V> extends Closeable {

    /**
     * Send a message to Kafka.
     */
    void send(V data);

    /**
     * Sets the properties to be used in subsequent calls to {@link #send(Object)}.
     */
    void setSendProperties(Properties props);

    /**
     * Sets a single property to be used in subsequent calls to {@link #send(Object)}.
     */
    void updateSendProperty(String name, String value);

    /**
     * Gets the top-level settings used for this Kafka producer.
     */
    Properties getTopLevelSettings();

    /**
     * Gets the settings used when creating this Kafka producer.
     */
    Properties getCreateSettings();

    /**
     * Gets the timestamp of the last Kafka send.
     */
    long getLastUpdateTimestamp();

    /**
     * Sets the Kafka send timestamp to the given value.
     */
    void setLastUpdateTimestamp(long ts);

    /**
     * Gets the timestamp of the last Kafka send properties update.
     */
    long getLastUpdateSendPropsTimestamp();

    /**
     * Sets the Kafka send properties update timestamp to the given value.
     */
    void setLastUpdateSendPropsTimestamp(long ts);

    /**
     * Returns true if this producer has been closed.
     */
    boolean isClosed();

}
