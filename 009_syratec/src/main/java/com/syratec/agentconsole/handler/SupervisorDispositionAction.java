/*
 * Disposition of one interaction by a supervisor, run alone or as a child of the bulk disposition.
 * On success the owning agent is told, and then either the supervisor gets a direct event or,
 * inside a bulk run, the status reporter is told. On failure only the supervisor or reporter is
 * informed.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisorDispositionAction extends AbstractDispositionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisorDispositionAction.class);

    public SupervisorDispositionAction(Long tenantId, Long actorId, String actorEmail, ActionStatusReporter actionStatusReporter) {
        super(LOGGER, tenantId, actorId, actorEmail, actionStatusReporter);
    }

    @Override
    protected Long getVccSupervisorId() {
        return toVccUserId(actorId);
    }

    @Override
    protected void sendSuccessMessage() {
        String interactionId = getInteractionId();
        Long vccSupervisorId = getVccSupervisorId();
        Long ownerId = getOwnerId();
        // Status 1 marks success; the message names the owner and the supervisor who acted.
        ClientMessage agentMessage = ToClientConverter.supervisorSetDispositionNotifyOwner(1, interactionId, ownerId, vccSupervisorId);
        // The recipient is the owner id converted with toSccUserId, as in the transfer actions.
        AgentEventsHandler.sendInteractionEventToAgent(MessageType.MSG_SUPERVISOR_SET_DISPOSITION_NOTIFY_OWNER.getMsgId(),
                tenantId, toSccUserId(ownerId), interactionId, agentMessage);

        // With no reporter this is a standalone request, so the supervisor is answered directly;
        // in a bulk run the parent sends one combined event later.
        if (actionStatusReporter == null) {
            ClientMessage supervisorMessage = ToClientConverter.supervisorSetDisposition(1, interactionId, ownerId);
            HandleSupervisorMessages.sendSuccessEvent(MessageType.MSG_SUPERVISOR_SET_DISPOSITION.getMsgId(), tenantId, actorId, interactionId, supervisorMessage);
        } else {
            actionStatusReporter.onSuccess();
        }
    }

    @Override
    protected void sendErrorMessage(int errorCode) {
        String interactionId = getInteractionId();
        Long ownerId = getOwnerId();
        // The owner is not notified on failure; only the supervisor or the reporter learns of the
        // error.
        if (actionStatusReporter == null) {
            ClientMessage message = ToClientConverter.supervisorSetDisposition(errorCode, interactionId, ownerId);
            HandleSupervisorMessages.sendErrorEvent(MessageType.MSG_SUPERVISOR_SET_DISPOSITION.getMsgId(), tenantId,
                    actorId, interactionId, errorCode, message);
        } else {
            actionStatusReporter.onError(errorCode);
        }
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        // The owner comes from "agentId", or -1 if absent.
        setOwnerId(JSONUtil.getLong(body, "agentId", -1L));
    }
}
