/*
 * Routes each JSON message to exactly one handler, with the listener's tenant held in the logging
 * context. Handlers are asked in a fixed order (interaction service, RightNow service, ACD,
 * async), and the first whose canHandleEvent accepts the message handles it. Async messages are
 * run through ACServiceHelper.execute instead of the async handler. Anything unclaimed goes to the
 * agent events handler.
 */
package com.syratec.agentconsole.listener;

import com.syratec.agentconsole.handler.ACDEventsHandler;
import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.agentconsole.handler.AsyncEventsHandler;
import com.syratec.agentconsole.handler.InteractionServiceEventsHandler;
import com.syratec.agentconsole.handler.RightNowServiceEventsHandler;
import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.rmq.ConsumerListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAgentConsumerListener extends ConsumerListener<JSONObject> {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebAgentConsumerListener.class);
  private final InteractionServiceEventsHandler intxSvcEventsHandler = InteractionServiceEventsHandler.getInstance();
  private final RightNowServiceEventsHandler rnSvcEventsHandler = RightNowServiceEventsHandler.getInstance();
  private final ACDEventsHandler acdEventsHandler = ACDEventsHandler.getInstance();
  private final AsyncEventsHandler asyncEventsHandler = AsyncEventsHandler.getInstance();
  private final AgentEventsHandler agentEventsHandler = AgentEventsHandler.getInstance();

  private Long tenantId;

  public WebAgentConsumerListener(Long tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  public void processMessage(JSONObject textEvent) {
    LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
    try {
      // Order matters: a message that two handlers would accept only reaches the earlier one.
      if (intxSvcEventsHandler.canHandleEvent(textEvent)) {
        intxSvcEventsHandler.handleEvent(textEvent);
      } else if (rnSvcEventsHandler.canHandleEvent(textEvent)) {
        rnSvcEventsHandler.handleEvent(textEvent);
      } else if (acdEventsHandler.canHandleEvent(textEvent)) {
        acdEventsHandler.handleEvent(textEvent);
      } else if (asyncEventsHandler.canHandleEvent(textEvent)) {
        // The async handler only classifies here; execution goes through the same path
        // AsyncConsumerListener uses.
        ACServiceHelper.execute(textEvent);
      } else {
        // Reached with no acceptance check, so every message the four checks reject lands here.
        agentEventsHandler.handleEvent(textEvent);
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to process message", ex);
    } finally {
      LoggingContext.clearAllContext();
    }
  }

}
