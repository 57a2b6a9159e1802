/*
 * Spring event listener that copies each agent assignment count change into VCC reporting data. It
 * returns early when the agentconsole setting updateAgentAssignmentChangesToVcc is false.
 * Otherwise it builds an AgentAssignmentVccData from the event's agent, timestamp, media type and
 * count and passes it, together with the Five9DataManager instance, to ACServiceHelper.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.event.AgentsAssignmentCountChangeEvent;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Five9DataManager;
import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.agentconsole.type.AgentAssignmentVccData;
import com.syratec.agentconsole.type.VccReportEventType;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class AgentAssignmentCountChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger( AgentAssignmentCountChangeListener.class );

    @EventListener
    public void updateVCCDatabaseWithInteractionsChanges(AgentsAssignmentCountChangeEvent event) {
        SccAppConfigService configService = SccAppContextUtil.getService(SccAppConfigService.class);
        // The setting is read on every event, with true as the fallback, so reporting happens
        // unless the setting is explicitly false.
        boolean isUpdate = configService.getAppSvcSetting( "agentconsole" ).getBoolean( "updateAgentAssignmentChangesToVcc", true );
        if ( !isUpdate ) {
        	LOGGER.debug( "Not updating VCC.  Agent change event: mediaType[{}], mediaCnt[{}], change[{}]", event.getMediaType(), event.getMediaCount(), event.getChange() );
        	return;
        }
        LOGGER.debug( "Updating VCC.  Agent change event: mediaType[{}], mediaCnt[{}], change[{}]", event.getMediaType(), event.getMediaCount(), event.getChange() );

        Agent agent = event.getAgent();
        
        //create new AgentAssignmentVccData object
        AgentAssignmentVccData data = new AgentAssignmentVccData();
        
        //sets AgentAssignmentVccData based on data received from event
        data.setAgent(agent);
        data.setTimestamp(event.getTimestamp());
        data.setTenantId(agent.getTenantId());
        data.setEventType(VccReportEventType.getEventType(event.getMediaType()));
        data.setFive9userId(agent.getFive9UserId());
        // The active count is the count carried by the event, while the fields below record a
        // change of one.
        data.setActiveInteractions(event.getMediaCount());

        // Exactly one of added or removed is set to 1; every change other than
        // INTERACTION_ASSIGNED counts as a removal.
        if (event.getChange() == AgentsAssignmentCountChangeEvent.Change.INTERACTION_ASSIGNED) {
            data.setAddedInteractions(1);
        } else {
            data.setRemovedInteractions(1);
        }

        ACServiceHelper.addAgentAssignmentChangesToVCCReports(Five9DataManager.getInstance(), data);
    }
}
