// Stand-in for the notifications library's notification: a failing mail account of a tenant's profile.
package com.syratec.notifications.model;

public class Notification {

    private final long tenantId;
    private final long profileId;
    private Long domainId;
    private MailAccountType mailAccountType;
    private EmailErrorType emailErrorType;
    private String mailAccountUserName;

    public Notification(long tenantId, long profileId) {
        this.tenantId = tenantId;
        this.profileId = profileId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public long getProfileId() {
        return profileId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public MailAccountType getMailAccountType() {
        return mailAccountType;
    }

    public void setMailAccountType(MailAccountType mailAccountType) {
        this.mailAccountType = mailAccountType;
    }

    public EmailErrorType getEmailErrorType() {
        return emailErrorType;
    }

    public void setEmailErrorType(EmailErrorType emailErrorType) {
        this.emailErrorType = emailErrorType;
    }

    public String getMailAccountUserName() {
        return mailAccountUserName;
    }

    public void setMailAccountUserName(String mailAccountUserName) {
        this.mailAccountUserName = mailAccountUserName;
    }

    @Override
    public String toString() {
        return "Notification[tenantId=" + tenantId + ", profileId=" + profileId + ", domainId=" + domainId
                + ", mailAccountType=" + mailAccountType + ", emailErrorType=" + emailErrorType
                + ", mailAccountUserName=" + mailAccountUserName + "]";
    }
}
