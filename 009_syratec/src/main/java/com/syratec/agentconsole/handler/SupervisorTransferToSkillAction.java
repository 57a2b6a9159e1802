/*
 * A supervisor transfers one interaction from its owning agent to a skill group, either alone or
 * as a child of the bulk transfer. On success the owner is notified and a Kafka transfer event is
 * sent. Then either the supervisor gets a direct event or the status reporter is called. On
 * failure the supervisor or reporter is informed and the Kafka event is still sent.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisorTransferToSkillAction extends AbstractTransferToSkillAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisorTransferToSkillAction.class);

    public SupervisorTransferToSkillAction(Long tenantId, Long userId, String fromEmail, ActionStatusReporter actionStatusReporter) {
        super(LOGGER, tenantId, userId, fromEmail, actionStatusReporter);
    }

    @Override
    protected void sendErrorMessage(int errorCode) {
        Long ownerId = getOwnerId();
        String interactionId = getInteractionId();
        Long toGroupId = getToGroupId();

        // A null reporter marks a standalone request, which is answered directly; under a bulk
        // parent only onError is called.
        if (actionStatusReporter == null) {
            ClientMessage message = ToClientConverter.supervisorTransferToGroup(errorCode, interactionId, ownerId, toGroupId);
            HandleSupervisorMessages.sendErrorEvent(MessageType.MSG_SUPERVISOR_TRX_TO_GROUP.getMsgId(), tenantId,
                    actorId, getInteractionId(), errorCode, message);
        } else {
            actionStatusReporter.onError(errorCode);
        }
        // The Kafka event is sent even when the transfer failed, after the error has been
        // reported.
        KafkaEventGenerator.getInstance().sendInteractionSupervisorTransferred2SkillEvent(tenantId,
                interaction, ownerId, toGroupId);
    }

    @Override
    protected void sendSuccessMessage() {
        Long ownerId = getOwnerId();
        String interactionId = getInteractionId();
        Long toGroupId = getToGroupId();

        // Status 1 marks success, and the owner message names the target group and the acting
        // supervisor.
        ClientMessage agentMessage = ToClientConverter.supervisorTransferToGroupNotifyOwner(1, interactionId,
                ownerId, toGroupId, getVccSupervisorId());
        AgentEventsHandler.sendInteractionEventToAgent(MessageType.MSG_SUPERVISOR_TRX_TO_GROUP_NOTIFY_OWNER.getMsgId(),
                tenantId, toSccUserId(ownerId), getInteractionId(), agentMessage);
        // This is sent after the owner notification and before the supervisor or reporter is told,
        // using the raw owner id rather than the toSccUserId form.
        KafkaEventGenerator.getInstance().sendInteractionSupervisorTransferred2SkillEvent(tenantId,
                interaction, ownerId, toGroupId);
        if (actionStatusReporter == null) {
            ClientMessage supervisorMessage = ToClientConverter.supervisorTransferToGroup(1, interactionId, ownerId, toGroupId);
            HandleSupervisorMessages.sendSuccessEvent(MessageType.MSG_SUPERVISOR_TRX_TO_GROUP.getMsgId(), tenantId, actorId, getInteractionId(), supervisorMessage);
        } else {
            actionStatusReporter.onSuccess();
        }
    }

    @Override
    protected Long getVccSupervisorId() {
        // The acting user is converted with toVccUserId for the owner notification.
        return toVccUserId(actorId);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        // The owner comes from "fromUserId", or -1 if that key is absent.
        setOwnerId(JSONUtil.getLong(body, "fromUserId", -1L));
    }
}
