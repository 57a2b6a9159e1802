package com.syratec.agentconsole.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special instance of AbstractDispositionAction that performs simple resolution of an orphaned interaction.
 * Superclass's success and error messaging are no-op.
 */
public class OrphanedItemDispositionAction extends AbstractDispositionAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrphanedItemDispositionAction.class);

    /**
     * Runs with user id -1 and non-unified disposition, closing the item (closed = 1) under the
     * given disposition.
     */
    public OrphanedItemDispositionAction(Long tenantId, String interactionId, Long dispositionId) {
        super(LOGGER, tenantId, -1L, null, null, true);
        setInteractionId(interactionId);
        setDispositionId(dispositionId);
        setUnifiedDisposition(false);
        setClosed(1);
    }

    @Override
    protected void sendErrorMessage(int errorCode) {
        // no-op
    }

    @Override
    protected void sendSuccessMessage() {
        // no-op
    }

}
