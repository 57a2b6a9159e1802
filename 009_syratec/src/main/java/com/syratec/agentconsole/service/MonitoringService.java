/*
 * Reconciles interaction statistics per tenant and reports this server's ID. reconcileTenantStats
 * runs a manual reset reconciliation for one tenant, at most once per configured interval, while
 * sendReconciliationEventsToFDS(boolean) covers every tenant this server manages; both hold the
 * same lock. For each tenant, dataSrv streams ACDInteractionInfo records into a
 * ReconciliationEventObserver, whose downstream sends each ReconciledInteractions to Kafka through
 * sendReconcileEvent. In reset mode a ResetReconciliationEventObserver joins that downstream, and
 * it is given sendEmptyReconcileEvents, which emits reset events for skills and agent-skill pairs
 * missing from the reconciled set.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.model.ACDInteractionInfo;
import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.model.ReconciledInteractions;
import com.syratec.agentconsole.model.ResetReconciledInteractions;
import com.syratec.agentconsole.monitoring.ServerInfoResponse;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppConfigService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MonitoringService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringService.class);

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR_TENANT_NOT_FOUND = 1;
    public static final int STATUS_ERROR_AUTO_RECONCILIATION_IN_PROGRESS = 2;
    public static final int STATUS_ERROR_RECONCILIATION_NOT_ALLOWED = 3;
    public static final int STATUS_ERROR_SYSTEM_EXCEPTION = 4;

    /**
     * Interval in minutes between manual reconciles of one tenant; init raises any value below 15
     * to 15.
     */
    @Value("${app.services.agentconsole.reconcile_rest_request_time_interval:15}")
    private long reconcileRestRequestTimeInterval;
    /**
     * Chunk size passed to ReconciliationEventObserver and used to split reset events.
     */
    @Value("${app.services.agentconsole.reconcile_max_chunk_size:1000}")
    private int reconcileMaxChunkSize;

    @Autowired
    SccAppConfigService appCfgSvc;
    @Autowired
    SCCDataService dataSrv;
    @Autowired
    TenantsService tenantsSrv;

    /**
     * Maps a tenant ID to the millis of its last accepted manual reconcile; entries are only
     * overwritten, never removed.
     */
    Map<Long, Long> lastManualTenantReconcile = new ConcurrentHashMap<>();
    private final Object lock = new Object();

    @PostConstruct
    public void init() {
        // A configured value of 5 becomes 15, while 30 stays 30.
        reconcileRestRequestTimeInterval = reconcileRestRequestTimeInterval < 15 ? 15 : reconcileRestRequestTimeInterval;

        LOGGER.debug("Initializing MonitoringService... reconcileRestRequestTimeInterval[{}]", reconcileRestRequestTimeInterval);
    }

    public long getReconcileRestRequestTimeInterval() {
        return reconcileRestRequestTimeInterval;
    }

    public ServerInfoResponse getServerInfo() {
        // The ID stays -1 when the serverId setting cannot be read.
        ServerInfoResponse response = new ServerInfoResponse(-1);
        
        try {
        		response.setServerId(this.appCfgSvc.getAppSvcSetting("agentconsole").getInt("serverId"));
        } catch (Exception e) {
            LOGGER.error("Failed to getServer()", e);
        }

        return response;
    }

    /**
     * Returns one of the STATUS_ constants; any exception is logged and mapped to
     * STATUS_ERROR_SYSTEM_EXCEPTION.
     */
    public int reconcileTenantStats(Long tenantId) {
        LOGGER.debug("Start manual reconcile for tenant[{}}", tenantId);

        // Shares the lock with the all-tenant run, so a manual and a batch reconciliation never
        // overlap.
        synchronized (lock) {
            try {
                if (tenantsSrv.getTenantConnections(tenantId) == null) {
                    LOGGER.error("TenantId: {} not found", tenantId);

                    return STATUS_ERROR_TENANT_NOT_FOUND;
                }

                // Limit how many times we can reconcile a tenant
                long now = System.currentTimeMillis();

                if (lastManualTenantReconcile.containsKey(tenantId)) {
                    // The interval is converted to milliseconds: 15 minutes is 900000 ms, so a
                    // request 10 minutes (600000 ms) after the last one is refused.
                    if (now - lastManualTenantReconcile.get(tenantId) < reconcileRestRequestTimeInterval*60*1000) {
                        LOGGER.warn("A manual reconcile was triggered within less than {} minutes", reconcileRestRequestTimeInterval);
                        return STATUS_ERROR_RECONCILIATION_NOT_ALLOWED;
                    }
                }
                // The time is stored before reconciling, so a run that then fails still blocks
                // retries for the full interval.
                lastManualTenantReconcile.put(tenantId, now);

                // Manual reconciles always use reset mode.
                sendReconciliationEventsToFDS(tenantId, true);

                return STATUS_OK;
            } catch (Exception e) {
                LOGGER.error("Failed to manually reconcile tenant[{}]", tenantId, e);

                return STATUS_ERROR_SYSTEM_EXCEPTION;
            }
        }
    }

    public void sendReconciliationEventsToFDS(boolean reset) {
        LOGGER.debug("sendReconciliationEventsToFDS mode[{}]", (reset ? "RESET" : "UPDATE"));

        synchronized (lock) {
            try{
                // An exception for one tenant is caught outside the loop, so the remaining tenants
                // are skipped for this run.
                Set<Long> tenantIds = tenantsSrv.getMyTenantIds();

                if (!tenantIds.isEmpty()) {
                    for (Long tenantId : tenantIds) {
                        sendReconciliationEventsToFDS(tenantId, reset);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to reconcile stats", e);
            }
        }
    }


    private EventObserver<ACDInteractionInfo> createObserver(final Long tenantId, final Boolean reset) {
        // Taken once, so both observers and every reset event share one generation timestamp.
        final long queryTimestamp = System.currentTimeMillis();

        EventObserver<ReconciledInteractions> observer = this::sendReconcileEvent;

        if (reset) {
            observer = new CompositeEventObserver<>(observer,
                    new ResetReconciliationEventObserver(tenantId, queryTimestamp, this::sendEmptyReconcileEvents));
        }

        return new ReconciliationEventObserver(tenantId, queryTimestamp, reconcileMaxChunkSize, observer);
    }

    public void sendReconciliationEventsToFDS(final Long tenantId, final Boolean reset) {
        final EventObserver<ACDInteractionInfo> observer = createObserver(tenantId, reset);

        // Each record goes to onNext; onComplete runs only if sendReconcileEvents returns without
        // throwing.
        dataSrv.sendReconcileEvents(tenantId, observer::onNext);

        observer.onComplete();
    }

    private void sendEmptyReconcileEvents(ResetReconciledInteractions resetReconciledInteractions) {
        final Long tenantId = resetReconciledInteractions.getTenantId();
        final long queryTimestamp = resetReconciledInteractions.getGenerationTimestamp();
        final Map<Long, Set<Long>> reconciledAgentSkillPair = resetReconciledInteractions.getReconciledAgentSkillPair();
        final Set<Long> reconciledSkills = resetReconciledInteractions.getReconciledSkills();

        // Forward aggregated information to KafkaEventGenerator
        List<Long> users = dataSrv.loadVCCUserIds( tenantId );
        List<Long> skills = dataSrv.loadVCCSkillIds( tenantId );

        // Null lookups are treated as empty lists, so nothing is sent for them.
        if (users == null) {
            users = Collections.emptyList();
        }

        if (skills == null) {
            skills = Collections.emptyList();
        }

        List<Long> skillIds = new ArrayList<>();
        Map<Long, List<Long>> agentSkills = new HashMap<>();

        KafkaEventGenerator kafkaEventGenerator = KafkaEventGenerator.getInstance();

        for (Long skillId : skills) {
            if (!reconciledSkills.contains(skillId)) {
                skillIds.add(skillId);
                // The flush happens when the list exceeds the limit: with a chunk size of 1000,
                // skills are sent in batches of 1001.
                if (skillIds.size() > reconcileMaxChunkSize) {
                    kafkaEventGenerator.sendReconcileInQueueResetEvent(tenantId, skillIds, queryTimestamp);
                    skillIds.clear();
                }
            }
        }

        int count = 0;

        // count holds the agent-skill pairs gathered since the last flush. It is checked only
        // after each user's full skill loop, so a batch can exceed the limit by up to one user's
        // pairs. For example, with a limit of 1000 and 600 pairs per user, users 1 and 2 go out
        // together (1200) and user 3 goes out in the final flush.
        for (Long userId : users) {
            Set<Long> setOfReconciledSkills = reconciledAgentSkillPair.get(userId);

            for (Long skillId : skills) {
                // A user with no reconciled skills gets every skill listed.
                if (setOfReconciledSkills == null || !setOfReconciledSkills.contains(skillId)) {
                    List<Long> skillIdList = agentSkills.computeIfAbsent(userId, Utilities::createList);

                    skillIdList.add(skillId);
                    count++;
                }
            }

            if (count > reconcileMaxChunkSize) {
                kafkaEventGenerator.sendReconcileAssignedToAgentResetEvent(tenantId, agentSkills, queryTimestamp);
                agentSkills.clear();
                count = 0;
            }
        }

        // Sends what is left below the threshold after the loops.
        if (!skillIds.isEmpty()) {
            kafkaEventGenerator.sendReconcileInQueueResetEvent(tenantId, skillIds, queryTimestamp);
        }
        if (!agentSkills.isEmpty()) {
            kafkaEventGenerator.sendReconcileAssignedToAgentResetEvent(tenantId, agentSkills, queryTimestamp);
        }
    }

    private void sendReconcileEvent(ReconciledInteractions reconciledInteractions) {
        KafkaEventGenerator eventGenerator = KafkaEventGenerator.getInstance();

        // Agent ID 0 routes to the in-queue event, and any other ID to the assigned-to-agent
        // event.
        if (reconciledInteractions.getAgentId().equals(0L)) {
            eventGenerator.sendReconcileInteractionsInQueueEvent(reconciledInteractions);
        } else {
            eventGenerator.sendReconcileInteractionsAssignedToAgentEvent(reconciledInteractions);
        }
    }
}
