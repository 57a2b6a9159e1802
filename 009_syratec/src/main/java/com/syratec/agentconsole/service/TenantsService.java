/*
 * Tracks the tenants assigned to this server, each with a TenantServers record, alongside a cache
 * of loaded Tenant objects and two caches of disposition names that expire 60 seconds after each
 * load. loadTenants is the periodic refresh. It reads the tenant list for the configured serverId,
 * adds records and queue subscriptions for new tenants, and removes the record, agents and queue
 * listening of tenants no longer listed. Lookups such as getTenantConnections and getDomainId read
 * only mapOfTenantServers and return null or -1 for unknown tenants. init must run before
 * getTenant, mapOfTenantsIsEmpty, pollCustomerDB or loadTenants, because it creates mapOfTenants.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.listener.ListenerType;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.model.TenantServers;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.rmq.RabbitMqService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TenantsService {
	private static final int DISPOSITION_CACHE_EXPIRATION_IN_SECONDS = 60;
	private static final Logger LOGGER = LoggerFactory.getLogger(TenantsService.class);

	/**
	 * Keyed by tenant id; getMyTenantIds hands out this map's key set, a live view that later
	 * loadTenants runs change.
	 */
	private Map<Long, TenantServers> mapOfTenantServers = new ConcurrentHashMap<>();

	/**
	 * Filled by getTenant on demand and by loadTenants, and nothing here removes entries, so
	 * tenants dropped from the server list stay in it and pollCustomerDB still visits them.
	 */
	private Map<Long, Tenant> mapOfTenants;
		
	/**
	 * Holds each tenant's disposition id-to-name map, loaded on first access and reloaded once 60
	 * seconds have passed since it was written; the loader reads the injected vccDataService only
	 * when a get call triggers it, not at construction.
	 */
	private LoadingCache<Long, Map<Long, String>> tenantVccDispositions = CacheBuilder.newBuilder()
		.expireAfterWrite(DISPOSITION_CACHE_EXPIRATION_IN_SECONDS, TimeUnit.SECONDS)
		.build(new CacheLoader<Long, Map<Long, String>>() {
			@Override
			public Map<Long, String> load(Long tenantId) {
				return vccDataService.getDispositionNames(tenantId);
			}
		});

	/**
	 * Same expiry rule as tenantVccDispositions, but loaded through sccDataService.
	 */
	private LoadingCache<Long, Map<Long, String>> tenantSccDispositions = CacheBuilder.newBuilder()
		.expireAfterWrite(DISPOSITION_CACHE_EXPIRATION_IN_SECONDS, TimeUnit.SECONDS)
		.build(new CacheLoader<Long, Map<Long, String>>() {
			@Override
			public Map<Long, String> load(Long tenantId) {
				return sccDataService.getSccDispositionNames(tenantId);
			}
		});

	@Autowired
	SccAppConfigService appCfgSvc;

	/**
	 * Same type as sccDataService; loadTenants and getUnifiedDisposition go through this field,
	 * pollCustomerDB and the SCC disposition cache through the other.
	 */
	@Autowired
	SCCDataService dataSrv;
	
	@Autowired
	MessageService messageSrv;
	
	@Autowired
	VCCDataService vccDataService;

	@Autowired
	SCCDataService sccDataService;
	
	/**
	 * Defaults to false when the property is absent; init copies it into the Agents singleton.
	 */
	@Value("${app.services.agentconsole.agent_status_update_enabled:false}")
	private boolean agentStatusUpdateEnabled;

	@PostConstruct
	public void init() {
		mapOfTenants = new ConcurrentHashMap<Long, Tenant>();
		Agents.getInstance().setAgentStatusUpdateEnabled(agentStatusUpdateEnabled);
	}

	public Set<Long> getMyTenantIds() {
		return mapOfTenantServers.keySet();
	}

	public boolean mapOfTenantsIsEmpty() {
		return mapOfTenants.isEmpty();
	}

	/**
	 * A null load result is not cached, so an unknown id triggers a new load through the
	 * context-looked-up SCCDataService on every call.
	 */
	public Tenant getTenant(Long tenantId) {
		Tenant tenant = mapOfTenants.get(tenantId);
		if (tenant != null)
			return tenant;

		tenant = SccAppContextUtil.getService(SCCDataService.class).loadTenant(tenantId);
		if (tenant != null) {
			mapOfTenants.put(tenantId, tenant);
		}

		return tenant;
	}

	/**
	 * Polls only tenants that are already in mapOfTenants and are sharded.
	 */
	public void pollCustomerDB() {
		for (Map.Entry<Long, Tenant> entry : mapOfTenants.entrySet()) {
			if (entry.getValue().isSharded()) {
				sccDataService.pollCustomerDB(entry.getKey());
			}
		}
	}

	public void loadTenants() {
		try {
			int myServerId =  appCfgSvc.getAppSvcSetting("agentconsole").getInt("serverId");

			// Load tenants from database
			List<Tenant> tenants = dataSrv.getTenants(myServerId);
			// A null list leaves every record untouched, whereas an empty list marks all records
			// unassigned and the removal pass below drops them all.
			if (tenants == null)
				return;
			
			//Resetting all to not- assigned
			for (TenantServers item : mapOfTenantServers.values()) 
				item.setAssigned(false);

			int tenantCount = tenants.size();
			if (tenantCount != this.mapOfTenantServers.size()) {
				LOGGER.debug("Loading tenants count: {}", tenantCount);
			}

			// Collects queue-name-to-listener pairs for tenants new in this run, so they are
			// subscribed in a single call after the loop.
			Map<String, Consumer<JSONObject> > listeners = new ConcurrentHashMap<>(); // for rbmq  
			List<Long> newTenantIds = new LinkedList<Long>();
			
			// Create db connections for the new tenants
			for (Tenant tenant : tenants) {
				LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenant.getId());
				LOGGER.trace("dataCenterId[{}], five9domainid[{}]", tenant.getDataCenterId(), tenant.getFive9domainId());

				TenantServers lvTenantConnections = this.mapOfTenantServers.get(tenant.getId());
				if (lvTenantConnections == null) {
					// The last argument is true only when the domain id is positive.
					lvTenantConnections = new TenantServers(tenant.getId(), tenant.getFive9domainId(), tenant.getDataCenterId(),
							tenant.getMasterServerId(), tenant.getFive9domainId() > 0);
					this.mapOfTenantServers.put(tenant.getId(), lvTenantConnections);
					newTenantIds.add(tenant.getId());

					LOGGER.debug("Adding tenantid [{}]", tenant.getId());
					lvTenantConnections.setTenantAlive(true);
					
					Consumer<JSONObject> lvTenantQueue = ACServiceHelper.newQueueInstance(tenant.getId(), ListenerType.WEBAGENT);
					// same listener under both queue name forms
					listeners.put("five9.AgentRequests." + tenant.getId(),  lvTenantQueue);
					listeners.put("five9.AgentRequests_" + tenant.getId(),  lvTenantQueue);
				}

				// Existing and new tenants are both marked, so the removal pass below keeps them.
				lvTenantConnections.setAssigned(true);

				this.mapOfTenants.put(tenant.getId(), tenant);
				LoggingContext.clearContext(LoggingContext.Field.TENANT_ID);
			}

			if (!listeners.isEmpty()) {
				try {
					RabbitMqService.subscribeMultipleQueues(listeners);
				} catch (Exception e) {
					// Drop the new tenants so the next run adds and subscribes them again.
					for (Long id : newTenantIds)
						this.mapOfTenantServers.remove(id);
					// Rethrowing reaches the outer catch, which only logs, so the removal pass is
					// skipped for this run.
					throw e;
				}
			}
			
			// Remove tenant connections not include in the tenant list anymore
			List<Long> tenant2remove = new LinkedList<Long>();
			// A record still unassigned was not in this run's list; each one is marked not alive,
			// and its agents and queue listening are cleared before it is removed.
			for (TenantServers item : mapOfTenantServers.values()) {
				if (item.isAssigned() == false) {
					tenant2remove.add(item.getTenantId());
					item.setTenantAlive(false);
					Agents.getInstance().clearTenantAgents(item.getTenantId());
					messageSrv.stopListeningToQueue(item.getTenantId());
				}
			}

			for(Long id: tenant2remove) {
				this.mapOfTenantServers.remove(id);
				LOGGER.debug("Removing tenantid {}", id);
			}
			
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		} finally {
			// Runs on every exit, including the null-list return and errors, so no tenant id stays
			// in this thread's logging context.
			LoggingContext.clearAllContext();
		}
	}

	@Deprecated
	public boolean tenantIsVCC(Long tenantId) {
		try {
			TenantServers lvTenantResources = getTenantConnections(tenantId);
			if (lvTenantResources == null) {
				return true;
			}
			return lvTenantResources.isUsingVCC();
		} catch (Exception e) {
			LOGGER.error("Failed to determine if tenant[{}] is legacy, SCC DB only", tenantId, e);
			return true;
		}
	}
	
	public TenantServers getTenantConnections(Long tenantId) {
		if (tenantId == null) {
			return null;
		}

		return this.mapOfTenantServers.get(tenantId);
	}

	public long getDomainId(long tenantId) {
		TenantServers tenant = getTenantConnections(tenantId);
		if (tenant != null) {
			return tenant.getDomainId();
		}
		return -1;
	}

	/**
	 * Unknown tenants give 0; known ones pass their stored domain id to vccDataService.
	 */
	public long getRetentionLimit(long tenantId) {
		TenantServers tenant = getTenantConnections(tenantId);
		if (tenant != null) {
			return vccDataService.getDomainRetentionTime(tenantId, tenant.getDomainId());
		}
		return 0;
	}

	public boolean getUnifiedDisposition(long tenant) {
		return dataSrv.getTenantUnifiedDisposition(tenant);
	}

	/**
	 * A failed load is logged and turned into an empty string, while a disposition id missing from
	 * a loaded map gives null.
	 */
	public String getVCCDispositionName(long tenantId, long dispositionId) {
		try {
			return tenantVccDispositions.get(tenantId).get(dispositionId);
		} catch (Exception e) {
			LOGGER.error("Exception", e);
			return "";
		}
	}

	public String getSCCDispositionName(long tenantId, long dispositionId) {
		try {
			return tenantSccDispositions.get(tenantId).get(dispositionId);
		} catch (Exception e) {
			LOGGER.error("Exception", e);
			return "";
		}
	}

}
