/*
 * Closes every orphaned interaction of each owned tenant with the system-purged disposition.
 * Unlike the chat-abandon task, it gets its services by field injection and keeps no count, metric
 * or summary log.
 */
package com.syratec.agentconsole;

import com.syratec.agentconsole.db.model.OrphanedInteraction;
import com.syratec.agentconsole.handler.OrphanedItemDispositionAction;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.text.common.DispositionType;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CloseOrphanedInteractionsTask {

    @Autowired
    TenantsService tenantsService;
    @Autowired
    SCCDataService dataSrv;

    public void closeOrphanedInteractions() {
        Set<Long> tenantIds = tenantsService.getMyTenantIds();
        // The tenant id is cleared before the empty check, so nothing stale remains on this thread
        // even when there are no tenants.
        LoggingContext.clearContext(LoggingContext.Field.TENANT_ID);
        if (tenantIds.isEmpty()) {
            return;
        }
        for (Long tenantId : tenantIds) {
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
            // Clearing the interaction id at each tenant stops the last item of the previous
            // tenant from tagging the next tenant's log lines.
            LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
            List<OrphanedInteraction> items = dataSrv.loadOrphanedInteractions(tenantId);
            // Items are handled one at a time in list order on the calling thread. An exception
            // thrown from an action leaves the lambda and ends the whole run, including the
            // remaining tenants.
            items.stream()
                .forEach(
                    item -> {
                        LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, item.getId());
                        new OrphanedItemDispositionAction(
                                tenantId,
                                item.getId(),
                                DispositionType.DISPOSITION_SYSTEM_PURGED.getId())
                            .execute(null);
                    });
        }
    }
}
