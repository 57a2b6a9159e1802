/*
 * Disposition for a parked email. After the base disposition runs, it lowers the agent's count for
 * the interaction's media type and recomputes the agent's status. It validates the interaction
 * state with the flag set to true, reports failures as MSG_AGENT_PARK_EMAIL_INTERACTION errors and
 * sends no success message.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentParkedEmailDispositionAction extends AbstractDispositionAction {
	private static final Logger LOGGER = LoggerFactory.getLogger( AgentParkedEmailDispositionAction.class );

    public AgentParkedEmailDispositionAction(Long tenantId, Long actorId, String actorEmail, ActionStatusReporter actionStatusReporter) {
        super( LOGGER, tenantId, actorId, actorEmail, actionStatusReporter );
    }

    @Override
    protected void sendErrorMessage( final int errorCode ) {
    	String interactionId = getInteractionId();
    	AgentEventsHandler.sendMsgError( tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_PARK_EMAIL_INTERACTION.getMsgId(), actorId, actorEmail, false, errorCode, interactionId);
    }

    @Override
    protected void doExecute() throws ActionException {
        // The base run comes first because it fills the agent and interaction fields read next; if
        // it throws, the count is left unchanged.
        super.doExecute();

        Agent agent = this.agent;
    	Interaction interaction = this.interaction;
    	
        // The count is removed by media type and initial-video flag, and only afterwards is the
        // agent's status recomputed.
        agent.removeCount(interaction.getMediatype(), interaction.getInitialVideo());
		LOGGER.debug( "Updating current status of the agent from[{}]", agent.getEmail() );
        Agents.getInstance().updateCurrentStatusOfAgent( agent );
    }
    
    @Override
    protected void checkInteractionState() throws ActionException {
        checkInteractionState(interaction, true);
    }

    
    @Override
    protected void sendSuccessMessage() {
    	// no messages from base class
    }
}
