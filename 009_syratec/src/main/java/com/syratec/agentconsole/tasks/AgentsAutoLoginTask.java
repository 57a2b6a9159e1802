/*
 * Runs a one-shot, parallel agent auto-login across tenants. atomicRun first flips the shared
 * isRun flag, then drops null tenant ids and submits one job per tenant to a two-thread pool. Each
 * job calls TenantAgentsReloginUtils.checkAndLoginAgents for its tenant. A shared counter tracks
 * how many jobs are left so that the last job to finish can log completion.
 */
package com.syratec.agentconsole.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AgentsAutoLoginTask {
  private static final Logger LOG = LoggerFactory.getLogger(AgentsAutoLoginTask.class);

  private static final int THREADS_COUNT = 2;

  private AtomicBoolean isRun  = new AtomicBoolean(false);
  private AtomicInteger tenantsCntProcessing = new AtomicInteger(0);

  private void triggerRunState() throws IllegalStateException {
    // compareAndSet makes the check and the set a single atomic step, so if two callers race only
    // one proceeds and the other gets IllegalStateException.
    if(!isRun.compareAndSet(false, true)) {
      throw new IllegalStateException("Agents auto login task has already started");
    }
  }

  public boolean isRun() {
    return isRun.get();
  }

  public void atomicRun(@NotNull Collection<Long> tenantIds) throws  IllegalStateException {
    triggerRunState();

    LOG.info("agent autologin task started");

    // Null ids are filtered out into a new list, so the size logged and stored in the counter
    // matches the number of jobs submitted.
    tenantIds = tenantIds.stream().filter(id -> id!=null).collect(Collectors.toCollection(ArrayList::new));

    LOG.info("active tenants count {}", tenantIds.size());
    if(tenantIds.isEmpty()) {
      return;
    }
    // The counter is decremented in each job's finally block, so with 3 tenants the third job to
    // finish logs completion even if some jobs failed.
    tenantsCntProcessing.set(tenantIds.size());

    ExecutorService service = Executors.newFixedThreadPool(THREADS_COUNT);
    tenantIds.forEach(tenantId ->
        service.submit(() -> {
            try {
              LOG.info("start autologin task for tenant id: {}", tenantId);
              TenantAgentsReloginUtils.checkAndLoginAgents(tenantId);
              LOG.info("end of autologin task for tenant id: {}", tenantId);
            } catch (Exception ex) {
              LOG.error("Unexpected error", ex);
            } finally {
              if(tenantsCntProcessing.decrementAndGet() == 0) {
                LOG.info("agent autologin task completed");
              }
            }
          })
    );
    try {
      // shutdown lets queued jobs finish but accepts no new ones, and this method returns without
      // waiting for them.
      service.shutdown();
    } catch (Exception ex) {
      LOG.error("Unexpected error", ex);
    }
  }

}
