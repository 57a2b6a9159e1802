package com.syratec.agentconsole.db.model;

/**
 * One row of the SCC users table: the user's ids and email, and the user's own chat welcome and
 * terminate messages.
 */
public class UserInformation {

    private final long id;
    private final long tenantId;
    private final String email;
    private String externalId;
    private String chatWelcomeMessage;
    private String chatTerminateMessage;

    public UserInformation(final long id, final long tenantId, final String email) {
        this.id = id;
        this.tenantId = tenantId;
        this.email = email;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public String getChatWelcomeMessage() {
        return chatWelcomeMessage;
    }

    public void setChatWelcomeMessage(final String chatWelcomeMessage) {
        this.chatWelcomeMessage = chatWelcomeMessage;
    }

    public String getChatTerminateMessage() {
        return chatTerminateMessage;
    }

    public void setChatTerminateMessage(final String chatTerminateMessage) {
        this.chatTerminateMessage = chatTerminateMessage;
    }
}
