/*
 * Resolves and caches the Kafka bootstrap server list for a pair of Kafka cluster id and data
 * center id. getBootstrapServers encodes the pair into a string key. On a cache miss, the nested
 * loader parses the two ids back out of that key and asks the data manager singleton for the
 * servers. Entries expire ten minutes after being written and at most 100 are held, so a changed
 * server list is picked up within that window.
 */
package com.syratec.agentconsole.handler.search;

import com.syratec.agentconsole.model.Five9DataManager;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BootstrapServersProvider {
  private static final Logger LOG = LoggerFactory.getLogger(BootstrapServersProvider.class);

  private static final int CACHE_TIMEOUT_MIN = 10;
  private static final int CACHE_SIZE = 100;

  private static final String KAFKA_CLUSTER_ID_KEY_TEMPLATE_T = "T_";
  private static final String DATACENTER_ID_KEY_TEMPLATE_A = "A_";
  private static final String BOOTSTRAP_SERVERS_ID_FROM_TEMPLATE = KAFKA_CLUSTER_ID_KEY_TEMPLATE_T + "(\\d+):" + DATACENTER_ID_KEY_TEMPLATE_A + "(.+)";
  /**
   * Matches keys built by keyGenerator: for "T_7:A_3", group 1 is "7" and group 2 is "3". Only
   * digits are accepted after T_, so a negative cluster id produces a key that does not match.
   */
  private static final Pattern BOOTSTRAP_SERVERS_ID_PATTERN = Pattern.compile(BOOTSTRAP_SERVERS_ID_FROM_TEMPLATE);

  final LoadingCache<String, String> cache = CacheBuilder.newBuilder()
          .maximumSize(CACHE_SIZE)
          .expireAfterWrite(CACHE_TIMEOUT_MIN, TimeUnit.MINUTES)
          .build(new BootstrapServersCacheLoader());

  /**
   * Checked exceptions thrown by the loader, including a key the pattern cannot parse, reach the
   * caller wrapped in ExecutionException by the cache.
   */
  public String getBootstrapServers(long kafkaClusterId, long dataCenterId) throws ExecutionException {
    return cache.get(keyGenerator(kafkaClusterId, dataCenterId));
  }

  private String keyGenerator(long kafkaClusterId, long dataCenterId) {
    return new StringBuilder()
            .append(KAFKA_CLUSTER_ID_KEY_TEMPLATE_T)
            .append(kafkaClusterId)
            .append(":")
            .append(DATACENTER_ID_KEY_TEMPLATE_A)
            .append(dataCenterId)
            .toString();
  }

  private final class BootstrapServersCacheLoader extends CacheLoader<String, String> {
    @Override
    public String load(String key) throws Exception
    {
      Matcher idMatcher = BOOTSTRAP_SERVERS_ID_PATTERN.matcher(key);
      if (idMatcher.find()) {
        long kafkaClusterId = Long.parseLong(idMatcher.group(1));
        long dataCenterId = Long.parseLong(idMatcher.group(2));
        String bootstrapServers = Five9DataManager.getInstance().getBootstrapServers(kafkaClusterId, dataCenterId);
        // A blank list is logged but still returned; isKafkaValid then finds no well-formed
        // host:port entry in it and rejects the tenant.
        if(StringUtils.isBlank(bootstrapServers)) {
          LOG.error("Kafka cluster members are not configured");
        } else {
          cache.put(keyGenerator(kafkaClusterId, dataCenterId), bootstrapServers);
          LOG.debug("Cached Kafka cluster members [{}]", bootstrapServers);
        }
        return bootstrapServers;
      } else {
        throw new Exception("Could not find bootstrap key:" + key);
      }
    }
  }
}
