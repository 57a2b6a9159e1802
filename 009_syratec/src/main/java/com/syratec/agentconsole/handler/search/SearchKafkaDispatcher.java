/*
 * Hands a search event to the in-memory seda endpoint that feeds a tenant's Kafka route. The
 * endpoint name comes from SearchKafkaRoutesManager, which knows it only after isKafkaValid has
 * registered a route for that tenant. When there is no route, the event is logged and dropped.
 */
package com.syratec.agentconsole.handler.search;

import com.syratec.foundation.serializer.SerializerUtil;
import com.syratec.search.api.SearchEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchKafkaDispatcher {
  private static final Logger LOG = LoggerFactory.getLogger(SearchKafkaDispatcher.class);

  @Autowired
  ProducerTemplate producerTemplate;

  @Autowired
  SearchKafkaRoutesManager searchKafkaRoutesManager;

  public void sendMessageToQueue(final long tenantId, final SearchEvent<?> searchEvent) {
    // The serialized form is used only for logging; the event object itself is what gets sent.
    String eventStr = SerializerUtil.serialize(searchEvent);
    LOG.debug("Sending to Search Kafka event for eventType[{}] message[{}] tenantId[{}]",
            searchEvent.getEventType(), eventStr, tenantId);

    final String producerName = searchKafkaRoutesManager.getProducerName(tenantId);

    if (!StringUtils.isBlank(producerName)) {
      send(producerName, searchEvent);
    } else {
      LOG.debug("Message[{}] event[{}] was not sent due to unknown Kafka cluster for tenantId[{}]", searchEvent.getEventType(), eventStr, tenantId);
    }
  }

  private void send(String endpoint, SearchEvent<?> searchEvent) {
    LOG.debug("Event out to search kafka [{}]", searchEvent);
    Map<String, Object> headers = new HashMap<>();
    // The kafka.KEY header sets the Kafka record key to the interaction id, so all events of one
    // interaction share a key.
    headers.put("kafka.KEY", searchEvent.getInteractionId());
    headers.put("eventType", searchEvent.getEventType());

    producerTemplate.sendBodyAndHeaders(endpoint, searchEvent, headers);
    LOG.debug("Kafka event scheduled for interaction[{}]", searchEvent.getInteractionId());
  }

}
