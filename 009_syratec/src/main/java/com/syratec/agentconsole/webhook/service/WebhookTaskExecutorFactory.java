/*
 * Builds the WebhookTaskExecutor as a Spring factory bean when the webhook condition holds, taking
 * retry settings from the "agentconsole" app settings with defaults, and shuts the executor down
 * when the bean is destroyed.
 */
package com.syratec.agentconsole.webhook.service;

import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Conditional(WebhookEnabledCondition.class)
@Component
public class WebhookTaskExecutorFactory extends AbstractFactoryBean<WebhookTaskExecutor> {

  /**
   * Counts total attempts per action: with 3, an action runs, is retried twice, then is dropped.
   */
  private static final int DEFAULT_RETRY_COUNT = 3;

  /**
   * Milliseconds, since the executor schedules retries in that unit, so 15000 means a 15 second
   * wait.
   */
  private static final int DEFAULT_RETRY_INTERVAL = 15000;

  @Autowired
  private SccAppConfigService configurationService;

  @Override
  public Class<?> getObjectType() {
    return WebhookTaskExecutor.class;
  }

  @Autowired
  public void setConfigurationService(SccAppConfigService configurationService) {
    this.configurationService = configurationService;
  }

  @Override
  protected WebhookTaskExecutor createInstance() throws Exception {
    SccAppConfig configuration = this.configurationService.getAppSvcSetting("agentconsole");
    int retryCount = configuration.getInt("webhook_retry_count", DEFAULT_RETRY_COUNT);
    int retryInterval = configuration.getInt("webhook_retry_interval", DEFAULT_RETRY_INTERVAL);
    return new WebhookTaskExecutor(retryCount, retryInterval);
  }

  @Override
  protected void destroyInstance(WebhookTaskExecutor instance) throws Exception {
    super.destroyInstance(instance);
    // Waits at most 500 ms for running actions, so queued or delayed retries may never run.
    instance.shutdown();
  }
}
