/*
 * Disposition action for agents: failures are reported to the actor as MSG_AGENT_SET_DISPOSITION
 * errors, no success message is sent, and the disposition itself is left to
 * AbstractDispositionAction.
 */
package com.syratec.agentconsole.handler;

import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDispositionAction extends AbstractDispositionAction {
	private static final Logger LOGGER = LoggerFactory.getLogger( AgentDispositionAction.class );

    public AgentDispositionAction(Long tenantId, Long actorId, String actorEmail, ActionStatusReporter actionStatusReporter) {
        super( LOGGER, tenantId, actorId, actorEmail, actionStatusReporter );
    }

    
    /**
     * The error goes to the actor only and carries the interaction id and the given code.
     */
    @Override
    protected void sendErrorMessage( final int errorCode ) {
    	String interactionId = getInteractionId();
    	AgentEventsHandler.sendMsgError( tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId(), actorId, actorEmail, false, errorCode, interactionId);
    }

    @Override
    protected void sendSuccessMessage() {
    	// no messages from base class
    }
}
