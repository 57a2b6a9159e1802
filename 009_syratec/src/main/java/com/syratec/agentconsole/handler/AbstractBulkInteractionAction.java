/*
 * Runs one interaction action per item of a bulk JSON request and records each item's outcome on
 * the item itself. execute first calls doInitialize, which turns the body's "items" array into the
 * items list. Each item then gets a status reporter and the action a subclass builds through
 * createAction. The whole list, with every status filled in, goes to sendSuccessMessage. A failure
 * inside one item only marks that item with status 0 and the loop goes on. A failure while parsing
 * or sending the success message sends the list to sendErrorMessage with state 0.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.model.BulkActionItem;
import com.syratec.foundation.logging.LoggingContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

abstract class AbstractBulkInteractionAction {

    protected final Logger logger;
    protected final Long tenantId;
    protected final String actorEmail;
    protected final Long actorId;

    /**
     * Filled by doInitialize and read by both message methods; if parsing throws partway, the
     * error message receives only the items parsed so far.
     */
    protected List<BulkActionItem> items = new ArrayList<>();

    public AbstractBulkInteractionAction(Logger logger, Long tenantId, Long actorId, String actorEmail) {
        this.logger = logger;
        this.tenantId = tenantId;
        this.actorEmail = actorEmail;
        this.actorId = actorId;
    }

    protected Long getTenantId() {
        return tenantId;
    }

    protected Long getActorId() {
        return actorId;
    }

    protected String getActorEmail() {
        return actorEmail;
    }

    protected abstract AbstractInteractionAction createAction(BulkActionItem item, ActionStatusReporter actionStatusReporter);

    protected abstract void sendSuccessMessage(List<BulkActionItem> items);
    protected abstract void sendErrorMessage(List<BulkActionItem> items, int state);

    public final void execute(JSONObject body) {
        try {
            doInitialize(body);

            for (BulkActionItem actionItem : items) {
                executeActionItem(actionItem);
            }

            sendSuccessMessage(items);
        }
        catch (Exception e) {
            logger.error("Exception executing bulk action: [{}] for message body[{}]", new Object[]{e.getMessage(), body, e});
            sendErrorMessage(items, 0);
        }
    }

    private void executeActionItem(final BulkActionItem actionItem) {
        try {
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, actionItem.getInteractionId());
            // The action reports through this callback, so the item's status is 1 on success or
            // the action's own error code.
            ActionStatusReporter actionStatusReporter = new ActionStatusReporter() {
                @Override
                public void onSuccess() {
                    // status 1 marks the item as succeeded
                    actionItem.setStatus(1);
                }

                @Override
                public void onError(int errorCode) {
                    actionItem.setStatus(errorCode);
                }
            };

            // The interaction id is placed in the logging context first, so log lines written
            // while this item's action runs can carry it.
            createAction(actionItem, actionStatusReporter).execute();
        }
        catch (Exception e) {
            logger.error("Error executing action", e);
            // Status 0 means the action could not be built or threw, as opposed to an error code
            // the action reported itself.
            actionItem.setStatus(0);
        }
    }

    protected void doInitialize(JSONObject body) {
        JSONArray requestItems = body.getJSONArray("items");
        for (int i = 0; i < requestItems.length(); i++) {
            items.add(BulkActionItem.fromJSON(requestItems.getJSONObject(i)));
        }
    }
}
