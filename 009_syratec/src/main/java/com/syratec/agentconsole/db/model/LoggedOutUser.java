/*
 * Pairs a user id with the time that user logged out; both are set together in the constructor,
 * either can be replaced through its setter, and toString renders them for logs.
 */
package com.syratec.agentconsole.db.model;

public class LoggedOutUser {
    
    private Long userId;
    private Long loggedOutTime;
    
    /**
     * Stores both Long values as given with no null check, so either may be null.
     */
    public LoggedOutUser(final Long userId, final Long loggedOutTime) {
        this.userId = userId;
        this.loggedOutTime = loggedOutTime;
    }

    /**
     * @return the userId
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    /**
     * @return the loggedOutTime
     */
    public Long getLoggedOutTime() {
        return loggedOutTime;
    }

    /**
     * @param loggedOutTime the loggedOutTime to set
     */
    public void setLoggedOutTime(final Long loggedOutTime) {
        this.loggedOutTime = loggedOutTime; 
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Builds "LoggedOutUser [userId=..., loggedOutTime=...]", with null fields appearing as
        // "null".
        final StringBuilder builder = new StringBuilder();
        builder.append("LoggedOutUser [userId=");
        builder.append(userId);
        builder.append(", loggedOutTime=");
        builder.append(loggedOutTime);
        builder.append("]");
        return builder.toString();
    }
    
}
