/*
 * Disposition that runs without a user, fixing the disposition to the system-purged type for one
 * interaction given at construction. It has no actor, email or status reporter. A success produces
 * no message, and a failure sends an agent error event under the set-disposition message type.
 */
package com.syratec.agentconsole.handler;

import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTaskDispositionAction extends AbstractDispositionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleTaskDispositionAction.class);

    public ScheduleTaskDispositionAction(Long tenantId, String interactionId, int closed,
                                         boolean isUnifiedDisposition) {
        // The actor id is -1 and the email and status reporter are null; sendErrorMessage passes
        // this same actor and email on.
        super(LOGGER, tenantId, -1L, null, null, true);
        setInteractionId(interactionId);
        // The disposition id always comes from DISPOSITION_SYSTEM_PURGED, whatever the caller
        // wants.
        setDispositionId(DispositionType.DISPOSITION_SYSTEM_PURGED.getId());
        setUnifiedDisposition(isUnifiedDisposition);
        setClosed(closed);
    }

    @Override
    protected void sendSuccessMessage() {
    }

    @Override
    protected void sendErrorMessage(int errorCode) {
        String interactionId = getInteractionId();
        AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS,
                MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId(), actorId, actorEmail, false, errorCode,
                interactionId);
    }
}
