/*
 * Mutable record of one item for automatic pushback, holding its id, title, profile id, assigned
 * and reply times, pushback interval and a logged-in-users setting. Each field has a plain getter
 * and setter with no validation.
 */
package com.syratec.agentconsole.model;

public class AutoPushItem {
    private String itemId;
    private String title;
    /**
     * Profile id and both times are boxed Longs, so they hold null whenever the caller passes
     * null.
     */
    private Long profileId;
    private Long assignedTime;
    private Long replyTime;
    /**
     * The interval is stored as given, and no unit or range is enforced here.
     */
    private int autoPushbackInterval;
    private int autoPushback4LoggedinUsers;

    public AutoPushItem(String p_itemId, String p_title, Long p_profileId, Long p_assignedTime, Long p_replyTime,
            int p_autoPushbackInterval) {
        itemId = p_itemId;
        title = p_title;
        profileId = p_profileId;
        assignedTime = p_assignedTime;
        replyTime = p_replyTime;
        autoPushbackInterval = p_autoPushbackInterval;
        // The constructor takes no value for this field and always starts it at 0; only its setter
        // changes it.
        autoPushback4LoggedinUsers = 0;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getAssignedTime() {
        return assignedTime;
    }

    public void setAssignedTime(Long assignedTime) {
        this.assignedTime = assignedTime;
    }

    public Long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(Long replyTime) {
        this.replyTime = replyTime;
    }

    public int getAutoPushbackInterval() {
        return autoPushbackInterval;
    }

    public void setAutoPushbackInterval(int autoPushbackInterval) {
        this.autoPushbackInterval = autoPushbackInterval;
    }

    public int getAutoPushback4LoggedinUsers() {
        return autoPushback4LoggedinUsers;
    }

    public void setAutoPushback4LoggedinUsers(int autoPushback4LoggedinUsers) {
        this.autoPushback4LoggedinUsers = autoPushback4LoggedinUsers;
    }

    @Override
    public String toString() {
        return "AutoPushItem [itemId=" + itemId + ", title=" + title + ", profileId=" + profileId + ", assignedTime="
                + assignedTime + ", replyTime=" + replyTime + ", autoPushbackInterval=" + autoPushbackInterval + "]";
    }
}
