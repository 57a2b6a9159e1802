/*
 * Holds the SMTP variant of an account's send data, adding a port to the base fields and treating
 * the base host as the SMTP host. It decides whether the account is anonymous and whether it is
 * valid. Each send call hands itself to a new SmtpSender.
 */
package com.syratec.agentconsole.email;

class SmtpMailAccountSendData extends MailAccountSendData{
    private int smtpPort;

    public SmtpMailAccountSendData(long tenantId, long profileId, String id, int accountType, String host, int port,
                                   String username, String password, String replyEmailAddress,
                                   int smtpAccountType, String emailAddressOutbound) {
        super(tenantId, profileId, id, accountType, host, username, password, replyEmailAddress,
                smtpAccountType, emailAddressOutbound);
        this.smtpPort = port;
    }

    /**
     * The SMTP host is the base class's host; MailAccountSendDataBuilder passes smtpHost into that
     * slot.
     */
    public String getSmtpHost() {
        return getHost();
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    @Override
    public boolean isAnonymous() {
        // Anonymous only when both username and password are null or empty and OAuth2 is not in
        // use. An OAuth2 account with empty stored credentials is therefore not anonymous.
        return ((username == null || username.isEmpty())
                && (password == null || password.isEmpty())
                && !super.isOAuth2Authentication());
    }

    @Override
    public boolean validate() {
        // The ternary binds last, so the result is simply the base validation combined with a
        // non-empty SMTP host.
        return super.validate() && getSmtpHost() != null && !getSmtpHost().isEmpty()? true : false;
    }

    @Override
    public int send(EmailInfo emailInfo){
        // A fresh SmtpSender per call means the credentials and OAuth2 token are resolved again
        // for every email.
        return new SmtpSender(emailInfo, this).send();
    }


    @Override
    public String toString() {
        // The password is left out of the formatted string, so the string can be logged.
        return String.format("SmtpSendData [profileId=%d, id=%s, replyEmailAddress=%s, "
                        + "username=%s, type=%d smtpHost=%s, smtpPort=%d smtpTimeout=%d smtpConnectionTimeout=%d]",
                profileId, id, replyEmailAddress, username, type, getSmtpHost(), smtpPort, getTimeout(), connectionTimeout);
    }

}
