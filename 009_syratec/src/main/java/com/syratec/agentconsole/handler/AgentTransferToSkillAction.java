/*
 * Agent-initiated transfer to a skill group, with outcomes sent to an ActionStatusReporter when
 * one is present and otherwise to the acting agent.
 */
package com.syratec.agentconsole.handler;

import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentTransferToSkillAction extends AbstractTransferToSkillAction {
    private static final Logger LOGGER = LoggerFactory.getLogger( AgentTransferToSkillAction.class );

    public AgentTransferToSkillAction(Long tenantId, Long userId, String fromEmail, ActionStatusReporter actionStatusReporter) {
        super( LOGGER, tenantId, userId, fromEmail, actionStatusReporter );
    }

    @Override
    protected void sendErrorMessage( final int errorCode ) {
        if ( actionStatusReporter == null ) {
            // Send this information only to the user who performed the action.
            String interactionId = getInteractionId();
            // The target user is null because the destination is a group, not an agent.
            AgentEventsHandler.sendTransferError( tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(), actorId, actorEmail, false, errorCode, interactionId, null );
        } else {
            actionStatusReporter.onError( errorCode );
        }
    }

    /**
     * Without a reporter nothing more is sent here, because doExecute has already sent the actor a
     * work-by-abandon success.
     */
    @Override
    protected void sendSuccessMessage() {
        if ( actionStatusReporter != null) {
            actionStatusReporter.onSuccess();
        }
    }
}
