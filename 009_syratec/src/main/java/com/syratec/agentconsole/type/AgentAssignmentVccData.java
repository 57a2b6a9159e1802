/*
 * Mutable holder for one agent-assignment report record, pairing an event type and timestamp with
 * interaction counts, tenant and partition ids and the Agent concerned. Each field has a plain
 * getter and setter with no checks, so callers fill it field by field in any order and read it
 * back unchanged.
 */
package com.syratec.agentconsole.type;

import com.syratec.agentconsole.model.Agent;

public class AgentAssignmentVccData {

    private long timestamp;
    private VccReportEventType eventType;
    private long five9userId;
    private long activeInteractions;
    /**
     * Added and removed counts start at 0, so a record whose setters for them are never called
     * reports no change; note they are int while activeInteractions is long.
     */
    private int addedInteractions = 0;
    private int removedInteractions = 0;
    private long tenantId;
    private long partitionId;
    /**
     * The Agent is stored and returned by reference, so later changes to that object show through
     * this record.
     */
    private Agent agent;
    
    public long getTimestamp() {
    	return timestamp;
    }
    
    public VccReportEventType getEventType() {
    	return eventType;
    }
    
    public long getFive9userId() {
    	return five9userId;
    }
    
    public long getActiveInteractions() {
    	return activeInteractions;
    }
    
    public void setTimestamp(long timestamp) {
    	this.timestamp = timestamp;
    }
    
    public void setEventType(VccReportEventType eventType) {
    	this.eventType = eventType;
    }
    
    public void setFive9userId(long five9userId) {
    	this.five9userId = five9userId;
    }
    
    public void setActiveInteractions(long activeInteractions) {
    	this.activeInteractions = activeInteractions;
    }
    
    public void setAddedInteractions(int addedInteractions) {
    	this.addedInteractions = addedInteractions;
    }
    
    public int getAddedInteractions () {
    	return this.addedInteractions;
    }
    
    public int getRemovedInteractions () {
    	return this.removedInteractions;
    }
    
    public long getTenantId() {
    	return this.tenantId;
    }
    
    public void setTenantId(long tenantId) {
    	this.tenantId = tenantId;
    }
    
    public long getPartitionId() {
    	return this.partitionId;
    }
    
    public void setPartitionId(long partitionId) {
    	this.partitionId = partitionId;
    }
    
    public void setRemovedInteractions (int removedInteractions) {
    	this.removedInteractions = removedInteractions;
    }
    
    public Agent getAgent () {
		return agent;
	}

	public void setAgent (Agent agent) {
		this.agent = agent;
	}
}
