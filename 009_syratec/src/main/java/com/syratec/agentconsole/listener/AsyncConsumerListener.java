/*
 * Passes each JSON message to ACServiceHelper.execute under the listener's tenant, logging a
 * masked copy at debug level first.
 */
package com.syratec.agentconsole.listener;

import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.agentconsole.util.PrivacyTools;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.rmq.ConsumerListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncConsumerListener extends ConsumerListener<JSONObject> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AsyncConsumerListener.class);
  private Long tenantId;

  public AsyncConsumerListener(Long tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  public void processMessage(JSONObject textEvent) {
    // Set before the try so the finally clears it even when execution fails; otherwise the tenant
    // tag would stay on the thread for later work.
    LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
    try {
      LOGGER.debug("Starting to process message: {}", PrivacyTools.maskSensitiveData(textEvent));
      ACServiceHelper.execute(textEvent);
    } catch (Exception ex) {
      // Failures are logged and not rethrown to ConsumerListener.
      LOGGER.error("Error while processing message", ex);
    } finally {
      LoggingContext.clearAllContext();
    }
  }
}
