/*
 * Stops any supervisor monitoring of an interaction once it is dispositioned or transferred to a
 * skill or an agent. Spring calls the listener for each published event of the three listed types.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.event.AbstractInteractionEvent;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.event.InteractionTransferredToAgentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.model.SupervisorMonitoringManager;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class StopMonitoringListener {

    /**
     * The classes attribute limits delivery to these three event types, and all of them share
     * AbstractInteractionEvent as their common parameter type.
     */
    @EventListener(classes = {InteractionDispositionedEvent.class, InteractionTransferredToSkillEvent.class, InteractionTransferredToAgentEvent.class})
    public void onApplicationEvent(AbstractInteractionEvent interactionEvent) {
        SupervisorMonitoringManager.stopMonitoring(interactionEvent.getTenantId(), interactionEvent.getInteractionId());
    }
}
