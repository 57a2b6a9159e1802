package com.syratec.agentconsole.db.model;

/**
 * Latest transfer of one interaction by an agent, aimed at a user, a group or both. Nothing here
 * requires exactly one of toUser and toGroup to be set. Either may be null, so compare the boxed
 * values with equals and check for null before unboxing.
 */
public class LatestAgentTransfer {
    
    private String interactionId;
    private Long agentId;
    private Long toUser;
    private Long toGroup;
    
    /**
     * Accepts nulls for every argument without checking.
     */
    public LatestAgentTransfer(final String interactionId, final Long agentId, final Long toUser, final Long toGroup) {
        this.interactionId = interactionId;
        this.agentId = agentId;
        this.toUser = toUser;
        this.toGroup = toGroup;
    }

    /**
     * @return the interactionId
     */
    public String getInteractionId() {
        return interactionId;
    }

    /**
     * @param interactionId the interactionId to set
     */
    public void setInteractionId(final String interactionId) {
        this.interactionId = interactionId;
    }

    /**
     * @return the agentId
     */
    public Long getAgentId() {
        return agentId;
    }

    /**
     * @param agentId the agentId to set
     */
    public void setAgentId(final Long agentId) {
        this.agentId = agentId;
    }

    /**
     * @return the toUser
     */
    public Long getToUser() {
        return toUser;
    }

    /**
     * @param toUser the toUser to set
     */
    public void setToUser(final Long toUser) {
        this.toUser = toUser;
    }

    /**
     * @return the toGroup
     */
    public Long getToGroup() {
        return toGroup;
    }

    /**
     * @param toGroup the toGroup to set
     */
    public void setToGroup(final Long toGroup) {
        this.toGroup = toGroup;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("LatestAgentTransfer [interactionId=");
        builder.append(interactionId);
        builder.append(", agentId=");
        builder.append(agentId);
        builder.append(", toUser=");
        builder.append(toUser);
        builder.append(", toGroup=");
        builder.append(toGroup);
        builder.append("]");
        return builder.toString();
    }
}
