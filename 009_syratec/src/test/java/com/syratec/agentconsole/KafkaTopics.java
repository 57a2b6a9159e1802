package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.fail;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/** Reads back what the program sent to the topics of the local Kafka broker of stubs/hosts. */
final class KafkaTopics {

    /** The event stream of the protobuf publisher (VCC main cluster_properties of stubs/db/vcc_main.sql). */
    static final String EVENTS = "scc-acd-events";

    private KafkaTopics() {
    }

    /** The first record of the topic, read from its beginning, that matches, waiting for it. */
    static ConsumerRecord<String, byte[]> await(String topic, String what, Predicate<ConsumerRecord<String, byte[]>> match)
            throws InterruptedException {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:9092");
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
            long end = System.currentTimeMillis() + JobTestSupport.TIMEOUT_MS;
            List<TopicPartition> partitions = List.of();
            while (System.currentTimeMillis() < end) {
                if (partitions.isEmpty()) {
                    // Empty until the broker has created the topic on its first use.
                    partitions = consumer.partitionsFor(topic).stream()
                            .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
                    consumer.assign(partitions);
                    consumer.seekToBeginning(partitions);
                    if (partitions.isEmpty()) {
                        Thread.sleep(100);
                        continue;
                    }
                }
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(200))) {
                    if (match.test(record)) {
                        return record;
                    }
                }
            }
        }
        return fail("timed out waiting on Kafka topic " + topic + " for " + what);
    }
}
