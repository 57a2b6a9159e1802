/*
 * Exchange-backed mail account: its host value serves as the Exchange service URL, and sending is
 * handed to IDSEmailSender.
 */
package com.syratec.agentconsole.email;

class ExchangeMailAccountSendData extends MailAccountSendData {
    public ExchangeMailAccountSendData(int accountType, String host, String replyEmailAddress, int smtpAccountType, String emailAddressOutbound) {
        super(accountType, host, replyEmailAddress, smtpAccountType, emailAddressOutbound);
    }

    public String getMsExchangeUrl() {
        return getHost();
    }

    @Override
    public boolean validate() {
        // Adds a non-empty URL check to the base rules; because isAnonymous is false here, OAuth2
        // or a username is also required.
        return super.validate() && getMsExchangeUrl() != null && !getMsExchangeUrl().isEmpty();
    }

    @Override
    public int send(EmailInfo emailInfo) {
        EmailSender emailSender;
        try {
            emailSender = new IDSEmailSender(emailInfo, this);
            return emailSender.send();
        } catch (Exception e) {
            // Any exception while building or running the sender is logged with this account and
            // turned into a result of 0.
            LOGGER.error("Error while creating new ExchangeService for: {}", this, e);
        }
        return 0;
    }

    @Override
    public String toString() {
        return String.format("ExchangeSendData [profileId=%d, id=%s, type=%s]", profileId, id, type);
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }
}
