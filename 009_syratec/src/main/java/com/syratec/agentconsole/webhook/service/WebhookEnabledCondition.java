package com.syratec.agentconsole.webhook.service;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Holds when the setting app.services.agentconsole.webhook_enabled is true; webhooks are off when
 * it is missing.
 */
public class WebhookEnabledCondition implements Condition {

  private static final String WEBHOOK_ENABLED_KEY = "app.services.agentconsole.webhook_enabled";

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return context.getEnvironment().getProperty(WEBHOOK_ENABLED_KEY, Boolean.class, false);
  }
}
