/*
 * Mutable settings bean for one tenant: its id and name, three int settings, and the rn-prefixed
 * username, endpoint, password and password vault id. Each field has a plain getter and setter
 * with no checks, so values are stored exactly as given.
 */
package com.syratec.agentconsole.model;

public class AgentTenantSettings {


    /**
     * The int settings default to 0 until their setters run, and nothing here limits them to
     * particular values.
     */
    private int telligentVersion;

    private int withReplyAuthorCheck;

    private int showContentSearch;

    private String rnUsername;
    private String rnEndPoint;

    /**
     * Password and vault id are stored independently of each other; the getters return null and 0
     * respectively when they were never set.
     */
    private String rnPassword;

    private long rnPasswordVaultId;

    private String tenantName;
    /**
     * tenantId is a primitive long, so an unset id reads as 0 rather than null.
     */
    private long tenantId;


    public int getTelligentVersion() {
        return telligentVersion;
    }

    public int getWithReplyAuthorCheck() {
        return withReplyAuthorCheck;
    }

    public int getShowContentSearch() {
        return showContentSearch;
    }

    public String getRnUsername() {
        return rnUsername;
    }

    public String getRnEndPoint() {
        return rnEndPoint;
    }

    public String getRnPassword() { return rnPassword; }

    public long getRnPasswordVaultId() { return rnPasswordVaultId; }

    public String getTenantName() {
        return tenantName;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTelligentVersion(final int telligentVersion) {
        this.telligentVersion = telligentVersion;
    }

    public void setWithReplyAuthorCheck(final int withReplyAuthorCheck) {
        this.withReplyAuthorCheck = withReplyAuthorCheck;
    }

    public void setShowContentSearch(final int showContentSearch) {
        this.showContentSearch = showContentSearch;
    }

    public void setRnUsername(final String rnUsername) {
        this.rnUsername = rnUsername;
    }

    public void setRnEndPoint(final String rnEndPoint) {
        this.rnEndPoint = rnEndPoint;
    }

    public void setRnPassword(final String rnPassword) { this.rnPassword = rnPassword; }

    public void setRnPasswordVaultId(final long rnPasswordVaultId) { this.rnPasswordVaultId = rnPasswordVaultId; }

    public void setTenantName(final String tenantName) {
        this.tenantName = tenantName;
    }

    public void setTenantId(final long tenantId) {
        this.tenantId = tenantId;
    }
}
