/*
 * Mutable record tying a tenant to its domain, data center and master server, with liveness and
 * assignment flags. A new instance starts assigned but not alive; setters change the tenant id,
 * data center, master server and both flags, while the domain id and isUsingVCC are fixed at
 * construction.
 */
package com.syratec.agentconsole.model;

public class TenantServers {

    long tenantId;
    long domainId;
    long dataCenterId;
    int masterServerId;
    boolean isUsingVCC;
    boolean tenantAlive;
    boolean assigned;

    public TenantServers(long tenantId, long domainId, long dcID, int masterServerId, boolean isUsingVCC) {
        super();
        this.tenantId = tenantId;
        this.domainId = domainId;
        this.dataCenterId = dcID;
        this.masterServerId = masterServerId;
        this.isUsingVCC = isUsingVCC;
        // Starts false; only setTenantAlive changes it.
        this.tenantAlive = false;
        // Starts true, the opposite default to tenantAlive; only setAssigned clears it.
        this.assigned = true;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }
    public long getTenantId() {
        return tenantId;
    }
    public long getDomainId() {
        return domainId;
    }
    public void setDataCenterId(long dcId) {
        this.dataCenterId = dcId;
    }
    public long getDataCenterId() {
        return dataCenterId;
    }
    public int getMasterServerId() {
        return masterServerId;
    }
    public void setMasterServerId(int masterServerId) {
        this.masterServerId = masterServerId;
    }
    public boolean isUsingVCC() {
        return isUsingVCC;
    }
    public boolean isTenantAlive() {
        return tenantAlive;
    }
    public void setTenantAlive(boolean tenantAlive) {
        this.tenantAlive = tenantAlive;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }
}
