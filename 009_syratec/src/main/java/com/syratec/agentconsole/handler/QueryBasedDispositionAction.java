/*
 * Disposition action for a single interaction, run by the query-driven bulk flow. Its success and
 * error hooks only write debug audit logs, so nothing is sent to agents, supervisors or the status
 * reporter.
 */
package com.syratec.agentconsole.handler;

import com.syratec.foundation.utility.JSONUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBasedDispositionAction extends AbstractDispositionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryBasedDispositionAction.class);

    public QueryBasedDispositionAction(Long tenantId, Long actorId, String actorEmail, ActionStatusReporter actionStatusReporter) {
        super(LOGGER, tenantId, actorId, actorEmail, actionStatusReporter, true);
    }

    /**
     * Logs the interaction and owner at debug level only; no client message is produced.
     */
    @Override
    protected void sendSuccessMessage() {
        String interactionId = getInteractionId();
        Long ownerId = getOwnerId();
        LOGGER.debug("Audit: Report Success - interactionId[{}] - ownerId[{}]", interactionId, ownerId);
    }

    @Override
    protected void sendErrorMessage(int errorCode) {
        String interactionId = getInteractionId();
        Long ownerId = getOwnerId();
        LOGGER.debug("Audit: Report Error - interactionId[{}] - ownerId[{}]", interactionId, ownerId);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        super.doInitialize(body);
        // Replaces the owner set by the superclass with "agentId" from the body, or -1 if that key
        // is absent.
        setOwnerId(JSONUtil.getLong(body, "agentId", -1L));
    }
}
