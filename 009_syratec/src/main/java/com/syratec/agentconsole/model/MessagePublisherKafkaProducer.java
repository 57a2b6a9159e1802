/*
 * Adapts a publisher from the messaging factory to the producer interface. The constructor builds
 * the publisher from the create settings, and send forwards each event together with the current
 * send-settings map. The timestamps and closed flag are only stored and reported for callers.
 * setSendProperties must run before updateSendProperty, because sendSettings starts null.
 */
package com.syratec.agentconsole.model;

import com.syratec.messaging.publisher.IMessagePublisher;
import com.syratec.messaging.publisher.MessagePublisherFactory;
import com.syratec.messaging.publisher.PublisherConfig;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Properties;

public class MessagePublisherKafkaProducer<T> implements SccKafkaProducer<String, T> {

  private final IMessagePublisher messagePublisher;
  /**
   * Starts at construction time, so a new producer reads as fresh.
   */
  private volatile long lastUpdateTimestamp = System.currentTimeMillis();
  private long lastUpdateSendPropsTimestamp;
  private Properties topLevelSettings;
  private Properties createSettings;
  private HashMap<String, String> sendSettings;
  private volatile boolean closed;

  /**
   * Package-private, so instances come from code in the same package.
   */
  MessagePublisherKafkaProducer(Properties topLevelSettings, Properties createSettings) {
    this.topLevelSettings = topLevelSettings;
    this.createSettings = createSettings;
    messagePublisher = MessagePublisherFactory.getPublisher(new PublisherConfig(createSettings));
  }

  @Override
  public void send(T event) {
    messagePublisher.publish(sendSettings, event);
  }

  @Override
  public void updateSendProperty(String key, String value) {
    sendSettings.put(key, value);
  }

  @Override
  public void setSendProperties(Properties sendProperties) {
    // Builds a new map from the properties, which discards any earlier updateSendProperty changes.
    sendSettings = new HashMap<>(Maps.fromProperties(sendProperties));
  }

  @Override
  public void close() {
    closed = true;
    if (messagePublisher != null) {
      messagePublisher.close();
    }
  }

  @Override
  public Properties getTopLevelSettings() {
    return topLevelSettings;
  }

  @Override
  public Properties getCreateSettings() {
    return createSettings;
  }

  @Override
  public long getLastUpdateTimestamp() {
    // A closed producer reports 0, which makes it look older than any open one.
    return closed ? 0 : lastUpdateTimestamp;
  }

  @Override
  public void setLastUpdateTimestamp(long ts) {
    lastUpdateTimestamp = ts;
  }

  @Override
  public long getLastUpdateSendPropsTimestamp() {
    return lastUpdateSendPropsTimestamp;
  }

  @Override
  public void setLastUpdateSendPropsTimestamp(long ts) {
    lastUpdateSendPropsTimestamp = ts;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }
}
