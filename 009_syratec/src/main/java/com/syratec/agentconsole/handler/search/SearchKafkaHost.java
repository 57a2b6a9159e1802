package com.syratec.agentconsole.handler.search;

import com.syratec.agentconsole.event.model.FDSKafkaHost;

/**
 * A search Kafka broker address; the same host:port value as FDSKafkaHost.
 */
public class SearchKafkaHost extends FDSKafkaHost {
}
