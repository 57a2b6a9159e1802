/*
 * Plain mutable holder for one record's ids and its two text payloads, fullData and replyData,
 * with a getter and setter per field and no validation. Numeric ids default to 0 and the payload
 * strings and socialItemId to null until set.
 */
package com.syratec.agentconsole.model;

public class TranscriptFulldata {
    /**
     * The primitive long fields cannot be null, so an absent value reads as 0.
     */
    private long    id;
    private long    tenantId;
    private String  socialItemId;
    private long    profileId;
    private String  fullData;
    private String  replyData;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getTenantId() {
        return tenantId;
    }
    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }
    public String getSocialItemId() {
        return socialItemId;
    }
    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }
    public long getProfileId() {
        return profileId;
    }
    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }
    public String getFullData() {
        return fullData;
    }
    public void setFullData(String fullData) {
        this.fullData = fullData;
    }
    public String getReplyData() {
        return replyData;
    }
    public void setReplyData(String replyData) {
        this.replyData = replyData;
    }
}
