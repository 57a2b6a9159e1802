/*
 * Holds the three useIvr4 flags for one tenant and profile (email, chat, case), set through
 * setters. The flags default to false and the two Long ids stay null until set.
 * IvrProfileManager's chat check reads only useIvr4Chat. toString renders all five fields as
 * unquoted key:value pairs in braces, e.g. {tenantId:1, profileId:2, useIvr4Email:false,
 * useIvr4Chat:true, useIvr4Case:false}, and prints null for unset ids.
 */
package com.syratec.agentconsole.model;

public class IvrProfile {
    private boolean useIvr4Email;
    private boolean useIvr4Chat;
    private boolean useIvr4Case;
    private Long profileId;
    private Long tenantId;

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isUseIvr4Email() {
        return useIvr4Email;
    }

    public void setUseIvr4Email(boolean useIvr4Email) {
        this.useIvr4Email = useIvr4Email;
    }

    public boolean isUseIvr4Chat() {
        return useIvr4Chat;
    }

    public void setUseIvr4Chat(boolean useIvr4Chat) {
        this.useIvr4Chat = useIvr4Chat;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("tenantId:").append(tenantId);
        sb.append(", profileId:").append(profileId);
        sb.append(", useIvr4Email:").append(useIvr4Email);
        sb.append(", useIvr4Chat:").append(useIvr4Chat);
        sb.append(", useIvr4Case:").append(useIvr4Case);
        sb.append("}");
        return sb.toString();
    }

    public boolean isUseIvr4Case() {
        return useIvr4Case;
    }

    public void setUseIvr4Case(boolean useIvr4Case) {
        this.useIvr4Case = useIvr4Case;
    }
}
