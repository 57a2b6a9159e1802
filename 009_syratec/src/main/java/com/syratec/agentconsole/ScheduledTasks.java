/*
 * Holds the application's periodic jobs and the single thread pool they all run on. Most jobs
 * delegate to an injected task bean or service and wrap the call in start and end log lines. The
 * start-time refresh keeps a per-tenant map across runs, so each tenant is refreshed at most once
 * a day. The nightly disposition job pages interactions near their retention end into an LMAX
 * Disruptor ring buffer, where a pool of workers consumes them, and shuts the Disruptor down when
 * it finishes.
 */
package com.syratec.agentconsole;

import com.syratec.agentconsole.disruptor.DispositionInteractionEvent;
import com.syratec.agentconsole.disruptor.DispositionInteractionEventProducer;
import com.syratec.agentconsole.disruptor.DispositionInteractionEventWorker;
import com.syratec.agentconsole.handler.DraftContentCleanupProcessor;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.service.MonitoringService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.tasks.AgentsAutoLoginTask;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.MessageType;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTasks implements SchedulingConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledTasks.class);

    private final MonitoringService monitoringSvc;
    private final TenantsService tenantsSvc;
    /**
     * Time of the last start-time refresh per tenant, kept across hourly runs. Missing tenants
     * default to the epoch, and tenants no longer owned are pruned.
     */
    private final Map<Long, Instant> openInteractionsStartTimeLastUpdate = new ConcurrentHashMap<>();

    private final AbandonOrphanedChatsTask abandonOrphanedChatsTask;
    private final CloseOrphanedInteractionsTask closeOrphanedInteractionsTask;
    private final RerouteOrphanedIVRChatInteractionsTask rerouteOrphanedIVRChatInteractionsTask;

    private final WallboardTask wallboardTask;
    private final DraftContentCleanupProcessor draftContentCleanupProcessor;
    private final SCCDataService dataSrv;
    private final AgentsAutoLoginTask autoLoginTask;

    /**
     * Days before retention end at which interactions become eligible; e.g. a 365-day retention
     * with 30 here selects interactions older than 335 days.
     */
    @Value("${app.services.agentconsole.disposition_check_daysBeforeRetentionEnd:30}")
    private int days;
    /**
     * Ring buffer size for the disposition Disruptor, which requires a power of two; 1024
     * qualifies.
     */
    @Value("${app.services.agentconsole.disposition_check_bufferSize:1024}")
    private int bufferSize;
    /**
     * Number of disposition workers. In a Disruptor worker pool each event is handled by exactly
     * one of them.
     */
    @Value("${app.services.agentconsole.disposition_check_workerCount:5}")
    private int workerCount;
    /**
     * Page size for loading disposable interactions. A full page is also the signal that another
     * page may follow.
     */
    @Value("${app.services.agentconsole.disposition_check_noOfRecords:1000}")
    private int noOfRecords;
    @Value("${app.services.agentconsole.close_orphaned_interactions_enabled:true}")
    private boolean closeOrphanedInteractionsEnabled;
    /**
     * When false, updateTenants only reloads tenants and never triggers agent auto-login.
     */
    @Value("${app.services.agentconsole.graceful_restart_enabled:true}")
    private boolean gracefulRestartEnabled;

    @Autowired
    public ScheduledTasks(
        SccAppConfigService configSvc,
        MonitoringService monitoringSvc,
        TenantsService tenantsService,
        AbandonOrphanedChatsTask abandonedOrphanedChatsTask,
        CloseOrphanedInteractionsTask closeOrphanedInteractionsTask,
        RerouteOrphanedIVRChatInteractionsTask rerouteOrphanedIVRChatInteractionsTask,
        WallboardTask wallboardTask,
        DraftContentCleanupProcessor draftContentCleanupProcessor,
        SCCDataService dataSrv,
        AgentsAutoLoginTask autoLoginTask) {
        this.monitoringSvc = monitoringSvc;
        this.tenantsSvc = tenantsService;
        this.abandonOrphanedChatsTask = abandonedOrphanedChatsTask;
        this.closeOrphanedInteractionsTask = closeOrphanedInteractionsTask;
        this.rerouteOrphanedIVRChatInteractionsTask = rerouteOrphanedIVRChatInteractionsTask;
        this.wallboardTask = wallboardTask;
        this.draftContentCleanupProcessor = draftContentCleanupProcessor;
        this.dataSrv = dataSrv;
        this.autoLoginTask = autoLoginTask;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Scheduled methods run on the same executor that is exposed as a bean, instead of
        // Spring's default single-thread scheduler.
        taskRegistrar.setScheduler(taskScheduler());
    }

    private Executor sharedTaskScheduler;

    @Bean(destroyMethod = "shutdown")
    public synchronized Executor taskScheduler() {
        if (sharedTaskScheduler == null) {
            sharedTaskScheduler = Executors.newScheduledThreadPool(9);
        }
        return sharedTaskScheduler;
    }

    /**
     * fixedDelay counts from the end of the previous run, so runs of this job never overlap; the
     * same holds for every fixedDelay job below.
     */
    @Scheduled(fixedDelayString = "${app.services.agentconsole.cherry_picking_messages_interval:5000}")
    public void sendCherryPickingInteractions() {
        LOGGER.trace("Send cherry pick interactions totals to Agents started...");
        Agents.getInstance().sendQueuedCherryPickingTotals();
        LOGGER.trace("Send cherry pick interactions totals to Agents ended");
    }

    @Scheduled(fixedDelayString = "${app.services.agentconsole.agent_status_update_intervalMS:60000}")
    public void commitAgentStatusChange() {
        LOGGER.trace("Commit agent status changes to the database started...");
        Agents.getInstance().commitAgentStatusChange();
        LOGGER.trace("Commit agent status changes to the database ended...");
    }

    /**
     * Spring cron with a seconds field: runs daily at 01:30:00 in the server's default time zone.
     */
    @Scheduled (cron = "0 30 1 * * *")
    public void cleanupExpiredAuthorizationStates() {
        LOGGER.debug("Cleaning up expired authorization states started...");
        Set<Long> ids = tenantsSvc.getMyTenantIds();
        for (Long id : ids) {
            dataSrv.cleanupExpiredAuthorizationStates(id);
        }

        LOGGER.debug("Cleaning up expired authorization states ended");
    }

   @Scheduled(fixedDelay = 15000)
    public void updateTenants() {
        LOGGER.trace("UpdateTenants started...");
        tenantsSvc.loadTenants();
        // Auto-login starts only if no earlier run is in progress. An IllegalStateException from
        // it is logged at warn and does not end the job, so tenant reloading keeps its normal
        // schedule.
        if (gracefulRestartEnabled) {
            try {
                if (!autoLoginTask.isRun()) {
                    autoLoginTask.atomicRun(tenantsSvc.getMyTenantIds());
                }
            } catch (IllegalStateException ex) {
                LOGGER.warn(ex.getMessage(), ex);
            }
        }
        LOGGER.trace("UpdateTenants ended");
    }

    /**
     * The first poll waits two minutes by default, then runs every 15 seconds after each poll
     * ends.
     */
    @Scheduled(
        fixedDelayString = "${app.services.agentconsole.customer_poll_frequency:15000}",
        initialDelayString = "${app.services.agentconsole.customer_poll_initial_delay:120000}")
    public void pollCustomerDBs() {
        LOGGER.trace("Polling Customer DB started...");
        tenantsSvc.pollCustomerDB();
        LOGGER.trace("Polling Customer DB ended");
    }

    @Scheduled(fixedDelay = 10000, initialDelay = 15000)
    public void sendWallboardTotals() {
        LOGGER.trace("Send wallboard totals started...");
        wallboardTask.generateTotals();
        LOGGER.trace("Send wallboard totals ended");
    }

    @Scheduled(fixedDelayString = "${app.services.agentconsole.reconcile_time_interval:3600000}")
    public void sendReconciliationEventsToFDS() {
        LOGGER.debug("sendReconciliationEventsToFDS started...");
        monitoringSvc.sendReconciliationEventsToFDS(false);
        LOGGER.debug("sendReconciliationEventsToFDS ended");
    }

    /**
     * If the validator returns the '-' fallback, Spring treats it as a disabled trigger and this
     * reset job does not run.
     */
    @Scheduled(
        cron =
            "#{@cronExpressionValidator.getValidatedCronExpression("
                + "environment['app.services.agentconsole.reconcile_reset_schedule'], '-')}")
    public void sendReconciliationResetEventsToFDS() {
        LOGGER.debug("sendReconciliationResetEventsToFDS started...");
        monitoringSvc.sendReconciliationEventsToFDS(true);
        LOGGER.debug("sendReconciliationResetEventsToFDS ended");
    }

    @Scheduled(fixedDelay = 5 * 60 * 1000, initialDelay = 20 * 60 * 1000) //run every 5 mins, but after 20 mins after startup
    public void abandonOrphanedChats() {
        LOGGER.debug("AbandonOrphanedChatsTask started...");
        abandonOrphanedChatsTask.abandonOrphanedChats(DispositionType.DISPOSITION_DROPPED.getId());
        LOGGER.debug("AbandonOrphanedChatsTask ended");
    }

    @Min(10 * 60 * 1000)
    @Scheduled(fixedDelayString = "${app.services.agentconsole.close_orphaned_interactions_check_interval:600000}")
    public void closeOrphanedInteractions() {
        // The flag is read on every run, so when disabled the job stays scheduled but returns at
        // once.
        if (!closeOrphanedInteractionsEnabled) {
            return;
        }

        LOGGER.debug("CloseOrphanedInteractionsTask started...");
        closeOrphanedInteractionsTask.closeOrphanedInteractions();
        LOGGER.debug("CloseOrphanedInteractionsTask ended");
    }

    @Scheduled(fixedDelayString = "${app.services.agentconsole.orphanedInIVR_check_interval:600000}",
        initialDelayString = "${app.services.agentconsole.orphanedInIVR_check_initial_delay:1200000}")
    public void rerouteOrphanedChatInteractionsFromIVR() {
        LOGGER.debug("RerouteOrphanedChatsByIVR started...");
        rerouteOrphanedIVRChatInteractionsTask.rerouteOrphanedIVRChatInteractions();
        LOGGER.debug("RerouteOrphanedChatsByIVR ended");
    }

    /**
     * fixedRate starts hourly from one second after startup, whether or not the previous run has
     * finished.
     */
    @Scheduled(fixedRate = 3600000, initialDelay = 1000)
    public void updateOpenInteractionsStartTime() {
        LOGGER.debug("UpdateOpenInteractionsStartTime started...");
        Set<Long> ids = tenantsSvc.getMyTenantIds();

        for (Long id : ids) {
            Instant tenantStartTimeLastUpdate = openInteractionsStartTimeLastUpdate.
                computeIfAbsent(id, unused -> Instant.EPOCH);

            // A tenant seen for the first time gets the epoch, so it is refreshed at once. After
            // that, toHours truncates: an update at 10:00 makes the hourly runs skip until the run
            // at or after 10:00 the next day.
            if (Duration.between(tenantStartTimeLastUpdate, Instant.now()).toHours() >= 24) {
                SccAppContextUtil.getService(SCCDataService.class)
                    .updateOpenInteractionsStartTime(id);
                openInteractionsStartTimeLastUpdate.put(id, Instant.now());
            }
        }

        // Tenants no longer owned are dropped, so if one returns it starts again from the epoch
        // and is refreshed immediately.
        openInteractionsStartTimeLastUpdate.keySet().retainAll(ids);

        LOGGER.debug("UpdateOpenInteractionsStartTime ended");
    }

    /**
     * Runs about once a second, one second after the previous cleanup ends.
     */
    @Scheduled(fixedDelay = 1000, initialDelay = 1000)
    public void deleteDraftContents() {
        LOGGER.trace("DeleteDraftContents started...");
        draftContentCleanupProcessor.process();
        LOGGER.trace("DeleteDraftContents ended");
    }

    /**
     * Defaults to 02:30:00 daily when the validator does not accept the configured schedule.
     */
    @Scheduled(cron = "#{@cronExpressionValidator.getValidatedCronExpression("
        + "environment['app.services.agentconsole.disposition_interactions_schedule'], '0 30 2 * * *')}")
    public void dispositionInteractions() {
        LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, MessageType.AC_INTERNAL_DISP_OPEN_INTX_TASK);
        LOGGER.debug("Disposition orphaned assigned and unassigned interactions started...");
        // Retention limits are cached for this run only. A fresh map each night picks up changed
        // limits.
        Map<Long, Long> mapOfDomainRetentionTime = new ConcurrentHashMap<>();
        // A single producer is enough because only this thread publishes. Daemon worker threads do
        // not hold the JVM open, and the blocking wait strategy parks idle workers instead of
        // spinning.
        Disruptor<DispositionInteractionEvent> disruptor =
                new Disruptor<>(DispositionInteractionEvent::new, bufferSize,
                        DaemonThreadFactory.INSTANCE, ProducerType.SINGLE, new BlockingWaitStrategy());
        try {
            DispositionInteractionEventProducer dispositionInteractionEventProducer = initializeDisruptor(disruptor);
            Set<Long> tenantIds = tenantsSvc.getMyTenantIds();
            LOGGER.debug("Number of tenants with open, orphaned interactions: {}", tenantIds.size());
            for (Long tenantId: tenantIds) {
                LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
                Long retentionLimit = mapOfDomainRetentionTime.computeIfAbsent(tenantId, tenantsSvc::getRetentionLimit);
                // A retention limit of 0 marks data purge as disabled for the tenant, so it is
                // skipped.
                if (retentionLimit != 0L) {
                    // The cutoff is in epoch seconds, (retention - days) days before now; e.g. 90
                    // and 30 select interactions older than 60 days.
                    long purgeIntervalEnd = Instant.now().minus(retentionLimit - days, ChronoUnit.DAYS).getEpochSecond();
                    List<Interaction> interactions = dataSrv.disposableInteractionsByTenantId(tenantId, purgeIntervalEnd, noOfRecords);
                    if (interactions != null && !interactions.isEmpty()) {
                        LOGGER.debug("Number of interactions to be dispositioned: {}", interactions.size());
                        disposeInteractions(interactions, tenantId, purgeIntervalEnd, dispositionInteractionEventProducer,
                                tenantsSvc.getUnifiedDisposition(tenantId));
                    }
                } else {
                    LOGGER.debug("Skipping tenant because Data Purge is disabled in SAT");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception occured while launching disruptor", e);
        } finally {
            // Disruptor shutdown waits for events already published to be processed before halting
            // the workers, so queued dispositions are finished before the run returns.
            disruptor.shutdown();
            LoggingContext.clearAllContext();
        }
    }

    /**
     * Publishes the first page, then fetches again with the same arguments and no offset for as
     * long as the previous page was full. With noOfRecords 1000 and pages of 1000, 1000 and 400,
     * it stops after the third.
     */
    private void disposeInteractions(List<Interaction> interactions, final Long tenantId, final Long purgeIntervalEnd,
                                     final DispositionInteractionEventProducer dispositionInteractionEventProducer,
                                     boolean unifiedDisposition) {
        interactions.forEach(interaction -> dispositionInteractionEventProducer.onData(interaction, unifiedDisposition));
        while (interactions.size() == noOfRecords) {
            interactions = dataSrv.disposableInteractionsByTenantId(tenantId, purgeIntervalEnd, noOfRecords);
            LOGGER.debug("Number of interactions to be dispositioned: {}", interactions.size());
            interactions.forEach(interaction -> dispositionInteractionEventProducer.onData(interaction, unifiedDisposition));
        }
    }

    private DispositionInteractionEventProducer initializeDisruptor(Disruptor<DispositionInteractionEvent> disruptor) {
        // Workers must be registered before start. Each event then goes to exactly one worker in
        // the pool.
        disruptor.handleEventsWithWorkerPool(getDispositionInteractionWorkers());
        disruptor.start();
        // The producer writes into the started ring buffer, and its onData calls are what the
        // workers consume.
        return new DispositionInteractionEventProducer(disruptor.getRingBuffer());
    }

    private DispositionInteractionEventWorker[] getDispositionInteractionWorkers() {
        // One new worker per configured slot; the array is handed to the worker pool as is.
        DispositionInteractionEventWorker[] workers = new DispositionInteractionEventWorker[workerCount];
        IntStream.range(0, workerCount).forEach(i -> {
            workers[i] = new DispositionInteractionEventWorker();
        });
        return workers;
    }
}
