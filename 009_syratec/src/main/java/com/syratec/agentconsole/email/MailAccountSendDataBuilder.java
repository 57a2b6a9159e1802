/*
 * Turns one database row describing a mail account into the object used to send mail through that
 * account. create copies the row's columns into a builder, keeping vault ids rather than secrets.
 * build then picks the Exchange or SMTP send-data type from accountType and smtpOutbound, fetches
 * the needed credentials from the customer vault, and applies the shared token and timeout
 * settings. Call create first and build afterwards.
 */
package com.syratec.agentconsole.email;

import com.syratec.foundation.vault.CustomerVaultManager;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAccountSendDataBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailAccountSendDataBuilder.class);

    /**
     * Passed with each vault id to CustomerVaultManager.getSecret when build resolves credentials,
     * so it must be set before build runs.
     */
    private long tenantId;
    private long profileId;
    private String id;
    private int accountType;
    private String host;
    /**
     * Fields ending in VaultId hold vault ids, not secrets; the secrets are fetched only inside
     * build, and only for ids above zero.
     */
    private long usernameVaultId;
    private long passwordVaultId;
    private String smtpHost;
    private int smtpPort;
    private long smtpUsernameVaultId;
    private long smtpPasswordVaultId;
    private String replyEmailAddress;
    private long timeout;
    private long connTimeout;
    /**
     * Decides the class chosen in build: 2 always gives Exchange data and 1 always gives SMTP
     * data; any other value leaves the choice to accountType.
     */
    private int smtpOutbound;
    private String emailAddressOutbound; //Email address for Outgoing Mail Setting
    private long tokenId;

    /**
     * Private, so instances come only from create, which fills every field from a single
     * result-set row.
     */
    private MailAccountSendDataBuilder(){

    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    /**
     * strip trims surrounding whitespace and passes null through as null, so a blank-padded host
     * column still compares cleanly later.
     */
    public void setHost(String host) {
        this.host = StringUtils.strip(host);
    }

    public void setUsernameVaultId(long usernameVaultId) {
        this.usernameVaultId = usernameVaultId;
    }

    public void setPasswordVaultId(long passwordVaultId) {
        this.passwordVaultId = passwordVaultId;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = StringUtils.strip(smtpHost);
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void setSmtpUsernameVaultId(long smtpUsernameVaultId) {
        this.smtpUsernameVaultId = smtpUsernameVaultId;
    }

    public void setSmtpPasswordVaultId(long smtpPasswordVaultId) {
        this.smtpPasswordVaultId = smtpPasswordVaultId;
    }

    public void setReplyEmailAddress(String replyEmailAddress) {
        this.replyEmailAddress = replyEmailAddress;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setConnTimeout(long connTimeout) {
        this.connTimeout = connTimeout;
    }

    public void setSmtpOutbound(int smtpOutbound) {
        this.smtpOutbound = smtpOutbound;
    }

    public void setEmailAddressOutbound(String emailAddressOutbound) {
        this.emailAddressOutbound = emailAddressOutbound;
    }

    private String getUsername() {
        return getDecryptedValue(usernameVaultId);
    }

    private String getPassword(){

        return getDecryptedValue(passwordVaultId);
    }

    private String getSmtpUsername(){
        return getDecryptedValue(smtpUsernameVaultId);
    }

    private String getSmtpPassword(){
        return getDecryptedValue(smtpPasswordVaultId);
    }

    /**
     * Ids of zero or below return an empty string without calling the vault. JDBC getLong returns
     * 0 for SQL NULL, so an unset credential column becomes "" rather than null.
     */
    private String getDecryptedValue(long vaultId) {
        if(vaultId > 0) {
            return CustomerVaultManager.getSecret(this.tenantId, vaultId);
        }
        return "";
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    public MailAccountSendData build() {
        MailAccountSendData mailAcct = null;
        boolean bInbound = false;
        // && binds tighter than ||. For example, accountType 8 with smtpOutbound 0 gives Exchange,
        // accountType 8 with smtpOutbound 1 gives SMTP, and accountType 3 with smtpOutbound 2
        // gives Exchange.
        if (accountType == 8 && smtpOutbound != 1 || smtpOutbound == 2) { //Exchange
            mailAcct = new ExchangeMailAccountSendData(accountType, host, replyEmailAddress, smtpOutbound, emailAddressOutbound);
            mailAcct.setTenantId(tenantId);
            mailAcct.setProfileId(profileId);
            mailAcct.setId(id);
            // Inbound mode is used only when smtpOutbound is not 2 and no SMTP host is configured;
            // a host of "  " counts as blank because of the trim.
            bInbound = (smtpOutbound == 2) ? false :
                    (smtpHost == null || smtpHost.trim().length() == 0) ? true : false;
            // In outbound mode the SMTP host and SMTP credentials replace the inbound ones. In
            // inbound mode the host passed to the constructor stays in place and the inbound
            // username and password are used.
            if (!bInbound) {
                mailAcct.setHost(smtpHost);
                mailAcct.setUsername(getSmtpUsername());
                mailAcct.setPassword(getSmtpPassword());
            } else {
                mailAcct.setUsername(getUsername());
                mailAcct.setPassword(getPassword());
            }
        } else {
            // The SMTP branch always uses the SMTP host, port and credentials. bInbound stays
            // false here, so the debug log reports "outbound".
            mailAcct = new SmtpMailAccountSendData(tenantId, profileId, id, accountType,
                    smtpHost, smtpPort, getSmtpUsername(), getSmtpPassword(),
                    replyEmailAddress, smtpOutbound, emailAddressOutbound);
        }

        // These settings are applied after either branch, so both subclasses receive the same
        // token id and timeouts.
        mailAcct.setTokenId(tokenId);
        mailAcct.setTimeout(timeout);
        mailAcct.setConnectionTimeout(connTimeout);
        LOGGER.debug("Using {} host info for tenantId[{}] account {}", (bInbound) ? "inbound" : "outbound",
                                                                        mailAcct.getTenantId(), mailAcct);
        return mailAcct;
    }

    /**
     * Reads only the row the cursor is on, so the caller must position it first. tenantId and
     * profileId are unboxed, so passing null throws a NullPointerException. A missing column
     * raises SQLException.
     */
    public static MailAccountSendDataBuilder create(Long tenantId, Long profileId, ResultSet rs) throws SQLException {
        final MailAccountSendDataBuilder builder = new MailAccountSendDataBuilder();
        builder.setTenantId(tenantId);
        builder.setProfileId(profileId);
        builder.setId(rs.getString("id"));
        builder.setAccountType(rs.getInt("accountType"));
        builder.setHost(rs.getString("host"));
        builder.setUsernameVaultId(rs.getLong("usernameVaultId"));
        builder.setPasswordVaultId(rs.getLong("passwordVaultId"));
        builder.setSmtpHost(rs.getString("smtpHost"));
        builder.setSmtpPort(rs.getInt("smtpPort"));
        builder.setSmtpUsernameVaultId(rs.getLong("smtpusernameVaultId"));
        builder.setSmtpPasswordVaultId(rs.getLong("smtppasswordVaultId"));
        builder.setReplyEmailAddress(rs.getString("replyEmailAddress"));
        builder.setTimeout(rs.getLong("timeout"));
        builder.setConnTimeout(rs.getLong("connectiontimeout"));

        builder.setSmtpOutbound(rs.getInt("smtpOutbound"));
        builder.setEmailAddressOutbound(rs.getString("emailAddressOutbound"));

        // The OAuth2 token id is read from the outgoingTokenId column and is later handed to the
        // sender through the built object.
        builder.setTokenId(rs.getLong("outgoingTokenId"));

        return builder;
    }
}
