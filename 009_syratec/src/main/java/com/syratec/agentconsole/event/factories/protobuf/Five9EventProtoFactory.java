/*
 * Wraps any generated protobuf message in a Five9Event envelope. The message is packed into an Any
 * body. The header holds the host name, the data center id, an org id converted from the tenant
 * id, a fresh event id from Five9EventUtils, a timestamp and the SCC_ACD subsystem. The
 * four-argument build stamps the current time and delegates to the five-argument build, which lets
 * callers supply their own timestamp.
 */
package com.syratec.agentconsole.event.factories.protobuf;

import com.syratec.agentconsole.event.Five9EventUtils;
import com.syratec.agentconsole.model.DataServicesEventException;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.event.envelope.F9Subsystem;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.envelope.Five9EventHeader;
import com.google.protobuf.Any;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Five9EventProtoFactory {
  private static final Logger LOGGER = LoggerFactory.getLogger(Five9EventProtoFactory.class);

  private Five9EventProtoFactory() {
  }

  public static Five9Event build(final Long tenantId,
                                 final GeneratedMessageV3 event,
                                 final String hostname,
                                 final long datacenterId)
      throws IOException, DataServicesEventException {
    // System.currentTimeMillis counts milliseconds since the epoch, so on this path the header
    // timestamp is in milliseconds.
    return build(tenantId, event, hostname, datacenterId, System.currentTimeMillis());
  }

  public static Five9Event build(final Long tenantId,
                                 final GeneratedMessageV3 event,
                                 final String hostname,
                                 final long datacenterId,
                                 final long unixTimestamp)
      throws IOException, DataServicesEventException {
    // The JSON rendering runs only when trace logging is on, since printing walks the whole
    // message and can throw IOException.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Five9EventProtoFactory::message - {}", JsonFormat.printer().print(event));
    }
    return Five9Event.newBuilder()
        .setHeader(buildHeader(tenantId, hostname, datacenterId, unixTimestamp))
        .setBody(Any.pack(event))
        .build();
  }

  /**
   * Returns the builder unbuilt; setHeader accepts a builder and builds it when it is set.
   * Declares DataServicesEventException, which both build methods pass on to their callers.
   */
  private static Five9EventHeader.Builder buildHeader(final Long tenantId,
                                                      final String hostname,
                                                      final long datacenterId,
                                                      final long unixTimestamp)
      throws DataServicesEventException {
    return Five9EventHeader.newBuilder()
        .setHostName(hostname)
        .setDataCenterId(datacenterId)
        .setOrgId(IDConvertor.getInstance().getVCCTenantId(tenantId))
        .setEventId(Five9EventUtils.createGUID())
        .setUnixTimestamp(unixTimestamp)
        .setSubsystem(F9Subsystem.SCC_ACD);
  }
}
