/*
 * Lets a supervisor move many interactions from one agent to a skill group at once. doInitialize
 * reads the source user and target group ids, and createAction builds one
 * SupervisorTransferToSkillAction per item, with the source user as owner. The children report to
 * the shared reporter, and this class sends one combined success or error event to the supervisor.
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

public class SupervisorBulkTransferToSkillAction extends AbstractBulkInteractionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisorBulkTransferToSkillAction.class);
    private Long fromUserId;
    private Long toGroupId;

    public SupervisorBulkTransferToSkillAction(Long tenantId, Long userId, String fromEmail) {
        super(LOGGER, tenantId, userId, fromEmail);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        // A missing key gives -1 here too; neither id is checked before it is handed to the
        // children.
        fromUserId = JSONUtil.getLong(body, "fromUserId", -1L);
        toGroupId = JSONUtil.getLong(body, "toGroupId", -1L);
    }

    @Override
    protected AbstractInteractionAction createAction(BulkActionItem item, ActionStatusReporter actionStatusReporter) {
        SupervisorTransferToSkillAction action = new SupervisorTransferToSkillAction(tenantId, actorId, actorEmail, actionStatusReporter);
        action.setInteractionId(item.getInteractionId());
        // The owner is the agent losing each interaction, and the child uses it for the owner
        // notification and the Kafka event.
        action.setOwnerId(fromUserId);
        action.setToGroupId(toGroupId);
        return action;
    }

    @Override
    protected void sendSuccessMessage(List<BulkActionItem> items) {
        // Status 1 marks success; the converter and message type are the group-transfer variants.
        ClientMessage supervisorMessage = ToClientConverter.supervisorBulkTransferToGroup(1, fromUserId, toGroupId, items);
        HandleSupervisorMessages.sendSuccessEvent(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_GROUP.getMsgId(), tenantId, actorId, null, supervisorMessage);
    }

    @Override
    protected void sendErrorMessage(List<BulkActionItem> items, int errorCode) {
        // The error code replaces the status 1 used on success, and the ids and items are the
        // same.
        ClientMessage message = ToClientConverter.supervisorBulkTransferToGroup(errorCode, fromUserId, toGroupId, items);
        HandleSupervisorMessages.sendErrorEvent(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_GROUP.getMsgId(), tenantId,
                actorId, null, errorCode, message);
    }
}
