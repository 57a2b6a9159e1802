/*
 * A supervisor transfers one interaction from its owning agent to another agent, either alone or
 * as a child of the bulk transfer. On success the losing agent is notified and a Kafka transfer
 * event is sent. Then the supervisor gets a direct event, or the status reporter is called when
 * the action runs inside a bulk request. On failure the supervisor or reporter is told, and the
 * same Kafka event is still sent.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisorTransferToAgentAction extends AbstractTransferToAgentAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisorTransferToAgentAction.class);

    public SupervisorTransferToAgentAction(Long tenantId, Long userId, String fromEmail, ActionStatusReporter actionStatusReporter) {
        super(LOGGER, tenantId, userId, fromEmail, actionStatusReporter);
    }

    @Override
    protected void sendSuccessMessage() {
        Long ownerId = getOwnerId();
        Long toUserId = getToUserId();
        //notifies agent who lost the call
        ClientMessage agentMessage = ToClientConverter.supervisorTransferToAgentNotifyOwner(1, getInteractionId(),
                ownerId, toUserId, getVccSupervisorId());
        AgentEventsHandler.sendInteractionEventToAgent(MessageType.MSG_SUPERVISOR_TRX_TO_AGENT_NOTIFY_OWNER.getMsgId(),
                tenantId, toSccUserId(ownerId), getInteractionId(), agentMessage);
        // The Kafka event uses the unconverted owner and target ids, while the agent notification
        // above uses toSccUserId(ownerId).
        KafkaEventGenerator.getInstance().sendInteractionSupervisorTransferred2AgentEvent(tenantId, interaction, ownerId, toUserId);
        // A null reporter means a standalone request; otherwise the bulk parent collects the
        // outcome and messages the supervisor once.
        if (actionStatusReporter == null) {
            ClientMessage supervisorMessage = ToClientConverter.supervisorTransferToAgent(1, getInteractionId(), ownerId, toUserId);
            HandleSupervisorMessages.sendSuccessEvent(MessageType.MSG_SUPERVISOR_TRX_TO_AGENT.getMsgId(), tenantId, actorId, getInteractionId(), supervisorMessage);
        } else {
            actionStatusReporter.onSuccess();
        }
    }

    @Override
    protected void sendErrorMessage(int errorCode) {
        Long ownerId = getOwnerId();
        Long toUserId = getToUserId();
        if (actionStatusReporter == null) {
            ClientMessage message = ToClientConverter.supervisorTransferToAgent(errorCode, getInteractionId(), ownerId, getToUserId());
            HandleSupervisorMessages.sendErrorEvent(MessageType.MSG_SUPERVISOR_TRX_TO_AGENT.getMsgId(), tenantId,
                    actorId, getInteractionId(), errorCode, message);
        } else {
            actionStatusReporter.onError(errorCode);
        }
        // This call runs on the error path too and comes after the supervisor or reporter has been
        // told, so consumers of the Kafka event see the transfer event whatever the outcome.
        KafkaEventGenerator.getInstance().sendInteractionSupervisorTransferred2AgentEvent(tenantId, interaction, ownerId, toUserId);
    }

    @Override
    protected Long getVccSupervisorId() {
        // The acting user, converted with toVccUserId, is the supervisor named in the owner
        // notification.
        return toVccUserId(actorId);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        // The owner is read from "fromUserId", the agent losing the interaction, and is -1 if
        // absent.
        setOwnerId(JSONUtil.getLong(body, "fromUserId", -1L));
    }
}
