// Stand-in for the message publisher library's factory: publishers that send protobuf or Avro messages through kafka-clients.
package com.syratec.messaging.publisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import com.google.protobuf.MessageLite;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessagePublisherFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublisherFactory.class);

    private MessagePublisherFactory() {
    }

    public static IMessagePublisher getPublisher(PublisherConfig config) {
        return new KafkaMessagePublisher(config);
    }

    /** One Kafka producer made from the create settings; keys are strings, values the message's bytes. */
    private static class KafkaMessagePublisher implements IMessagePublisher {

        private final KafkaProducer<String, byte[]> producer;

        KafkaMessagePublisher(PublisherConfig config) {
            producer = new KafkaProducer<>(config.getCreateSettings(), new StringSerializer(), new ByteArraySerializer());
        }

        @Override
        public void publish(Map<String, String> sendSettings, Object message) {
            String topic = sendSettings.get("topic.name");
            producer.send(new ProducerRecord<>(topic, sendSettings.get("partition.key"), toBytes(message)), (metadata, e) -> {
                if (e != null) {
                    LOGGER.error("Failed to send message to topic [{}]", topic, e);
                }
            });
        }

        @Override
        public void close() {
            producer.close();
        }

        private static byte[] toBytes(Object message) {
            if (message instanceof MessageLite) {
                return ((MessageLite) message).toByteArray();
            }
            if (message instanceof SpecificRecord) {
                return toAvroBinary((SpecificRecord) message);
            }
            throw new IllegalArgumentException("Neither a protobuf nor an Avro message: " + message.getClass().getName());
        }

        private static byte[] toAvroBinary(SpecificRecord record) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            try {
                new SpecificDatumWriter<SpecificRecord>(record.getSchema()).write(record, encoder);
                encoder.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }
    }
}
