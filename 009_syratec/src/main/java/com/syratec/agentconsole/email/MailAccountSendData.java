/*
 * Abstract base holding one mail account's connection and identity settings for outbound email.
 * Subclasses supply send and isAnonymous. validate combines isAnonymous with the credential
 * fields, and isOAuth2Authentication selects OAuth2 whenever a positive token id has been set.
 * Neither constructor sets the timeouts or tokenId; they stay 0 until their setters are called.
 */
package com.syratec.agentconsole.email;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MailAccountSendData {
    /**
     * Package-visible and used by subclasses, which therefore log under this class's name.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(MailAccountSendData.class);

    protected long tenantId;
    protected long profileId;
    protected String id;
    protected String host;
    protected String username;
    protected String password;
    protected String replyEmailAddress;
    protected int type;
    protected long timeout;
    protected long connectionTimeout;
    protected int smtpOutbound;
    /**
     * IDSEmailSender reads this value from the email's send data and uses it as the Reply-To
     * address.
     */
    protected String emailAddressOutbound;
    protected long tokenId;

    /**
     * Short form used by ExchangeMailAccountSendData. tenantId, profileId, id, username and
     * password keep their defaults of 0 or null and must be set afterwards if they are needed.
     */
    protected MailAccountSendData(int accountType, String host, String replyEmailAddress, int smtpOutbound, String emailAddressOutbound) {
        type = accountType;
        this.host = host;
        this.replyEmailAddress = replyEmailAddress;
        this.smtpOutbound = smtpOutbound;
        this.emailAddressOutbound = emailAddressOutbound;
    }

    protected MailAccountSendData(long tenantId,
            long profileId,
            String id,
            int accountType,
            String host,
            String username,
            String password,
            String replyEmailAddress,
            int smtpOutbound,
            String emailAddressOutbound) {
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.id = id;
        type = accountType;
        this.host = host;
        this.username = username;
        this.password = password;
        this.replyEmailAddress = replyEmailAddress;
        this.smtpOutbound = smtpOutbound;
        this.emailAddressOutbound = emailAddressOutbound;
    }

    public abstract int send(final EmailInfo emailInfo);

    public abstract boolean isAnonymous();

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(final long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * The password is not checked. For example, an account with tokenId 5 and no username is
     * valid, while one with tokenId 0, an empty username and isAnonymous false is not.
     */
    public boolean validate() {
        return isAnonymous() || isOAuth2Authentication() || (username != null && !username.isEmpty());
    }

    public String getId() {
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    public int getAccountType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReplyEmailAddress() {
        return replyEmailAddress;
    }

    public void setReplyEmailAddress(final String replyEmailAddress) {
        this.replyEmailAddress = replyEmailAddress;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public String getEmailAddressOutbound(){
        return emailAddressOutbound;
    }

    public void setEmailAddressOutbound(String emailAddressOutbound) {
        this.emailAddressOutbound = emailAddressOutbound;
    }

    public long getTokenId() {
        return tokenId;
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * Zero, the default, or any negative token id means basic authentication with username and
     * password.
     */
    public boolean isOAuth2Authentication() {
        return tokenId > 0;
    }
}
