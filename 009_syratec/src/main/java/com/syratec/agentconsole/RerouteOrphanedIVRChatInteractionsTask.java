/*
 * Finds chat interactions that have stayed in IVR too long and hands them back to ACD. For each
 * tenant, SCCDataService returns the ids older than the configured number of minutes. Each
 * interaction is loaded, its worked-by id is set to 0 in memory and in the store, and it is sent
 * to ACD through HandleChatMessages. The logging context is reset at each tenant and again in the
 * finally block.
 */
package com.syratec.agentconsole;

import com.syratec.agentconsole.handler.HandleChatMessages;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;

import java.util.Set;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RerouteOrphanedIVRChatInteractionsTask {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(RerouteOrphanedIVRChatInteractionsTask.class);

    @Value("${app.services.agentconsole.expired_in_IVR_check_interval:10}")
    @Min(5)
    private Long expiredInIVRTimeInMinutes;

    public void rerouteOrphanedIVRChatInteractions() {
        final TenantsService tenantsService =
            SccAppContextUtil.getService(TenantsService.class);
        Set<Long> tenantIds = tenantsService.getMyTenantIds();

        if (tenantIds.isEmpty()) {
            LOGGER.trace("No tenants available");
            return;
        }

        long totalRerouted = 0;

        try {
        for (Long tenantId : tenantIds) {
            // The context is wiped at the start of each tenant. The tenant id is set only once the
            // tenant has work, so tenants with nothing to reroute log nothing tagged.
            LoggingContext.clearAllContext();
            final SCCDataService dataSrv =
                SccAppContextUtil.getService(SCCDataService.class);

            Set<String> chatInteractionsToReroute =
                dataSrv.getOrphanedIVRChatInteractionsToReroute(tenantId, expiredInIVRTimeInMinutes);
            int tenantRerouted = chatInteractionsToReroute.size();

            if (tenantRerouted == 0) {
                continue;
            }
            totalRerouted += tenantRerouted;

            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
            for (String interactionId : chatInteractionsToReroute) {
                LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
                Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
                // The value is set on the object first and then read back for the update. This way
                // the stored record and the object passed to ACD carry the same worked-by id, 0.
                interaction.setWorkedById(0L);
                SccAppContextUtil.getService(SCCDataService.class)
                    .setWorkedById(tenantId, true, interaction.getWorkedById(), interactionId);
                LOGGER.info("Sending orphaned chat interaction to ACD ...");
                // The profile id is held as a string and parsed here. A non-numeric value throws
                // NumberFormatException, which passes through the finally block and ends the run,
                // skipping the remaining interactions and the summary log.
                HandleChatMessages.sendInteractionToAcd(interaction, Long.parseLong(interaction.getProfileId()), 100, false, null, false);
            }
        }
        } finally {
            // Runs even when a reroute throws, so no tenant or interaction id is left on the
            // scheduler thread.
            LoggingContext.clearAllContext();
        }
        // A zero total goes to trace, so idle runs add nothing at debug level.
        if (totalRerouted > 0) {
            LOGGER.debug("Total chats rerouted for all tenants: {}", totalRerouted);
        } else {
            LOGGER.trace("Total chats rerouted for all tenants: 0");
        }
    }
}
