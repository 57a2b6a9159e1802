/*
 * Builds the seda endpoint name and route id strings shared by the routes manager, route builder
 * and dispatcher.
 */
package com.syratec.agentconsole.handler.search;

public class SearchUtils {
	
	private SearchUtils() {
		
	}

	public static String getSedaComponentNameFromHost(final String routeId) {
		return "seda:Kafka_Out_" + routeId;
	}
	
	public static String getKafkaRouteId(final int hash) {
		return String.format("kafka_TO_%s", hash);
	}

}
