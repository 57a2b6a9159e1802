/*
 * Runs one disposition over many interactions for a recorded system action and reports progress to
 * the system_actions tables instead of to a client. doInitialize reads the shared disposition
 * settings from the request body and records a STARTED event. createAction then builds one
 * QueryBasedDispositionAction per BulkActionItem, each with the same settings. At the end, either
 * sendSuccessMessage or sendErrorMessage records a COMPLETED or FAILED event and marks the system
 * action complete. The id -1 stands for "no system action", and in that case both report helpers
 * only log an error.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.model.BulkActionItem;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBasedBulkDispositionAction extends AbstractBulkInteractionAction {
    private static final Logger LOG = LoggerFactory.getLogger(QueryBasedBulkDispositionAction.class);
    /**
     * The next four fields are filled in doInitialize and copied unchanged into every per-item
     * action, so all items get the same disposition, close flag and owner.
     */
    private Long dispositionId;
    private boolean isUnifiedDisposition;
    private int closed;
    private Long ownerId;
    /**
     * Key of the system_actions row that this bulk run reports to; -1 makes both report helpers
     * skip the database write.
     */
    private long systemActionId;

    public QueryBasedBulkDispositionAction(Long tenantId, Long userId, String fromEmail, long systemActionId) {
        super(LOG, tenantId, userId, fromEmail);
        this.systemActionId = systemActionId;
    }

    /**
     * Inserts one row of type eventType, whose event_data is JSON holding only the item count, for
     * example {"numberOfInteractions":3}.
     */
    private void reportSystemActionStatusEvents(String eventType, int count) {
        if (systemActionId != -1) {
            JSONObject eventData = new JSONObject();
            eventData.put("numberOfInteractions", count);

            final String query = "INSERT INTO system_actions_status_events (system_action_id, tenant_id, event_type, event_data) VALUES (?, ?, ?, ?)";
            SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
            sccDataService.updateSCCWithQuery(tenantId, query,
                    systemActionId, tenantId, eventType, eventData.toString());

        } else {
            LOG.error("Invalid value for systemActionId");
        }
    }

    /**
     * Sets complete = 1 on this tenant's system action. It is called after both the success and
     * the failure event, so a failed run is also marked complete.
     */
    private void reportSystemActionComplete() {
        if (systemActionId != -1) {
            final String query = "UPDATE system_actions set complete = 1 WHERE tenant_id = ? AND id = ?";
            SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
            sccDataService.updateSCCWithQuery(tenantId, query, tenantId, systemActionId);

        } else {
            LOG.error("Invalid value for systemActionId");
        }
    }


    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);

        // A missing key gives -1, which is passed on to each action as the disposition id.
        dispositionId = JSONUtil.getLong(body, "dispositionId", -1L);
        // Only positive values turn this on: an absent key (-1) or 0 gives false, and 1 gives
        // true.
        isUnifiedDisposition = JSONUtil.getLong(body, "is_unified_disposition", -1L) > 0;
        // Unlike the other keys, this one has no default: org.json's getInt throws if "isClose" is
        // absent or not numeric.
        closed = body.getInt("isClose");
        ownerId = JSONUtil.getLong(body, "agentId", -1L);

        // This runs after super.doInitialize, so the STARTED count is the size of items as that
        // call left it.
        reportSystemActionStatusEvents("STARTED", items.size());
    }

    @Override
    protected AbstractInteractionAction createAction(BulkActionItem item, ActionStatusReporter actionStatusReporter) {
        QueryBasedDispositionAction action = new QueryBasedDispositionAction(tenantId, actorId, actorEmail, actionStatusReporter);
        action.setInteractionId(item.getInteractionId());
        action.setClosed(closed);
        action.setDispositionId(dispositionId);
        action.setUnifiedDisposition(isUnifiedDisposition);
        action.setOwnerId(ownerId);
        return action;
    }

    @Override
    protected void sendSuccessMessage(List<BulkActionItem> items) {
        LOG.debug("Audit: Report Success - count[{}]", items.size());

        // The COMPLETED event must be recorded before the row is marked complete.
        reportSystemActionStatusEvents("COMPLETED", items.size());
        reportSystemActionComplete();
    }

    @Override
    protected void sendErrorMessage(List<BulkActionItem> items, int errorCode) {
        LOG.debug("Audit: Report Error - count[{}]", items.size());

        reportSystemActionStatusEvents("FAILED", items.size());
        reportSystemActionComplete();
    }
}
