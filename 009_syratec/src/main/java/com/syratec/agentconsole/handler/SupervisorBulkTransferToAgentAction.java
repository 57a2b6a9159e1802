/*
 * Lets a supervisor move many interactions from one agent to another at once. doInitialize reads
 * the source and target user ids, and createAction builds a SupervisorTransferToAgentAction per
 * item, with the source user as owner. Children report through the shared status reporter, and
 * this class sends one combined success or error event to the supervisor.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.model.BulkActionItem;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisorBulkTransferToAgentAction extends AbstractBulkInteractionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisorBulkTransferToAgentAction.class);
    private Long fromUserId;
    private Long toUserId;

    public SupervisorBulkTransferToAgentAction(Long tenantId, Long userId, String fromEmail) {
        super(LOGGER, tenantId, userId, fromEmail);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        // Absent ids default to -1 and are passed to every child and to the client message as they
        // are.
        fromUserId = JSONUtil.getLong(body, "fromUserId", -1L);
        toUserId = JSONUtil.getLong(body, "toUserId", -1L);
    }

    @Override
    protected AbstractInteractionAction createAction(BulkActionItem item, ActionStatusReporter actionStatusReporter) {
        SupervisorTransferToAgentAction action = new SupervisorTransferToAgentAction(tenantId, actorId, actorEmail, actionStatusReporter);
        action.setInteractionId(item.getInteractionId());
        // The source user becomes each child's owner; that owner is the agent notified of losing
        // the interaction.
        action.setOwnerId(fromUserId);
        action.setToUserId(toUserId);
        return action;
    }

    @Override
    protected void sendSuccessMessage(List<BulkActionItem> items) {
        // Status 1 marks success, and the message holds both user ids and the full item list.
        ClientMessage supervisorMessage = ToClientConverter.supervisorBulkTransferToAgent(1, fromUserId, toUserId, items);
        HandleSupervisorMessages.sendSuccessEvent(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_AGENT.getMsgId(), tenantId, actorId, null, supervisorMessage);
    }

    @Override
    protected void sendErrorMessage(List<BulkActionItem> items, int errorCode) {
        // This has the same shape as the success message, but the error code takes the status
        // slot.
        ClientMessage message = ToClientConverter.supervisorBulkTransferToAgent(errorCode, fromUserId, toUserId, items);
        HandleSupervisorMessages.sendErrorEvent(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_AGENT.getMsgId(), tenantId,
                actorId, null, errorCode, message);
    }
}
