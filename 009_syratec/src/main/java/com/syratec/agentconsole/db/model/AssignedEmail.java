/*
 * Describes one item assigned within a tenant, keyed by tenantId and itemId. It also carries
 * optional reply and assignment times, a profile id, an auto-pushback interval and the id of
 * whoever worked it. Only the two key fields are required at construction; the rest are filled
 * through setters, and toString lists all of them.
 */
package com.syratec.agentconsole.db.model;

public class AssignedEmail {

    private Long tenantId;
    private String itemId;
    /**
     * Nullable; stays null until setReplyTime is called, and toString then prints "null".
     */
    private Long replyTime;
    private Long assignedTime;
    private Long profileid;
    /**
     * Primitive, so it reads 0 rather than null when never set.
     */
    private int autoPushbackInterval;
    private Long workedById;

    /**
     * Leaves replyTime, assignedTime, profileid and workedById null and autoPushbackInterval at 0.
     */
    public AssignedEmail(final Long tenantId, final String itemId) {
        this.tenantId = tenantId;
        this.itemId = itemId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(final Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(final String itemId) {
        this.itemId = itemId;
    }

    public Long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(final Long replyTime) {
        this.replyTime = replyTime;
    }

    public Long getAssignedTime() {
        return assignedTime;
    }

    public void setAssignedTime(final Long assignedTime) {
        this.assignedTime = assignedTime;
    }

    public Long getProfileid() {
        return profileid;
    }

    public void setProfileid(final Long profileid) {
        this.profileid = profileid;
    }

    public int getAutoPushbackInterval() {
        return autoPushbackInterval;
    }

    public void setAutoPushbackInterval(final int autoPushbackInterval) {
        this.autoPushbackInterval = autoPushbackInterval;
    }


    public Long getWorkedById() {
        return workedById;
    }

    /**
     * workedById starts null here, unlike ItemTerminated, whose constructor sets it to 0.
     */
    public void setWorkedById(final Long workedById) {
        this.workedById = workedById;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AssignedEmail [tenantId=");
        builder.append(tenantId);
        builder.append(", itemId=");
        builder.append(itemId);
        builder.append(", replyTime=");
        builder.append(replyTime);
        builder.append(", assignedTime=");
        builder.append(assignedTime);
        builder.append(", profileid=");
        builder.append(profileid);
        builder.append(", autoPushbackInterval=");
        builder.append(autoPushbackInterval);
        builder.append(", workedById=");
        builder.append(workedById);
        builder.append("]");
        return builder.toString();
    }
}
