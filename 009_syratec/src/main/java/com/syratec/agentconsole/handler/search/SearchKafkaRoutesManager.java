/*
 * Validates a tenant's Kafka search setup and keeps one Camel route per distinct bootstrap server
 * list, shared by all tenants that resolve to that list. isKafkaValid looks up the tenant's data
 * center and Kafka cluster and gets the servers through BootstrapServersProvider. It then checks
 * for a well-formed host:port entry and calls lazyKafkaRouteCreator. kafkaRoutes maps tenant id to
 * route id and is read by getProducerName without locking. All changes to that map and to the
 * Camel context go through the synchronized creator.
 */
package com.syratec.agentconsole.handler.search;

import com.syratec.agentconsole.health.SearchKafkaHealthIndicator;
import com.syratec.agentconsole.model.TenantServers;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.kafka.KafkaConfig;
import com.syratec.kafka.KafkaProducerProcessor;
import com.syratec.kafka.KafkaUtils;
import com.syratec.search.api.SearchEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.Model;
import org.apache.camel.model.RouteDefinition;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SearchKafkaRoutesManager {
  private static final Logger LOG = LoggerFactory.getLogger(SearchKafkaRoutesManager.class);

  private static final String LOG_TO_KAFKA_EP = "log:TO_KAFKA?level=INFO&showBody=true";

  /**
   * Defaults to empty, in which case isKafkaValid rejects every tenant.
   */
  @Value("${app.services.search.kafka.producer_topics:}")
  String kafkaProducerTopic;

  @Value("${app.services.search.camel.seda.queueSize:10000}")
  int sedaQueueSize;

  @Autowired
  private CamelContext camelContext;

  @Autowired
  SearchKafkaHealthIndicator kafkaHealthIndicator;

  @Autowired
  BootstrapServersProvider bootstrapServersProvider;

  private final Map<Long,String> kafkaRoutes = new ConcurrentHashMap<>();

  public boolean isKafkaValid(final Long tenantId) throws Exception {
    if (kafkaProducerTopic == null || kafkaProducerTopic.isEmpty()) {
      LOG.error("Consumer topic is not defined");
      return false;
    }

    final TenantsService service = SccAppContextUtil.getService(TenantsService.class);
    TenantServers ts = service.getTenantConnections(tenantId);
    if (ts == null) {
      LOG.error("Could not get tenant server");
      return false;
    }

    final SccServiceDiscoveryManager sccSvcDiscoveryMgr =
      SccAppContextUtil.getService(SccServiceDiscoveryManager.class);
    // The tenant's cluster endpoint is fetched under the "TSM" name; its id is the cluster id used
    // in the bootstrap cache key.
    VirtualEndpoint kafkaCluster = sccSvcDiscoveryMgr.getClusterEndpointByTenantId(tenantId, "TSM");
    if (kafkaCluster == null) {
      LOG.error("Kafka cluster is not configured");
      return false;
    }

    String bootstrapServers = bootstrapServersProvider.getBootstrapServers(kafkaCluster.getId(), ts.getDataCenterId());

    // One well-formed entry is enough: "h1:9092,bad,h2:" passes because of h1:9092. "h1:90a" fails
    // on its non-numeric port, and a blank list splits into one empty entry that also fails.
    boolean anyServerValid = Stream.of(bootstrapServers.split(",")).filter(e -> {
      String[] parts = e.split(":");
      return parts.length == 2 && !StringUtils.isBlank(parts[0]) && !StringUtils.isBlank(parts[1]) && StringUtils.isNumeric(parts[1]);
    }).count() > 0;

    if (!anyServerValid) {
      LOG.error("Kafka cluster members hosts or ports are not configured: [{}]", bootstrapServers);
      return false;
    }

    // Route creation runs on every successful check, so a changed server list is applied the next
    // time this method runs for the tenant.
    lazyKafkaRouteCreator(tenantId, bootstrapServers);
    return true;
  }

  /**
   * Returns "seda:Kafka_Out_" plus the tenant's route id, or an empty string when no route is
   * registered yet.
   */
  public String getProducerName(final long tenantId) {
    String routeId = kafkaRoutes.get(tenantId);
    if (!StringUtils.isBlank(routeId)) {
      return SearchUtils.getSedaComponentNameFromHost(routeId);
    }
    return "";
  }

  /**
   * The route id comes from the hashCode of the whole server string. Tenants with an identical
   * string share one route, while the same hosts listed in another order get a separate route.
   */
  private synchronized void lazyKafkaRouteCreator(final long tenantId, final String bootstrapServers) throws Exception {
    final String newRouteId = SearchUtils.getKafkaRouteId(bootstrapServers.hashCode());
    if (kafkaRoutes.containsKey(tenantId)) {
      final String existingRouteId = kafkaRoutes.get(tenantId);
      if (newRouteId.equals(existingRouteId)) {
        LOG.debug("route [{}] already created for tenant[{}]", newRouteId, tenantId);
        return;
      } else {
        LOG.debug("ExistingRouteId [{}] has to be changed to [{}] for bootstrap servers [{}]", existingRouteId, newRouteId, bootstrapServers);
        // The tenant's own entry must be removed before the containsValue check, otherwise the old
        // route would always look in use.
        kafkaRoutes.remove(tenantId);
        // The old route is stopped and removed from Camel and from the health monitor only when no
        // other tenant still maps to it.
        if (!kafkaRoutes.containsValue(existingRouteId)) {
          LOG.debug("Stop route [{}]", existingRouteId);
          camelContext.getRouteController().stopRoute(existingRouteId);
          RouteDefinition rd = camelContext.getExtension(Model.class).getRouteDefinition(existingRouteId);
          if (rd != null) {
            camelContext.getExtension(Model.class).removeRouteDefinition(rd);
          }
          kafkaHealthIndicator.removeKafkaFromMonitor(existingRouteId);
        } else {
          LOG.debug("ExistingRouteId [{}] is not removed form camel [{}] for bootstrap servers [{}], because other domain uses it", existingRouteId, newRouteId, bootstrapServers);
        }
      }
    } else {
      LOG.debug("create route [{}] for bootstrap servers [{}]", newRouteId, bootstrapServers);
    }

    kafkaRoutes.put(tenantId, newRouteId);
    // Another tenant may already have created this route; adding it only when Camel lacks it
    // avoids registering the same route id twice.
    if (camelContext.getRoute(newRouteId) == null) {
      LOG.debug("Add route [{}] to camel", newRouteId);
      camelContext.addRoutes(new KafkaRouteBuilder(bootstrapServers, newRouteId));
      kafkaHealthIndicator.addKafkaForMonitor(newRouteId, bootstrapServers);
    }
    LOG.debug("kafkaRoutes size:[{}] ", kafkaRoutes.size());
  }

  /**
   * Defines one route: read from the seda queue named after the route id, log the body, run the
   * Kafka producer processor for SearchEvent, and send to the Kafka producer endpoint for the
   * configured topic and servers.
   */
  public class KafkaRouteBuilder extends RouteBuilder {
    private final String bootstrapServers;

    private String routeId;

    public KafkaRouteBuilder(final String bootstrapServers, final String routeId) {
      this.bootstrapServers = bootstrapServers;
      this.routeId = routeId;
    }

    @Override
    public void configure() throws Exception {
      KafkaConfig kafkaConfig = new KafkaConfig();
      kafkaConfig.setBootstrapServers(bootstrapServers);
      kafkaConfig.setTopics(kafkaProducerTopic);
      String producerEP = KafkaUtils.getProducerEP(kafkaConfig);

      String consumerName = SearchUtils.getSedaComponentNameFromHost(routeId);
      // For route id kafka_TO_42 the consumer is "seda:Kafka_Out_kafka_TO_42?size=10000", the same
      // name the dispatcher sends to, without the size option.
      String consumerQueueSize = "?size=" + sedaQueueSize;

      from(consumerName + consumerQueueSize).routeId(routeId)
              .to(LOG_TO_KAFKA_EP)
              .process(new KafkaProducerProcessor(SearchEvent.class))
              .to(producerEP);

      LOG.debug("Prepared route:[{}] with topic[{}] tp[{}]", routeId, kafkaProducerTopic, bootstrapServers);
    }

    /**
     * Value equality over the server list and route id, with hashCode kept consistent with equals.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((bootstrapServers == null) ? 0 : bootstrapServers.hashCode());
      result = prime * result + ((routeId == null) ? 0 : routeId.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      KafkaRouteBuilder other = (KafkaRouteBuilder) obj;
      if (bootstrapServers == null) {
        if (other.bootstrapServers != null) {
          return false;
        }
      } else if (!bootstrapServers.equals(other.bootstrapServers)) {
        return false;
      }
      if (routeId == null) {
        if (other.routeId != null) {
          return false;
        }
      } else if (!routeId.equals(other.routeId)) {
        return false;
      }
      return true;
    }
  }

}
