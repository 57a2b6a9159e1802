/*
 * Exposes HTTP endpoints for server info, a manual reconcile of one tenant's stats, and
 * unregistering metrics, each delegating to MonitoringService or MetricMonitorRegistry. Only the
 * reconcile endpoint interprets a result, turning the service's status code into an HTTP response.
 */
package com.syratec.agentconsole.controller;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.agentconsole.monitoring.ServerInfoResponse;
import com.syratec.agentconsole.service.MonitoringService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/")
public class AgentConsoleController {
	
	@Autowired
	MonitoringService monitoringSvc;
	
	@GetMapping("/serverinfo")
    public ServerInfoResponse getServerInfo() 
	{ 
		return monitoringSvc.getServerInfo();	
	}

	/**
	 * Status OK returns the text "OK". A missing tenant gives 404, a running auto reconcile gives
	 * 423, a manual request inside the configured interval gives 429 and a system error gives 500.
	 * ResponseStatusException makes Spring send that status and reason in place of a body.
	 */
	@PutMapping("/v1/tenants/{tenant-id}/actions/reconcile-stats")
	public String reconcileTenantStats(@PathVariable("tenant-id") Long tenantId) {
		int status = monitoringSvc.reconcileTenantStats(tenantId);
		switch(status) {
		case MonitoringService.STATUS_OK:
			return "OK";
		case MonitoringService.STATUS_ERROR_TENANT_NOT_FOUND: 
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "TenantId: " + tenantId + " not found");
		case MonitoringService.STATUS_ERROR_AUTO_RECONCILIATION_IN_PROGRESS:
            throw new ResponseStatusException(
                    HttpStatus.LOCKED, "An auto reconcile is currently in progress");
		case MonitoringService.STATUS_ERROR_RECONCILIATION_NOT_ALLOWED:
            throw new ResponseStatusException(
                    HttpStatus.TOO_MANY_REQUESTS, "A manual reconcile was triggered within less than " 
		                                           + monitoringSvc.getReconcileRestRequestTimeInterval() + " minutes of previous request for tenant");

		case MonitoringService.STATUS_ERROR_SYSTEM_EXCEPTION:
            throw new ResponseStatusException(
                    HttpStatus.INTERNAL_SERVER_ERROR, "Failed to manually reconcile tenantId: " + tenantId);
		// Any status code not matched above is also reported as OK.
		default:
			return "OK";
		}
	}

	/**
	 * Calls MetricMonitorRegistry.closeMetrics; the void return gives an empty 200 response.
	 */
	@PutMapping("/unregister")
	public void closeMetrics(HttpServletRequest request){
		MetricMonitorRegistry.closeMetrics();
	}

	/**
	 * Calls MetricMonitorRegistry.stopCampaignMetrics and, like /unregister, answers with an empty
	 * 200 response.
	 */
	@PutMapping(value = "/unregister/campaign")
	public void stopCampaignMetrics(HttpServletRequest request){
		MetricMonitorRegistry.stopCampaignMetrics();
	}


}
