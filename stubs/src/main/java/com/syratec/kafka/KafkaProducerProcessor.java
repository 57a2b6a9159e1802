// Stand-in for the Camel processor of the in-house Kafka library: turns the exchange body into JSON text for camel-kafka.
package com.syratec.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class KafkaProducerProcessor implements Processor {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<?> bodyType;

    public KafkaProducerProcessor(Class<?> bodyType) {
        this.bodyType = bodyType;
    }

    /** The body must be a {@code bodyType}; headers (e.g. the record key {@code kafka.KEY}) stay as they are. */
    @Override
    public void process(Exchange exchange) throws Exception {
        Object body = exchange.getIn().getMandatoryBody(bodyType);
        exchange.getIn().setBody(MAPPER.writeValueAsString(body));
    }
}
