/*
 * Agent-initiated transfer to another agent, adding outcome reporting and an optional social item
 * id to AbstractTransferToAgentAction. With an ActionStatusReporter, success and errors go to it.
 * Without one, they go to the acting agent as MSG_AGENT_TRX_TO_AGENT messages, and the error
 * message includes the target user id.
 */
package com.syratec.agentconsole.handler;

import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentTransferToAgentAction extends AbstractTransferToAgentAction {
    private static final Logger LOGGER = LoggerFactory.getLogger( AgentTransferToAgentAction.class );

    public AgentTransferToAgentAction(Long tenantId, Long userId, String fromEmail, ActionStatusReporter actionStatusReporter) {
        super( LOGGER, tenantId, userId, fromEmail, actionStatusReporter );
    }

    /**
     * Without a reporter, the actor receives a status-1 payload built here; with one, only
     * onSuccess is called and no message is sent.
     */
    @Override
    protected void sendSuccessMessage() {
        // Send this information only to the user who performed the action.
        if ( actionStatusReporter == null ) {
            String interactionId = getInteractionId();
            JSONObject messageToAgentMadeTrx = new JSONObject();
            JSONObject payLoadToAgentMadeTrx = new JSONObject();
            payLoadToAgentMadeTrx.put( "status", 1);
            payLoadToAgentMadeTrx.put( "messageId", MessageType.MSG_AGENT_TRX_TO_AGENT.getMsgId());
            // The target id is sent as a string, and as "-1" when no target user is set.
            payLoadToAgentMadeTrx.put( "agentId", (getToUserId() != null ? String.valueOf(getToUserId()) : "-1"));
            payLoadToAgentMadeTrx.put( "interactionId", interactionId );

            messageToAgentMadeTrx.put( "context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_TRX_TO_AGENT.getMsgId(),  toVccUserId( actorId ), actorEmail, false, 1, getInteractionId()) );
            messageToAgentMadeTrx.put( "payLoad", payLoadToAgentMadeTrx );

            AgentEventsHandler.sendMessageToAgent( tenantId, actorId, messageToAgentMadeTrx.toString() );
        } else {
            actionStatusReporter.onSuccess();
        }
    }


    @Override
    protected void sendErrorMessage(final int errorCode) {
        if ( actionStatusReporter == null ) {
            String interactionId = getInteractionId();
            AgentEventsHandler.sendTransferError( tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_TRX_TO_AGENT.getMsgId(), actorId, actorEmail, false, errorCode, interactionId, getToUserId() );
        } else {
            actionStatusReporter.onError( errorCode );
        }
    }

    /**
     * socialItemId is optional: optString yields null when it is absent, and any exception from
     * setting it is logged, so initialization still completes once the base fields are set.
     */
    @Override
    protected void doInitialize(JSONObject action) {
        super.doInitialize(action);
        try {
            setSocialItemId( action.optString( "socialItemId", null ));
        } catch (Exception ex) {
            LOGGER.error("Exception initializing: {}", ex.getMessage(), ex);
        }
    }
}
