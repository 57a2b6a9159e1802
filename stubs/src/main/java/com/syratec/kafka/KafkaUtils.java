// Stand-in for the Camel helpers of the in-house Kafka library: builds camel-kafka endpoint URIs.
package com.syratec.kafka;

public final class KafkaUtils {

    private KafkaUtils() {
    }

    /** The camel-kafka producer endpoint for the config, e.g. {@code kafka:search?brokers=h1:9092,h2:9092}. */
    public static String getProducerEP(KafkaConfig config) {
        return "kafka:" + config.getTopics() + "?brokers=" + config.getBootstrapServers();
    }
}
