// Stand-in for the Kafka settings bean of the in-house Kafka library: the brokers and topics of one producer route.
package com.syratec.kafka;

public class KafkaConfig {

    private String bootstrapServers;
    private String topics;

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    /** Comma separated host:port list. */
    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }
}
