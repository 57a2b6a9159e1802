/*
 * Consumes disposition events from the ring buffer as a Disruptor WorkHandler. For each event it
 * tags the logging context with message type, interaction id and tenant id, then runs a
 * ScheduleTaskDispositionAction for that interaction with the event's unified flag. Failures
 * inside the action are logged rather than rethrown, so one bad event does not stop the worker.
 */
package com.syratec.agentconsole.disruptor;

import com.syratec.agentconsole.handler.ScheduleTaskDispositionAction;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.text.common.MessageType;
import com.lmax.disruptor.WorkHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispositionInteractionEventWorker implements WorkHandler<DispositionInteractionEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DispositionInteractionEventWorker.class);


    public DispositionInteractionEventWorker() {
    }

    @Override
    public void onEvent(final DispositionInteractionEvent dispositionInteractionEvent) {
        // These context calls sit outside the try, so the event must carry a non-null interaction,
        // or the exception leaves onEvent uncaught.
        LoggingContext.setLogContext(LoggingContext.Field.MSG_ID,
                MessageType.AC_INTERNAL_DISP_OPEN_INTX_TASK);
        LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, dispositionInteractionEvent.getInteraction().getId());
        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, dispositionInteractionEvent.getInteraction().getTenantId());


        LOGGER.debug("Starting disposition interaction event");
        try {
            Interaction interaction = dispositionInteractionEvent.getInteraction();
            // A tenant id that Long.valueOf cannot parse fails here, inside the try, and is only
            // logged.
            Long tenantId = Long.valueOf(interaction.getTenantId());


            new ScheduleTaskDispositionAction(tenantId, dispositionInteractionEvent.getInteraction().getId(), 1,
                    dispositionInteractionEvent.isUnifiedDisposition()).execute(null);
        } catch (Exception e) {
            LOGGER.error("Error Processing interaction event", e);
        }
        LOGGER.debug("Completed disposition interaction event");

    }

}
