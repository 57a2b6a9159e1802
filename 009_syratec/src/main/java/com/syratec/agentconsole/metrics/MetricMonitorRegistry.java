package com.syratec.agentconsole.metrics;

import com.syratec.agentconsole.model.Agent;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * All state is static, so the helpers work without a bean reference. meterRegistryInstance must be
 * set by the customizer first; until then registrations fail and are logged by their catch blocks.
 */
@Component
public class MetricMonitorRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(MetricMonitorRegistry.class);
  private static final String CAMPAIGN = "campaign";
  private static final String DOMAIN = "domain";
  private static final String QUEUE = "queue";
  private static final String BUILDER_QUEUE = "queue.";
  private static boolean registerMetrics = false;
  private static MeterRegistry meterRegistryInstance;
  private static Timer queueTimer;
  private static DistributionSummary rmqTransmissionTime;

  @Autowired
  static SccAppConfigService appCfgSvc;

  /**
   * Counters are cached per key, so repeated increments reuse one meter. closeMetrics and
   * stopCampaignMetrics both empty these maps.
   */
  private static ConcurrentMap<MetricMonitorRegistry.CampaignKey, Counter> campaignTotalADPReplyFailureCounter =
      new ConcurrentHashMap<>();
  private static ConcurrentMap<Long, Counter> domainAutoAbandonCounter =
      new ConcurrentHashMap<>();

  /**
   * Default accept prefixes when acceptableMetrics is not configured.
   */
  private static final List<String> availableMetrics = Arrays.asList(QUEUE, DOMAIN, CAMPAIGN);

  //Prevent construction
  private MetricMonitorRegistry() {
  }

  /**
   * Get settings from DB to determine which metrics should be enabled and then add accept filters for each
   * configured metric prefix. When metrics are disabled, a deny filter is added for all metrics.
   *
   * @param meterRegistry - MeterRegistry to modify
   * @param appCfgSvc - Service to get settings from db
   * @return - injectable object
   */
  @Bean
  private static MeterRegistryCustomizer< MeterRegistry > meterRegistryCustomizer(MeterRegistry meterRegistry, SccAppConfigService appCfgSvc) {
    return (registry) -> {
      try {
        // Captured before reading settings, so the static helpers get this registry even if the
        // config lookup throws.
        meterRegistryInstance = meterRegistry;
        SccAppConfig appConfig = appCfgSvc.getAppSvcSetting("agentconsole");
        // With no agentconsole settings, registerMetrics keeps its current value, which starts
        // false, so the deny branch runs.
        if (appConfig != null) {
          registerMetrics = appConfig.getBoolean("enableMetrics", true);
        }
        if (registerMetrics) {
          List<String> acceptableMetrics = appConfig.getStringList("acceptableMetrics", availableMetrics);
          MeterRegistry.Config config = registry.config();
          // Adds one prefix filter per configured name. For example, "queue" matches
          // "queue.five9timer.active".
          for (String metric : acceptableMetrics) {
            config.meterFilter(acceptString(metric));
          }
        } else {
          registry.config().meterFilter(MeterFilter.deny());
        }
      } catch (Exception e) {
        LOGGER.error("Error while configuring meter registry", e);
      }
    };
  }

  /**
   * Prevent metric values from being updated and clear all current values.
   */
  public static void closeMetrics() {
    // The registry is closed before its meters are removed. The caches are then cleared so later
    // increments build new counters instead of reusing removed ones.
    meterRegistryInstance.close();
    List<Meter> meters = meterRegistryInstance.getMeters();
    for (Meter m: meters) {
      meterRegistryInstance.remove(m);
    }
    campaignTotalADPReplyFailureCounter.clear();
    domainAutoAbandonCounter.clear();
    stopDBMetrics();
  }

  /**
   * This will remove all DB metrics
   */
  public static void stopDBMetrics() {

    SccAppContextUtil.getService(DBMetricMonitorRegistry.class).removeMetrics();
  }

  /**
   * This will stop any new metrics from being added and will remove campaign
   * metric entries from map and registry
   */
  public static void stopCampaignMetrics() {

    // Unlike closeMetrics, this removes only the cached counters; gauges, timers and the
    // distribution summary stay registered.
    meterRegistryInstance.close();
    removeMetrics(campaignTotalADPReplyFailureCounter);
    removeMetrics(domainAutoAbandonCounter);
    stopDBMetrics();
  }

  /**
   * Remove meters from meter registry and clear map
   *
   * @param map - map whose values are the meters to remove
   */
  public static void removeMetrics(ConcurrentMap<?, ?> map) {

    Collection<?> meters = map.values();
    for (Object m: meters) {
      // Every map value is cast to Meter.
      meterRegistryInstance.remove((Meter) m);
    }
    // Cleared after removal, so the next computeIfAbsent registers a fresh counter.
    map.clear();
  }

  /**
   * Register a gauge of available agent counts per domain
   *
   * @param domainId in which agents are active
   * @param agents : available and ready agents
   */
  public static void updateACAgentsAvailable(Long domainId, Map<Long,Agent> agents) {
    if (null == agents) {
      return;
    }
    try {
      // The size is read from the map at each scrape. A later call for the same domain gets back
      // the gauge already registered, which keeps reading the map from the first call.
      Gauge.builder("domain.agentconsole.availableagents", agents::size)
        .description("Total number of available agents per domain")
        .tag("domain", Long.toString(domainId))
        .register(getMeterRegistry());
    } catch (Exception e) {
      LOGGER.error("Error while updating available agents", e);
    }
  }

  @PostConstruct
  public static void initACReceiveRMQDelayTime() {
    try {
      // scale(0.001) multiplies each recorded value, so 250 ms is stored as 0.25. The percentiles
      // and the average gauge below use that scaled unit.
      rmqTransmissionTime = DistributionSummary.builder("host.agentconsole.rmqtransmissiontime")
              .description("Distribution of RMQ transmission time (ms) - (including back pressure)")
              .publishPercentiles(0.5d, 0.95d)
              .scale(0.001d)
              .register(getMeterRegistry());
      Gauge.builder("host.agentconsole.rmqtransmissiontime.average", rmqTransmissionTime::mean)
              .description("Average RMQ transmission time - (including back pressure)")
              .register(getMeterRegistry());
    } catch (Exception e) {
      LOGGER.error("Error while initializing RMQ transmission time distribution summary", e);
    }
  }

  /**
   * Updates distribution summary for the difference between receiving and processing timestamps on inbound
   * RMQ messages. Increases as the listener thread blocks.
   *
   * @param delayTime is the time measured in ms.
   */
  public static void updateACReceiveRMQDelayTime(double delayTime) {
    // rmqTransmissionTime stays null if initACReceiveRMQDelayTime failed or has not run, and this
    // call then throws.
    rmqTransmissionTime.record(delayTime);
  }

  /**
   * Record number of emails waiting to be sent for an agent which can retry later
   *
   * @param emailRetryQueue
   */
  public static void initEmailRetryQueueMetrics(Queue<?> emailRetryQueue, String name) {
    try {
      // Micrometer holds the queue weakly, so the gauge reports NaN once nothing else references
      // it.
      Gauge.builder("queue.agentconsole.emailretryqueue.size", emailRetryQueue, Queue::size)
          .tag(QUEUE, name)
          .description("Current number of emails sent by agent waiting to be retried")
          .register(getMeterRegistry());
    } catch (Exception e) {
      LOGGER.error("Error while initializing email retry queue metrics", e);
    }
  }

  /**
   * Returns the timer from the most recent initThreadExecMetrics call, since each call replaces
   * it.
   */
  public static Timer getTimer() {
    return queueTimer;
  }

  /**
   * Record metrics of given ThreadPoolExecutor
   *
   * @param taskService executor
   */
  public static void initTaskServiceMetrics(ThreadPoolExecutor taskService) {
    initThreadExecMetrics(taskService, "taskservicethread", "TASK_SVC");
  }

  /**
   * Record metrics of given ThreadPoolExecutor
   *
   * @param taskServiceIntr executor
   */
  public static void initTaskServiceIntrxMetrics(ThreadPoolExecutor taskServiceIntr, String name) {
    initThreadExecMetrics(taskServiceIntr, "taskserviceintrxthread", name);
  }

  /**
   * Record metrics of provided ThreadPoolExecutor
   *
   * @param five9TimerThreadPool executor
   */
  public static void initFive9TimerMetrics(ThreadPoolExecutor five9TimerThreadPool) {
    initThreadExecMetrics(five9TimerThreadPool, "five9timer", "FIVE9_TIMER");
  }

  /**
   * Record metrics for a ThreadPoolExecutor
   *
   * @param shutdownEventListenerThreadPool executor
   */
  public static void initShutdownEventMetrics(ThreadPoolExecutor shutdownEventListenerThreadPool) {
    initThreadExecMetrics(shutdownEventListenerThreadPool, "shutdowneventlistener", "SHUTDOWN_EVENT");
  }

  /**
   * Record metrics for a ThreadPoolExecutor
   *
   * @param five9TaskExecutor executor
   */
  public static void initFive9TaskExecMetrics(ThreadPoolExecutor five9TaskExecutor) {
    initThreadExecMetrics(five9TaskExecutor, "five9taskexecutor", "FIVE9_TASK");
  }

  /**
   * Record metrics for a threadgroup
   *
   * @param rightNowSvcThreads threadgroup
   */
  public static void initRightNowOpMetrics(ThreadGroup rightNowSvcThreads) {
    initThreadGroupMetrics(rightNowSvcThreads, "rightnowoperationthread", "RIGHT_NOW_OP");
  }

  /**
   * Record metrics for a threadgroup
   *
   * @param domainUserManagerThreads threadgroup
   */
  public static void initAuthorManagerMetrics(ThreadGroup domainUserManagerThreads, String name) {
    initThreadGroupMetrics(domainUserManagerThreads, "authormanagerthread", name);
  }

  /**
   * Record metrics for a ThreadPoolExecutor
   *
   * @param executor executor
   */
  public static void initWebhookTaskExecMetrics(ThreadPoolExecutor executor) {
    initThreadExecMetrics(executor, "webhooktaskexecutor", "WEBHOOK_TASK");
  }

  /**
   * Record metrics for a threadgroup
   *
   * @param threadGroup threadgroup
   * @param metric - metric in use
   * @param name - name of metric
   */
  public static void initThreadGroupMetrics(ThreadGroup threadGroup, String metric, String name) {
    try {
      // Produces a name such as "queue.rightnowoperationthread.active", tagged queue=RIGHT_NOW_OP.
      Gauge.builder("queue.".concat(metric).concat(".active"), threadGroup, ThreadGroup::activeCount)
          .tag(QUEUE, name)
          .description("The current number of active ".concat(metric).concat(" threads in threadgroup"))
          .register(getMeterRegistry());
    } catch (Exception e) {
      LOGGER.error("Error while initializing metrics for thread {}", name, e);
    }
  }

  /**
   * Record metrics for a ThreadPoolExecutor
   *
   * @param executor executor
   * @param metric - metric in use
   * @param name - name of metric
   */
  public static void initThreadExecMetrics(ThreadPoolExecutor executor, String metric, String name) {
    try {
      // Each executor gets gauges named "queue.<metric>.<stat>". For example,
      // initFive9TimerMetrics produces "queue.five9timer.poolsize" tagged queue=FIVE9_TIMER.
      Gauge.builder("queue.".concat(metric).concat(".active"), executor, ThreadPoolExecutor::getActiveCount)
          .tag(QUEUE, name)
          .description("The current number of active threads in threadpool")
          .register(getMeterRegistry());

      Gauge.builder("queue.".concat(metric).concat(".poolsize"), executor, ThreadPoolExecutor::getPoolSize)
          .tag(QUEUE, name)
          .description("The current number of threads in threadpool")
          .register(getMeterRegistry());

      Gauge.builder("queue.".concat(metric).concat(".maxpoolsize"), executor, ThreadPoolExecutor::getMaximumPoolSize)
          .tag(QUEUE, name)
          .description("The max number of threads in threadpool")
          .register(getMeterRegistry());

      Gauge.builder("queue.".concat(metric).concat(".largestpoolsize"), executor, ThreadPoolExecutor::getLargestPoolSize)
          .tag(QUEUE, name)
          .description("The peak number of threads in the threadpool pool")
          .register(getMeterRegistry());

      Gauge.builder("queue.".concat(metric).concat(".queuecount"), executor, executorRef -> executorRef.getQueue().size())
          .tag(QUEUE, name)
          .description("The current number of threads waiting to be executed")
          .register(getMeterRegistry());

      // The timer is not bound to the executor; callers record into it through getTimer.
      queueTimer = Timer.builder("queue.timer.".concat(metric).concat(".execution"))
          .description("Time taken to execute task - includes failures")
          .publishPercentiles(0.5,0.95)
          .register(getMeterRegistry());
    } catch (Exception e) {
      LOGGER.error("Error while initializing metrics for thread executor {}", name, e);
    }
  }

  /**
   * Increase the total number of failures to reply.
   *
   * @param cId - key object for campaign
   */
  public static void incCampaignADPReplyFailure(CampaignKey cId) {

    incCampaignCounterMetric(campaignTotalADPReplyFailureCounter, cId, "campaign.agentconsole.agentreplyfailure", "Total number of agent failures to reply to an email per campaign");
  }

  /**
   * This method is used to increase auto abandon count per domain
   *
   * @param domainId
   * @param abandoned
   */
  public static void incAutoAbandonCount(Long domainId, double abandoned) {
    try {
      // One counter per domain, created on the first call. abandoned is added as given, so passing
      // 3 adds 3.
      domainAutoAbandonCounter.computeIfAbsent(domainId, k -> Counter.builder("domain.agentconsole.autoabandoncount")
          .description("Total number of interactions auto-abandoned per domain.")
          .tag(DOMAIN, Long.toString(domainId))
          .register(getMeterRegistry()))
          .increment(abandoned);
    } catch (Exception e) {
      LOGGER.error("Error while incrementing metric: campaign.agentconsole.autoAbandonCount", e);
    }
  }

  /**
   * Increase campaign counter metric
   *
   * @param counter
   * @param cId
   * @param buildStr
   * @param descr
   */
  public static void incCampaignCounterMetric(ConcurrentMap<CampaignKey, Counter> counter, CampaignKey cId, String buildStr, String descr) {
    try {
      // mediaType is not a tag. Keys that differ only in media type therefore build the same name
      // and tags, and the registry returns one shared counter for both.
      counter.computeIfAbsent(cId, k -> Counter.builder(buildStr)
        .description(descr)
        .tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
        .tag(DOMAIN, Long.toString(cId.getDomainId()))
        .register(getMeterRegistry()))
        .increment();
    } catch (Exception e) {
      LOGGER.error("Error while incrementing metric: {}", buildStr, e);
    }
  }

  /**
   * Utility to build filter predicate for meter registry
   * @param prefix - name of specific metric
   * @return - Meter filter predicate
   */
  public static MeterFilter acceptString(String prefix) {
    // Matches on the name prefix only. For example, "campaign" accepts
    // "campaign.agentconsole.agentreplyfailure".
    return MeterFilter.accept(id -> id.getName().startsWith(prefix));
  }

  /**
   * @return - meter registry instance
   */
  public static MeterRegistry getMeterRegistry() {
    return meterRegistryInstance;
  }

  /**
   * Class to represent key value of stored counters in campaign hash maps
   */
  public static class CampaignKey {

    /**
     * All three fields take part in equals and hashCode, so each combination is its own map entry.
     */
    private long campaignId;
    private long domainId;
    private int mediaType;

    public CampaignKey(long cId, long dId, int mType) {
      campaignId = cId;
      mediaType = mType;
      domainId = dId;
    }

    public long getCampaignId() {
      return campaignId;
    }
    public int getMediaType() {
      return mediaType;
    }
    public long getDomainId() {
      return domainId;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Each long is folded into an int by XORing its high and low halves, then combined with the
      // 31 multiplier.
      result = prime * result + (int) (campaignId ^ (campaignId >>> 32));
      result = prime * result + (int) (domainId ^ (domainId >>> 32));
      result = prime * result + mediaType;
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
      // Exact class comparison, so a subclass instance never equals a CampaignKey.
      if (getClass() != obj.getClass()) {
        return false;
      }
      CampaignKey other = (CampaignKey) obj;
      if (campaignId != other.campaignId) {
        return false;
      }
      if (domainId != other.domainId) {
        return false;
      }
      if (mediaType != other.mediaType) {
        return false;
      }
      return true;
    }

  }
}
