/*
 * Lets a supervisor disposition many interactions at once. doInitialize reads one disposition id,
 * close flag, unified flag and owner from the body, and createAction wraps each BulkActionItem in
 * a SupervisorDispositionAction. Each child receives the bulk's status reporter, so it reports to
 * this parent instead of messaging the supervisor itself. One combined success or error event
 * covering all items is sent to the supervisor at the end.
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

public class SupervisorBulkDispositionAction extends AbstractBulkInteractionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisorBulkDispositionAction.class);
    /**
     * These four fields are shared by every child action and are fixed once doInitialize has run.
     */
    private Long dispositionId;
    private boolean isUnifiedDisposition;
    private int closed;
    private Long ownerId;

    public SupervisorBulkDispositionAction(Long tenantId, Long userId, String fromEmail) {
        super(LOGGER, tenantId, userId, fromEmail);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        dispositionId = JSONUtil.getLong(body, "dispositionId", -1L);
        // The flag is true only when the value is positive; an absent key (default -1) or 0 leaves
        // it false.
        isUnifiedDisposition = JSONUtil.getLong(body, "is_unified_disposition", -1L) > 0;
        // This throws if "isClose" is missing, because getInt has no default, unlike the JSONUtil
        // reads around it.
        closed = body.getInt("isClose");
        ownerId = JSONUtil.getLong(body, "agentId", -1L);
    }

    @Override
    protected AbstractInteractionAction createAction(BulkActionItem item, ActionStatusReporter actionStatusReporter) {
        SupervisorDispositionAction action = new SupervisorDispositionAction(tenantId, actorId, actorEmail, actionStatusReporter);
        action.setInteractionId(item.getInteractionId());
        action.setClosed(closed);
        action.setDispositionId(dispositionId);
        action.setUnifiedDisposition(isUnifiedDisposition);
        action.setOwnerId(ownerId);
        return action;
    }

    @Override
    protected void sendSuccessMessage(List<BulkActionItem> items) {
        // Status 1 marks success; the error path puts the error code in this same position.
        ClientMessage supervisorMessage = ToClientConverter.supervisorBulkSetDisposition(1, ownerId, items);
        HandleSupervisorMessages.sendSuccessEvent(MessageType.MSG_SUPERVISOR_BULK_SET_DISPOSITION.getMsgId(), tenantId, actorId, null, supervisorMessage);
    }

    @Override
    protected void sendErrorMessage(List<BulkActionItem> items, int errorCode) {
        // The same converter as the success path, with errorCode in place of 1, so the client gets
        // one message shape for both outcomes.
        ClientMessage message = ToClientConverter.supervisorBulkSetDisposition(errorCode, ownerId, items);
        HandleSupervisorMessages.sendErrorEvent(MessageType.MSG_SUPERVISOR_BULK_SET_DISPOSITION.getMsgId(), tenantId,
                actorId, null, errorCode, message);
    }
}
