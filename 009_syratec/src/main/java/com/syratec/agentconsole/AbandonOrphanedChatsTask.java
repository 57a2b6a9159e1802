/*
 * Closes out orphaned chats across every tenant this instance owns, using the disposition id
 * supplied by the scheduler. For each tenant it asks SCCDataService for the orphaned chat ids and
 * runs an OrphanedItemDispositionAction on each one. It then adds that tenant's count to the
 * auto-abandon metric. Tenant and interaction ids are pushed into the logging context as the loop
 * moves, so each log line carries the item being handled.
 */
package com.syratec.agentconsole;

import com.syratec.agentconsole.handler.OrphanedItemDispositionAction;
import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class AbandonOrphanedChatsTask {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(AbandonOrphanedChatsTask.class);

    void abandonOrphanedChats(long dispositionId) {
        final TenantsService tenantsService =
            SccAppContextUtil.getService(TenantsService.class);
        Set<Long> tenantIds = tenantsService.getMyTenantIds();
        // Clears ids left in the logging context by earlier work on this thread, so the
        // early-return debug line carries no stale tenant or interaction.
        LoggingContext.clearContext(LoggingContext.Field.TENANT_ID);
        LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
        long totalAbandoned = 0;

        if (tenantIds.isEmpty()) {
            LOGGER.debug("No tenants available");
            return;
        }

        for (Long tenantId : tenantIds) {
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
            LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
            final SCCDataService dataSrv =
                SccAppContextUtil.getService(SCCDataService.class);

            Set<String> chatIdsToAbandon =
                dataSrv.getOrphanedChatsToAbandon(tenantId);
            int tenantAbandoned = chatIdsToAbandon.size();

            // A tenant with nothing to abandon skips both the actions and the metric call, so the
            // metric only ever receives positive counts.
            if (tenantAbandoned == 0) {
                continue;
            }

            // The count is added before any action runs, so it reflects ids returned by the query
            // rather than completed actions; e.g. 3 ids for one tenant and 2 for another give 5.
            totalAbandoned += tenantAbandoned;

            for (String socialItemId : chatIdsToAbandon) {
                LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, socialItemId);
                new OrphanedItemDispositionAction(tenantId, socialItemId, dispositionId)
                    .execute(null);
            }

            // The metric is keyed by the tenant id as converted by IDConvertor, not by the raw
            // tenant id used elsewhere in this loop.
            MetricMonitorRegistry.incAutoAbandonCount(
                IDConvertor.getInstance().getVCCTenantId(tenantId), tenantAbandoned);
        }

        if (totalAbandoned > 0) {
            LOGGER.debug("Total chats abandoned for all tenants: {}", totalAbandoned);
        }
    }
}
