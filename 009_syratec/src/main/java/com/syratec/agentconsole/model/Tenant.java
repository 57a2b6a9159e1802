/*
 * Mutable per-tenant record: the constructor fixes the id, the three external ids and the contacts
 * ZooKeeper hosts, and setters fill the rest later. The name, data center, master server and the
 * flags keep Java defaults until set, so a freshly built tenant has no name, zero data center and
 * server ids, and every primitive flag false.
 */
package com.syratec.agentconsole.model;

import org.apache.solr.client.solrj.impl.CloudSolrClient;

public class Tenant {

    private long id;
    private String name;
    long dataCenterId;
    int masterServerId;
    /**
     * Returned by Tenants.getVCCDomainId, which substitutes -1 when the tenant is unknown.
     */
    private long five9domainId;
    private long five9partitionid;
    private long five9accountid;
    private String contactsZooKeeperHosts;
    /**
     * The Boolean wrappers can hold null; only ignoreAgentInteractionLimit is set by the
     * constructor, and the three allow flags stay null until their setters run, so callers that
     * unbox them must allow for null.
     */
    private Boolean ignoreAgentInteractionLimit;
    private Boolean allowEmailsOnCall;
    private Boolean allowChatsOnCall;
    private Boolean allowCallsOnChat;
    /**
     * Read through Tenants.isEnableFreedomGetItems, which treats a missing tenant as false.
     */
    private boolean enableFreedomGetItems;
    /**
     * Read through Tenants.isExternalRoutingEnabled, which treats a missing tenant as false.
     */
    private boolean externalRoutingEnabled;
    private boolean isSharded;


    /**
     * The name is not a parameter; it stays null until setName, so Tenants.getTenantName can
     * return null for a tenant that exists.
     */
    public Tenant(long id, long five9domainId, long five9partitionid, long five9accountid, String contactsZooKeeperHosts, Boolean ignoreAgentInteractionLimit) {
        this.id = id;
        this.five9domainId = five9domainId;
        this.five9partitionid = five9partitionid;
        this.five9accountid = five9accountid;
        this.contactsZooKeeperHosts = contactsZooKeeperHosts;
        this.ignoreAgentInteractionLimit = ignoreAgentInteractionLimit;
    }

    public CloudSolrClient getSOLRConnection() {
        return null;
    }

    public String getContactsZooKeeperHosts() {
        return this.contactsZooKeeperHosts;
    }

    public long getFive9domainId() {
        return five9domainId;
    }

    public long getFive9partitionid() {
        return five9partitionid;
    }

    public long getFive9accountid() {
        return five9accountid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Boolean getIgnoreAgentInteractionLimit() {
        return ignoreAgentInteractionLimit;
    }

    public void setIgnoreAgentInteractionLimit(Boolean ignoreAgentInteractionLimit) {
        this.ignoreAgentInteractionLimit = ignoreAgentInteractionLimit;
    }

    public Boolean getAllowEmailsOnCall() {
        return allowEmailsOnCall;
    }

    public void setAllowEmailsOnCall(Boolean allowEmailsOnCall) {
        this.allowEmailsOnCall = allowEmailsOnCall;
    }

    public Boolean getAllowChatsOnCall() {
        return allowChatsOnCall;
    }

    public void setAllowChatsOnCall(Boolean allowChatsOnCall) {
        this.allowChatsOnCall = allowChatsOnCall;
    }

    public Boolean getAllowCallsOnChat() {
        return allowCallsOnChat;
    }

    public void setAllowCallsOnChat(Boolean allowCallsOnChat) {
        this.allowCallsOnChat = allowCallsOnChat;
    }

    public boolean isEnableFreedomGetItems() {
        return enableFreedomGetItems;
    }

    public void setEnableFreedomGetItems(boolean enableFreedomGetItems) {
        this.enableFreedomGetItems = enableFreedomGetItems;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public int getMasterServerId() {
        return masterServerId;
    }

    public void setMasterServerId(int masterServerId) {
        this.masterServerId = masterServerId;
    }

    public boolean isExternalRoutingEnabled() {
        return externalRoutingEnabled;
    }

    public void setExternalRoutingEnabled(boolean externalRoutingEnabled) {
        this.externalRoutingEnabled = externalRoutingEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * isSharded has no constructor argument and starts false.
     */
    public boolean isSharded() {
        return isSharded;
    }

    public void setSharded(boolean isSharded) {
        this.isSharded = isSharded;
    }

}
