/*
 * Turns database connection state events into delayed notification tasks for the affected tenants.
 * A lost connection records the current time under a key, which is UNKNOWN_TENANT for the main
 * datasource or the event's tenant otherwise. A loss notice is scheduled after a fixed short
 * delay, and a recovery notice after whatever remains of a blackout interval counted from the last
 * recorded loss. Main-datasource events fan out to every tenant this server holds, other events
 * reach only the event's tenant, and tenants without a positive domain id are skipped.
 */
package com.syratec.agentconsole.service.impl;

import com.syratec.agentconsole.model.task.Five9DbStateChangedNotificationTask;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.db.dao.DBConnectionStatusChangedEvent;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service("dbStateListener")
public class DBStateChangedListener {
	private static final Logger log = LoggerFactory.getLogger(DBStateChangedListener.class);

	/**
	 * Latest connection-loss time in epoch milliseconds per key; entries only grow and are never
	 * removed.
	 */
	private Map<Long, Long> tenantConnectionLostTimestamp = new ConcurrentHashMap<>();
	/**
	 * In seconds, default 5.
	 */
	@Value("${app.services.agentconsole.db_connection_lost_notification_delay:5}")
	private int connectionLostNotificationDelay;
	/**
	 * In seconds, default 195.
	 */
	@Value("${app.services.agentconsole.db_connection_recovered_blackout_interval:195}")
	private int connectionRecoveredBlackoutInterval;

	@EventListener(classes = DBConnectionStatusChangedEvent.class)
	public void dbStateChanged(DBConnectionStatusChangedEvent event) {
		boolean isConnectionLost = !event.isConnected();
		// All main-datasource events share one key, so a single loss there is tracked once for
		// every tenant.
		long id = event.getSource().getDatasourceType() == DatasourceType.SCC_MAIN ? F9JdbcDao.UNKNOWN_TENANT
				: event.getTenantId();

		if (isConnectionLost) {
			updateTimestamp(id);
		}

		TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
		if (event.getSource().getDatasourceType() == DatasourceType.SCC_MAIN) {
			Set<Long> tenantIds = tenantsService.getMyTenantIds();
			for (Long tenantId : tenantIds) {
				long domainId = tenantsService.getDomainId(tenantId);
				if (domainId > 0) {
					initNotificationTask(tenantId, domainId, isConnectionLost, DatasourceType.SCC_MAIN);
				}
			}
		} else {
			long domainId = tenantsService.getDomainId(id);
			if (domainId > 0) {
				initNotificationTask(id, domainId, isConnectionLost, DatasourceType.SCC_CUSTOMER);
			}
		}
	}

	private void updateTimestamp(long id) {
		long now = System.currentTimeMillis();
		// Keeping the maximum means the stored time never moves backwards, even with concurrent
		// events.
		tenantConnectionLostTimestamp.merge(id, now, (ts1, ts2) -> Math.max(ts1, ts2));
	}

	private int getConnectionRecoveredRemainingBlackoutInterval(long tenantId, DatasourceType type) {
		long now = System.currentTimeMillis();
		// Main-datasource losses were stored under UNKNOWN_TENANT, so the per-tenant id passed in
		// for those events is swapped before the lookup.
		if (type == DatasourceType.SCC_MAIN) {
			tenantId = F9JdbcDao.UNKNOWN_TENANT;
		}

		// With no recorded loss the base is 0, so the result is 0 and the recovery notice has no
		// delay.
		long connectionRecoveryBlackoutExpiration = tenantConnectionLostTimestamp.getOrDefault(tenantId, 0L)
				+ TimeUnit.SECONDS.toMillis(connectionRecoveredBlackoutInterval);

		if (now >= connectionRecoveryBlackoutExpiration) {
			return 0;
		}

		// Example: with the default 195 seconds and a loss recorded 60 seconds ago, 135 is
		// returned; toSeconds truncates, so 134.6 seconds left gives 134.
		return (int) TimeUnit.MILLISECONDS.toSeconds(connectionRecoveryBlackoutExpiration - now);
	}

	private void initNotificationTask(long tenantId, long domainId, boolean isConnectionLost, DatasourceType type) {
		final int notificationDelay = isConnectionLost ? connectionLostNotificationDelay
				: getConnectionRecoveredRemainingBlackoutInterval(tenantId, type);

		// Timers are keyed by the tenant id as a string, so loss and recovery tasks for one tenant
		// share a key.
		Five9TimerInteractionHelper.startTimer(Long.toString(tenantId),
				new Five9DbStateChangedNotificationTask(tenantId, domainId, isConnectionLost, type), notificationDelay,
				true);
		log.debug("Notify tenant id:{} about DB connection state lost has been changed to {}", tenantId,
				isConnectionLost);
	}
}
