/*
 * Mutable holder for the tenant-level channel flags and the tenant id, which a data service fills
 * and IvrProfileRetrievalImpl then stamps with the id. The retrieval query in this document
 * selects only chat and email, so the social flag keeps its false default unless set some other
 * way.
 */
package com.syratec.agentconsole.model;

public class IvrSetting4Tenant {
    private boolean bEmailEnabled;
    private boolean bChatEnabled;
    private boolean bSocialEnabled;
    /**
     * Primitive long, so it defaults to 0 until setTenantId is called.
     */
    private long tenantId;

    public boolean isEmailEnabled() {
        return bEmailEnabled;
    }

    public void setEmailEnabled(boolean bEmailEnabled) {
        this.bEmailEnabled = bEmailEnabled;
    }

    public boolean isChatEnabled() {
        return bChatEnabled;
    }

    public void setChatEnabled(boolean bChatEnabled) {
        this.bChatEnabled = bChatEnabled;
    }

    public boolean isSocialEnabled() {
        return bSocialEnabled;
    }

    public void setSocialEnabled(boolean bSocialEnabled) {
        this.bSocialEnabled = bSocialEnabled;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append ("{tenantId:").append(tenantId).append(", emailEnabled:").append(bEmailEnabled)
                .append(", chatEnabled:").append(bChatEnabled)
                .append(", socialEnabled:").append(bSocialEnabled).append("}");
        return sb.toString();
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }
}
