/*
 * Builds wallboard group totals for each tenant that has a logged-in agent and passes them to
 * AgentEventsHandler.sendMessageToAllNoLogs. generateTotals runs one task per tenant on a shared
 * four-thread pool and blocks until all of them finish. Each task sorts the tenant's group totals,
 * wraps them in a groups array and sends them as an agent wall stats message. A failure for one
 * tenant is logged and does not stop the others.
 */
package com.syratec.agentconsole;

import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.WallboardTotals;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WallboardTask {
	private static final Logger LOGGER = LoggerFactory.getLogger(WallboardTask.class);
	/**
	 * Shared by every generateTotals call, so at most four tenants are processed at once and the
	 * rest wait in the pool's queue.
	 */
	private final ExecutorService threadPool = Executors.newFixedThreadPool(4);

	/**
	 * Puts result under payLoad.totals next to the message id and adds a tenant events header
	 * under context; build or send errors are logged, not rethrown.
	 */
	private void sendWallboardTotals(Long tenantId, JSONObject result) {
		try {			
			JSONObject message = new JSONObject();
			JSONObject payLoad = new JSONObject();
			payLoad.put("messageId", MessageType.MSG_AGENT_WALL_STATS.getMsgId());
			payLoad.put("totals", result);			
			message.put("context",
					AgentEventsHandler.getHeader(tenantId, EventType.TENANT_EVENTS,
							MessageType.MSG_AGENT_WALL_STATS.getMsgId(), Long.valueOf(-1), "System", true, 1, ""));
			message.put("payLoad", payLoad);
			
			AgentEventsHandler.sendMessageToAllNoLogs(tenantId, message.toString());			
		} catch (Exception e) {
			LOGGER.error("Exception - tenantId[{}]", tenantId, e);
		}
	}

	/**
	 * A null totals map gives an empty groups array. The values are sorted by the ordering that
	 * WallboardTotals defines for itself before they go into groups.
	 */
	private void sendWallboardTotals(Long tenantId) {
		Map<Long, WallboardTotals> groupsTotals = Tenants
				.getWallboardGroupTotals(tenantId);
		List<WallboardTotals> lvGroupTotals = new LinkedList<>();
		JSONArray lvGroupTotalsJson = new JSONArray();
		if (groupsTotals != null) {
			for (Map.Entry<Long, WallboardTotals> entry : groupsTotals.entrySet()) {
				lvGroupTotals.add(entry.getValue());
			}
		}
		Collections.sort(lvGroupTotals);
		for (WallboardTotals total : lvGroupTotals) {
			lvGroupTotalsJson.put(total.toJSON());
		}
		JSONObject result = new JSONObject();
		try {
			result.put("groups", lvGroupTotalsJson);
		} catch (Exception e) {
			LOGGER.error("Exception - tenantId[{}]", tenantId, e);
		}
		sendWallboardTotals(tenantId, result);		
	}

	/**
	 * Returns once every submitted tenant task has finished or the waiting thread is interrupted;
	 * with no qualifying tenants the pool is not used.
	 */
	public void generateTotals() {
		LOGGER.trace("WallboardTask Started...");
		Set<Long> ids = SccAppContextUtil.getService(TenantsService.class).getMyTenantIds();
		//only tenants that have loggedIn agents
		ids = ids.stream().filter(tenantId -> Agents.getInstance().hasLoggedInAgent(tenantId))
				.collect(Collectors.toSet());
		if (!ids.isEmpty()) {
			int tenantCnt = ids.size();
			try {
				final CountDownLatch taskCountDownLatch = new CountDownLatch(tenantCnt);
				for (Long id : ids) {
					threadPool.execute(() -> {
						try {
							LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, id);
							sendWallboardTotals(id);
						} finally {
							// Counting down in finally stops await from blocking forever when a
							// task throws. The tenant id is cleared because pool threads are
							// reused for other tenants.
							taskCountDownLatch.countDown();
							LoggingContext.clearContext(LoggingContext.Field.TENANT_ID);
						}
					});
				}
				taskCountDownLatch.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller; queued tasks still run after this
				// method returns.
				Thread.currentThread().interrupt();
				LOGGER.debug("WallboardTask was unexpectedly interrupted, check for application restart", e);
			}

		}
		LOGGER.trace("WallboardTask Ended...");
	}
}
