/*
 * Finishes interaction and agent event builders by attaching a common header and building them.
 * Each build overload derives an event name from the payload class, logs it at debug and asks
 * buildHeader for a header. The header holds a fixed application name, a fresh random event id,
 * that name, a timestamp, host info and the tenant's domain id. The overloads without a timestamp
 * use the current instant.
 */
package com.syratec.agentconsole.event.factories.avro;

import com.syratec.agentconsole.event.Five9EventUtils;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.avro.event.agent.AgentEvent;
import com.syratec.avro.event.common.EventHeader;
import com.syratec.avro.event.common.HostInfo;
import com.syratec.avro.event.interaction.unified.InteractionEvent;
import com.syratec.foundation.SccAppContextUtil;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AvroEvent factory.
 */
public final class Five9EventAvroFactory {

	private final static Logger LOGGER = LoggerFactory.getLogger(Five9EventAvroFactory.class);
	private static final String FIVE_9_EVENT_AVRO_FACTORY_MESSAGE = "Five9EventAvroFactory::message - {}";

	private Five9EventAvroFactory() {}

	public static InteractionEvent build(
			Long tenantId,
			InteractionEvent.Builder event,
			String hostname,
			long datacenterId) {

		// The name joins the outer class's simple name and the payload class's simple name,
		// separated by a dot.
		String eventName = InteractionEvent.class.getSimpleName() + "." + event.getEvent().getClass().getSimpleName();

		LOGGER.debug(FIVE_9_EVENT_AVRO_FACTORY_MESSAGE, eventName);

		return event.setHeader(buildHeader(tenantId, hostname, datacenterId, eventName)).build();
	}

	public static InteractionEvent build(
			Long tenantId,
			InteractionEvent.Builder event,
			String hostname,
			long datacenterId,
			Instant timestamp) {

		String eventName = InteractionEvent.class.getSimpleName() + "." + event.getEvent().getClass().getSimpleName();

		LOGGER.debug(FIVE_9_EVENT_AVRO_FACTORY_MESSAGE, eventName);

		return event.setHeader(buildHeader(tenantId, hostname, datacenterId, eventName, timestamp)).build();
	}

	public static AgentEvent build(
			Long tenantId,
			AgentEvent.Builder event,
			String hostname,
			long datacenterId) {

		// For a builder from buildOnMedia the name becomes AgentEvent.OnMedia.
		String eventName = AgentEvent.class.getSimpleName() + "." + event.getEvent().getClass().getSimpleName();

		LOGGER.debug(FIVE_9_EVENT_AVRO_FACTORY_MESSAGE, eventName);

		return event.setHeader(buildHeader(tenantId, hostname, datacenterId, eventName)).build();
	}

	private static EventHeader buildHeader(
			Long tenantId,
			String hostname,
			long datacenterId,
			String eventName) {
		// The time is taken when the header is built, not when the interaction happened; callers
		// that need a specific moment use the overload that takes an Instant.
		return buildHeader(tenantId, hostname, datacenterId, eventName, Instant.now());
	}

	private static EventHeader buildHeader(
			Long tenantId,
			String hostname,
			long datacenterId,
			String eventName,
			Instant timestamp) {
		// The tenant is looked up again for every header, and its domain id is turned into text
		// for the header.
		TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
		Tenant tenant = tenantsService.getTenant(tenantId);
		String domainId = String.valueOf(tenant.getFive9domainId());

		return EventHeader.newBuilder()
				.setApplicationName("SCC_ACD")
				.setEventId(Five9EventUtils.createGUID())
				.setEventName(eventName)
				.setEventTimestamp(timestamp)
				.setHostInfo(HostInfo.newBuilder()
						.setDataCenterId(datacenterId)
						.setHostName(hostname)
						.build())
				.setDomainId(domainId)
				.build();
	}
}
