/*
 * Sends one email over SMTP with Jakarta Mail for an SmtpMailAccountSendData account. The
 * constructor resolves credentials once, from an OAuth2 token or from the account's username and
 * password. sendImpl then builds a MIME message with a session configured for STARTTLS or implicit
 * SSL, connects and sends. After a connection failure it retries once in the other TLS mode. The
 * token and the revoked flag set during construction are read later by send, and the token can be
 * replaced after an authentication failure.
 */
package com.syratec.agentconsole.email;

import com.syratec.agentconsole.model.ErrorCodes;
import com.syratec.agentconsole.util.MessageUtil;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.OAuth2Utils;
import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtpSender extends EmailSender{
    private static final Logger LOGGER = LoggerFactory.getLogger(SmtpSender.class);

    private final int smtpPort;
    private final String hostname;
    private String username;
    private String password;
    /**
     * Looked up from the application context when the sender is created; getToken and
     * doRefreshToken use it.
     */
    private TokenManager tokenManager = SccAppContextUtil.getService(TokenManager.class);
    private Token token;
    /**
     * Set only by getToken when the token lookup fails with a revoked refresh token; send then
     * stops before trying any connection.
     */
    private boolean isTokenRevoked = false;


    SmtpSender(EmailInfo emailInfo, SmtpMailAccountSendData smtpMailAccount) {
        super(emailInfo, smtpMailAccount);
        this.smtpPort = smtpMailAccount.getSmtpPort();
        this.hostname = smtpMailAccount.getSmtpHost();
        // For OAuth2 the token's username and access-token value act as login and password. If the
        // token cannot be loaded, both become "", so send later reports the credentials as missing
        // unless the token was revoked.
        if (smtpMailAccount.isOAuth2Authentication()) {
            token = getToken(smtpMailAccount.getTenantId(), smtpMailAccount.getTokenId());
            if (token != null) {
                username = token.getUsername();
                password = token.getAccessTokenValue();
            } else {
                username = "";
                password = "";
            }
        } else {
            this.username = smtpMailAccount.getUsername();
            this.password = smtpMailAccount.getPassword();
        }
    }

    @Override
    int sendImpl() {
        try{
            return sendImplInternal();
        } catch (Exception ex){
            LOGGER.error("Unexpected error", ex);
            return 0;
        }
    }

    int sendImplInternal() throws Exception{
        // port 587 starts with STARTTLS, any other port with implicit SSL
        if (this.smtpPort == 587) {
            this.emailInfo.setUseSSL(1);
        } else {
            this.emailInfo.setUseSSL(2);
        }

        // Each sendMessage builds a new message and session, so the retry's flipped useSSL value
        // reaches getSessProperties. For example, port 465 first tries implicit SSL (2) and, if
        // the connection fails, retries with STARTTLS (1).
        int nRet = sendMessage();
        if (nRet == ErrorCodes.CONN_FAILED) {
            LOGGER.debug("Connection failed, retrying Email: {}", emailInfo.getLogString());
            if (emailInfo.getUseSSL() == 1) {
                emailInfo.setUseSSL(2);
            } else {
                emailInfo.setUseSSL(1);
            }
            nRet = sendMessage();
        }
        // 1 means success; any other code, whether from the retry or from a non-connection
        // failure, is logged and returned as is.
        if (nRet != 1){
            LOGGER.debug("Connection failed, giving up on Email: {}", emailInfo.getLogString());
        }
        return nRet;
    }

    private int sendMessage() throws Exception {
        Message message = createSmtpMessage();
        // A return of 0 means the body could not be set, and the message is not sent.
        int nRet = setContentAndAttachment(message);
        if (nRet == 0) {
            return 0;
        }
        return send(message);
    }

    private int setContentAndAttachment(Message message){
        try {
            // With attachments the structure is mixed[wrapper(alternative[html body]), attachment
            // parts...], so the HTML body comes before the files. Without attachments the body is
            // set directly as UTF-8 HTML.
            if(this.emailInfo.hasAttachment() ){
                MimeBodyPart wrap = new MimeBodyPart();
                MimeMultipart multipartMixed = new MimeMultipart("mixed");
                MimeMultipart multipartAlternative = new MimeMultipart("alternative");

                // fill message
                MimeBodyPart messageBodyPart = new MimeBodyPart();

                messageBodyPart.setContent(emailInfo.getBody(), "text/html; charset=UTF-8");

                multipartAlternative.addBodyPart(messageBodyPart);

                wrap.setContent(multipartAlternative);

                multipartMixed.addBodyPart(wrap);

                addAttachments(multipartMixed);

                message.setContent(multipartMixed);
                LOGGER.debug("All attachments added for username[{}]", username);
            }else{
                message.setContent(emailInfo.getBody(), "text/html; charset=UTF-8");
            }
            return 1;
        } catch (MessagingException mex) {
            LOGGER.error("Unexpected error", mex);
            return 0;
        }
    }

    private boolean areCredentialsConfigured(){
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }
    
    private int send(Message message){
        // Checks run in order: a revoked token wins, then usable credentials or an anonymous
        // account lead to a connection attempt, and anything else is an authentication failure.
        if (isTokenRevoked) {
            return ErrorCodes.OAUTH2_TOKEN_REVOKED;
        } else if (areCredentialsConfigured() || mailAccount.isAnonymous()) {
            
            Session s = message.getSession();
            if(s == null){
                // Falls back to the JVM-wide default session built from system properties when the
                // message has none.
                s = Session.getDefaultInstance(System.getProperties(), null);
            }
            
            Transport transport = null;
            try{
                Address[] addresses = message.getAllRecipients();
                
                // createSmtpMessage throws when there are no recipients, so addresses[0] exists.
                // The transport type comes from that first recipient's address type.
                transport = s.getTransport(addresses[0]);
                
                try{
                    LOGGER.debug("Connecting to: {}", emailInfo.getLogString());
                    transport.connect(username, password);
                } catch (AuthenticationFailedException authEx){
                    if (!mailAccount.isOAuth2Authentication()) {
                        LOGGER.error(authEx.getMessage(), authEx);
                        return ErrorCodes.AUTHENTICATION_FAILED;
                    } else {
                        // OAuth2 accounts get one refresh and one reconnect with the new token. An
                        // exception from this reconnect is not handled by the sibling catch below;
                        // the outer catch reports it as CONN_FAILED.
                        token = doRefreshToken(token, tokenManager);
                        if (token == null) {
                            LOGGER.error(authEx.getMessage(), authEx);
                            return ErrorCodes.AUTHENTICATION_FAILED;
                        } else {
                            transport.connect(token.getUsername(), token.getAccessTokenValue());
                        }
                    }
                } catch (MessagingException ex){
                    LOGGER.error("Error while connecting to send email for: {}", emailInfo.getLogString(), ex);
                    // Reporting connection errors as CONN_FAILED lets sendImplInternal retry once
                    // in the other TLS mode.
                    return ErrorCodes.CONN_FAILED;
                }
                LOGGER.debug("Sending to: {}", emailInfo.getLogString());
                transport.sendMessage(message, addresses);
                LOGGER.debug("success: {}", emailInfo.getLogString());
                return 1;
            } catch (Exception ex){
                LOGGER.error("Error while sending email for: {}", emailInfo.getLogString(), ex);
                return ErrorCodes.CONN_FAILED;
            } finally {
                // The transport is closed on every path after it was obtained; a close failure is
                // only logged and does not change the returned code.
                if (transport != null){
                    try {
                        transport.close();
                    } catch (MessagingException e){
                        LOGGER.error("Unexpected error", e);
                    }
                    transport = null;
                }
            }
        } else {
            // Authentication parameter is missing
            return ErrorCodes.AUTHENTICATION_FAILED;
        }
    }
    private Token doRefreshToken(Token token, TokenManager tokenManager) throws TokenException{
        // Both a null token and a failed refresh give null, which send reports as
        // AUTHENTICATION_FAILED.
        if (token == null) {
            return null;
        } else {
            try {
                return tokenManager.refreshToken(token);
            } catch (TokenException e) {
                LOGGER.error("Error while refreshing refresh token for tokenId {}", token.getTokenId(), e);
                return null;
            }
        }
    }
    private void addAttachments(Multipart multipart){
        if(!this.emailInfo.hasAttachment()){
            return;
        }
        for(FileUploadInfo fileUpload : this.emailInfo.getFileUploads()){
            final String fileName = fileUpload.getOrigFileName();

            MimeBodyPart messageBodyPart = new MimeBodyPart();

            final String diskFileName = fileUpload.getDiskFileName();
            // Entries with neither a disk name nor an absolute path are skipped. The absolute path
            // is preferred; otherwise the disk name is resolved under the FTP full path.
            if(diskFileName != null ||  fileUpload.getAbsoluteFilePath() != null){
                final Path attachmentPath = fileUpload.getAbsoluteFilePath() != null ?
                        Paths.get(fileUpload.getAbsoluteFilePath())
                        : Paths.get(emailInfo.getFtpFullPath()).resolve(diskFileName);
                // A missing file is left out with a warning, and the email is still sent without
                // it.
                if(!attachmentPath.toFile().exists()){
                    LOGGER.warn("File {} no longer exists on NAS, will not be included in email", fileName);
                    continue;
                }
                try(InputStream in = Files.newInputStream(attachmentPath)){

                    // ByteArrayDataSource reads the whole file into memory before the part is
                    // added.
                    DataSource source = new ByteArrayDataSource(in, "application/octet-stream");
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(fileName);
                    if ( fileUpload.isInline() ) {
                        // The Content-ID is the original name up to its first dot, so "logo.png"
                        // becomes "<logo>".
                        messageBodyPart.setHeader("Content-ID", "<" + StringUtils.substringBefore(fileUpload.getOrigFileName(),".") + ">");
                        messageBodyPart.setDisposition("inline");
                    }
                    LOGGER.debug("Adding attachment: file{} size{} fileName{}",
                                    attachmentPath, fileUpload.getFileSize(), fileName);
                    multipart.addBodyPart(messageBodyPart);
                } catch (IOException | MessagingException e) {
                    LOGGER.error("Error while processing attachments for {}", emailInfo.getLogString(), e);
                }
            }
        }
    }

    private Session getEmailSession() {
        // Session.getInstance creates a new session each time, so per-send properties never leak
        // into a shared default session.
        return Session.getInstance(getSessProperties());
    }

    private Properties getSessProperties() {
        Properties props = new Properties();
        props.put("mail.smtp.user", emailInfo.getFromAddress());
        props.put("mail.smtp.host", this.hostname);
        props.put("mail.smtp.port", String.valueOf(this.smtpPort));
        props.put("mail.smtp.debug", "true");
        props.put("mail.smtp.sendpartial", "true");
        // SMTP AUTH is requested only for accounts that are not anonymous, matching the credential
        // check in send.
        if (!this.mailAccount.isAnonymous()) {
            props.put("mail.smtp.auth", "true");
        }

        // Both timeouts come from the account; the same read timeout also caps socket writes.
        String timeout = String.valueOf(getMailAccount().getTimeout());
        String connTimeout = String.valueOf(getMailAccount().getConnectionTimeout());

        props.put("mail.smtp.connectiontimeout", connTimeout);
        props.put("mail.smtp.ssl.checkserveridentity", true);
        props.put("mail.smtp.timeout", timeout);
        props.put("mail.smtp.writetimeout", timeout);

        // OAuth2 accounts authenticate with the XOAUTH2 SASL mechanism
        if (this.mailAccount.isOAuth2Authentication()) {
            props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        }

        // useSSL 1 enables and requires STARTTLS and 2 enables implicit SSL; any other value sets
        // neither.
        if(1 == this.emailInfo.getUseSSL()){
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }else if(2 == this.emailInfo.getUseSSL()){
            props.put("mail.smtp.ssl.enable", "true");
        }

        return props;
    }

    // Looks up the OAuth2 token; remembers whether its refresh token was revoked
    private Token getToken(Long tenantId, Long tokenId) {
        try {
            return tokenManager.getToken(tenantId, tokenId);
        } catch (TokenException e) {
            // The revoked flag is recorded here so that send can return OAUTH2_TOKEN_REVOKED
            // without attempting a connection.
            this.isTokenRevoked = OAuth2Utils.isRefreshTokenRevoked(e);
            LOGGER.error("Error getting tokenId {}", tokenId, e);
            return null;
        }
    }

    private Message createSmtpMessage() throws MessagingException {
        Session session = getEmailSession();
        Message message = new MimeMessage(session);

        message.addHeader("Content-type", "multipart/alternative; charset=UTF-8");

        // format style of message text
        message.addHeader("format", "flowed");
        message.addHeader("Content-Transfer-Encoding", "8bit");
        message.setFrom(new InternetAddress(emailInfo.getFromAddress()));
        message.setSubject(emailInfo.getSubject());

        // Reply-To uses the account's outbound address only when it is longer than 3 characters;
        // shorter values are ignored.
        if(emailInfo.getMailAccountSendData().getEmailAddressOutbound() != null
                && emailInfo.getMailAccountSendData().getEmailAddressOutbound().length() > 3){
            message.setReplyTo(new Address[]{ new InternetAddress(emailInfo.getMailAccountSendData().getEmailAddressOutbound())});
        }

        // To list
        if (emailInfo.getToAddresses() != null && emailInfo.getToAddresses().length() > 3) {
            String[] lvAddressArray = parseAddress(emailInfo.getToAddresses());
            if(lvAddressArray.length > 0){
                addRecipient(message, Message.RecipientType.TO, lvAddressArray);
            }
        }

        // cc list
        if (emailInfo.getCcAddresses() != null && emailInfo.getCcAddresses().length() > 3) {
            String[] lvAddressArray = parseAddress(emailInfo.getCcAddresses());
            if(lvAddressArray.length > 0){
                addRecipient(message, Message.RecipientType.CC, lvAddressArray);
            }
        }

        // bcc list
        if (emailInfo.getBccAddresses() != null && emailInfo.getBccAddresses().length() > 3) {
            String[] lvAddressArray = parseAddress(emailInfo.getBccAddresses());
            if(lvAddressArray.length > 0){
                addRecipient(message, Message.RecipientType.BCC, lvAddressArray);
            }
        }

        Address[] addresses = message.getAllRecipients();
        // Raised as SendFailedException, this propagates through sendMessage and sendImplInternal
        // to sendImpl, which returns 0 without retrying.
        if (addresses == null || addresses.length == 0) {
            // email without recipients is not a valid email
            String noRecipientErr = String.format("Exception - no recipient addresses for tenantId[%s] userName[%s] to[%s]",
                    emailInfo.getTenantId(), username, emailInfo.getToAddresses());
            
            throw new SendFailedException(noRecipientErr);
        }

        addHeader(message);
        return message;
    }
    
    private void addRecipient(Message message, final Message.RecipientType type, String[] addressArray) throws MessagingException{
        InternetAddress inetAddress = null;
        String addr = null;
        
        for (String element : addressArray) {
            addr = element;

            if (addr == null || addr.trim().length() == 0) {
                continue;
            }
            inetAddress = new InternetAddress(addr);
            
            message.addRecipient(type, inetAddress);
        }

    }

    private void addHeader(Message message) throws MessagingException{
        // Copies only the References and In-Reply-To headers stored for this tenant and item, so
        // the outgoing mail carries the same thread references; other entries in the map are
        // ignored.
        Map<String, String> messageHeader = MessageUtil.getEmailHeader(emailInfo.getTenantId(), emailInfo.getItemId());
        if (messageHeader.containsKey("References")) {
            message.setHeader("References", messageHeader.get("References"));
        }

        if (messageHeader.containsKey("In-Reply-To")) {
            message.setHeader("In-Reply-To", messageHeader.get("In-Reply-To"));
        }
    }

}
