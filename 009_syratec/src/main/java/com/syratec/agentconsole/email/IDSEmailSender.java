/*
 * Sends one email through an Exchange server using the Exchange client library. The constructor
 * builds a Service from the account with either basic credentials or an OAuth2 token wrapper.
 * sendImpl runs sendImplInternal and maps the outcome to an int result. Sending goes in stages:
 * build the message, fetch the Outbox to confirm the connection, create the item on the server,
 * upload each attachment against it, then send it, naming Sent Items as the folder. If attachments
 * or the final send fail, the created item is deleted before the exception is rethrown.
 */
package com.syratec.agentconsole.email;

import com.syratec.agentconsole.model.ErrorCodes;
import com.syratec.agentconsole.util.MessageUtil;
import com.syratec.email.util.IDSUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.oauth2.support.TokenServiceWrapperFactory;
import com.independentsoft.exchange.AttachmentId;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.OAuthToken;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.ShapeType;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.StandardFolderId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IDSEmailSender extends EmailSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(IDSEmailSender.class);

    private final Service service;
    private final ExchangeMailAccountSendData account;

    IDSEmailSender(EmailInfo emailInfo, ExchangeMailAccountSendData mailAccount) {
        super(emailInfo, mailAccount);
        account = mailAccount;
        service = createService(mailAccount);
    }

    /**
     * Timeouts are narrowed from long to int for the library setters. Accounts with tokenId above
     * 0 skip username and password; their service is wrapped by the token factory, which is given
     * setToken to install an access token and isAuthenticationFailure to spot a 401 response. The
     * Exchange version is set on whichever service is returned, wrapped or not.
     */
    private static Service createService(ExchangeMailAccountSendData mailAccount) {
        Service service = new Service();
        service.setUrl(mailAccount.getMsExchangeUrl());
        service.setConnectTimeout((int)mailAccount.getConnectionTimeout());
        service.setReadTimeout((int)mailAccount.getTimeout());
        if (!mailAccount.isOAuth2Authentication()) {
            LOGGER.debug("Using basic authentication");
            service.setUsername(mailAccount.getUsername());
            service.setPassword(mailAccount.getPassword());
        } else {
            LOGGER.debug("Using OAuth 2 authentication");
            service = SccAppContextUtil.getService(TokenServiceWrapperFactory.class).wrap(
                    mailAccount.getTenantId(), mailAccount.getTokenId(), service, IDSEmailSender::setToken, IDSEmailSender::isAuthenticationFailure);
        }
        IDSUtils.setExchangeVersion(service);
        return service;
    }

    private static void setToken(Service service, Token token) {
        service.setOAuthToken(new OAuthToken(token.getAccessTokenValue()));
    }

    /**
     * Only ServiceException carries a response code; any other throwable counts as no
     * authentication failure.
     */
    private static boolean isAuthenticationFailure(Throwable t) {
        if (t instanceof ServiceException) {
            ServiceException serviceException = (ServiceException) t;
            return "401".equals(serviceException.getResponseCode());
        }
        return false;
    }

    private static boolean isTimeOutExeption(Throwable t) {
        if (t instanceof ServiceException) {
            ServiceException serviceException = (ServiceException) t;
            return "360".equals(serviceException.getResponseCode());
        }
        return false;
    }

    /**
     * Returns 1 on success. A ServiceException gives 0 for the "360" code, AUTHENTICATION_FAILED
     * for "401" and CONN_FAILED for anything else, and every ServiceException also calls
     * retryLater before returning. Any other exception returns 0 without retryLater. This includes
     * the IllegalArgumentException for a message with no recipients and an IOException from
     * reading an attachment.
     */
    @Override
    int sendImpl() {
        try {
            sendImplInternal();
            return 1;
        } catch (ServiceException e) {
            LOGGER.error("Something wrong with Exchange server --[{}]--, error code is '{}' and fault code is '{}'. Current attempt: [{}]", account, e.getResponseCode(), e.getFaultCode(), emailInfo.getRetryCount(), e);
            int result = 0;
            if (isTimeOutExeption(e)) {
                result = 0;
            } else if (isAuthenticationFailure(e)) {
                result = ErrorCodes.AUTHENTICATION_FAILED;
            } else {
                result = ErrorCodes.CONN_FAILED;
            }
            retryLater();
            return result;
        } catch (Exception e) {
            LOGGER.error("Failed to send Exchange email", e);
            return 0;
        }
    }

    private void sendImplInternal() throws ServiceException, IOException {
        Message message = new Message();
        addRecepients(message);
        message.setFrom(new Mailbox(account.getReplyEmailAddress()));
        message.setSubject(emailInfo.getSubject());
        message.setBody(new Body(emailInfo.getBody(), BodyType.HTML));

        // Threading headers stored for this tenant and item are copied only when present; a
        // missing key leaves that header unset.
        Map<String, String> messageHeader =
                MessageUtil.getEmailHeader(emailInfo.getTenantId(), emailInfo.getItemId());
        if (messageHeader.containsKey("References")) {
            message.setReferences(messageHeader.get("References"));
        }
        if (messageHeader.containsKey("In-Reply-To")) {
            message.setInReplyTo(messageHeader.get("In-Reply-To"));
        }

        // Reply-To is added only for an outbound address longer than 3 characters; for example,
        // "a@b" has length 3 and is skipped.
        if (emailInfo.getMailAccountSendData().getEmailAddressOutbound() != null &&
                emailInfo.getMailAccountSendData().getEmailAddressOutbound().length() > 3) {
            message.getReplyTo().add(new Mailbox(emailInfo.getMailAccountSendData().getEmailAddressOutbound()));
        }

        LOGGER.debug("SENDING EMAIL: Connecting to {}...", emailInfo.getLogString());

        try {
            // The returned folder is not used; fetching the Outbox checks the connection and
            // credentials before anything is created on the server.
            service.getFolder(new StandardFolderId(StandardFolder.OUTBOX), ShapeType.ID);
        }
        catch(ServiceException ex) {
            LOGGER.error("SENDING EMAIL EXCEPTION: Connection FAILED for {}: {}", emailInfo.getLogString(), ex.getMessage(), ex);
            throw ex;
        }

        LOGGER.debug("SENDING EMAIL: Creating message for {}...", emailInfo.getLogString());
        ItemId messageId;
        try {
            // createItem stores the message on the server and returns the id that the attachment
            // uploads and the send call refer to; from here on, a failure must delete it.
            messageId = service.createItem(message);
        }
        catch(ServiceException ex) {
            LOGGER.error("SENDING EMAIL EXCEPTION: Creation of message FAILED for {}: {}", emailInfo.getLogString(), ex.getMessage(), ex);
            throw ex;
        }

        LOGGER.debug("SENDING EMAIL: Message-Id {}", messageId.getId());

        try {
            addAttachments(messageId);
        }
        catch(ServiceException | IOException ex) {
            // Removes the half-built item so a failed attempt does not leave it on the server,
            // then rethrows so sendImpl can map the error.
            deleteCreatedItem(messageId);
            throw ex;
        }
        try {
            service.send(messageId, true, new StandardFolderId(StandardFolder.SENT_ITEMS));
            LOGGER.debug("SENDING EMAIL SUCCESSFUL: {}", emailInfo.getLogString());
        }
        catch(ServiceException ex) {
            LOGGER.error("SENDING EMAIL FAILED: Exception in sending email - {}: {}", emailInfo.getLogString(), ex.getMessage(), ex);
            deleteCreatedItem(messageId);
            throw ex;
        }
    }

    /**
     * Best effort: a failed delete is only logged, so the original exception is the one that
     * propagates.
     */
    private void deleteCreatedItem(final ItemId itemId) {
        try {
            service.deleteItem(itemId);
        } catch(ServiceException ex) {
            LOGGER.warn("SENDING EMAIL - Could not remove unsent message for {}", emailInfo.getLogString(), ex);
        }
    }

    /**
     * Attachments are added one at a time to the item already stored on the server. A file is
     * skipped, and the email still sent, if it has no display name, if its relative disk name
     * resolves outside the upload folder, or if it is missing. A ServiceException, or an
     * IOException from reading a file, aborts the whole send.
     */
    private void addAttachments(final ItemId itemId) throws ServiceException, IOException {
        if(!emailInfo.hasAttachment()) {
            return;
        }

        for(FileUploadInfo fileUpload : emailInfo.getFileUploads()) {
            try {
                final String displayName = fileUpload.getOrigFileName();
                if(displayName == null) continue; // Every file should have a name!

                // An absolute path, when set, is used as is; otherwise diskFileName is joined to
                // the email's upload folder.
                final Path attachmentPath = fileUpload.getAbsoluteFilePath() != null ?
                                                Paths.get(fileUpload.getAbsoluteFilePath()) :
                                                Paths.get(emailInfo.getFtpFullPath(), fileUpload.getDiskFileName());

                // The containment check applies only to the joined path. A disk name of "../x.pdf"
                // under "/data/up/7" normalizes to "/data/up/x.pdf", which lies outside the
                // folder, so the file is skipped.
                if(fileUpload.getAbsoluteFilePath() == null && !isInsideFolder(emailInfo.getFtpFullPath(), attachmentPath)) {
                    LOGGER.warn("File {} is not located in the upload folder, will not be included in email", displayName);
                    continue;
                }

                if(!attachmentPath.toFile().exists()) {
                    LOGGER.warn("File {} no longer exists on NAS, will not be included in email", displayName);
                    continue; // So what? Still send the email with files that we have
                }

                LOGGER.info("SENDING EMAIL - adding attachment: file[{}] size[{}]", attachmentPath, fileUpload.getFileSize());

                final byte[] content = Files.readAllBytes(attachmentPath);
                final FileAttachment attachment = new FileAttachment(content, displayName);
                if(fileUpload.isInline()) {
                    attachment.setInline(true);
                    // The content id is the name before its first dot, so "logo.png" and
                    // "logo.v2.png" both give "logo"; a name with no dot is used whole.
                    attachment.setContentId(StringUtils.substringBefore(displayName, "."));
                }
                AttachmentId attachmentId = service.createAttachment(attachment, itemId);
                // Each upload returns the item's new change key. Storing it in itemId keeps the
                // next upload and the final send on the current key.
                itemId.setChangeKey(attachmentId.getRootItemChangeKey());
            } catch(ServiceException ex) {
                LOGGER.error("SENDING EMAIL - Exception in processing attachments for {}", emailInfo.getLogString(), ex);
                throw ex;
            }
        }
    }

    private static boolean isInsideFolder(final String folder, final Path file) {
        final Path base = Paths.get(folder).toAbsolutePath().normalize();
        final Path target = file.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/data/up2/f" is not inside "/data/up";
        // the folder itself is rejected by the equality check.
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * Splits the to, cc and bcc strings with parseAddress and adds each address as a mailbox. If
     * all three lists are empty it throws IllegalArgumentException, before any server call is
     * made.
     */
    void addRecepients(Message message) {
        for(String to : parseAddress(emailInfo.getToAddresses())) {
            message.getToRecipients().add(new Mailbox(to));
        }
        for(String cc : parseAddress(emailInfo.getCcAddresses())) {
            message.getCcRecipients().add(new Mailbox(cc));
        }
        for(String bcc : parseAddress(emailInfo.getBccAddresses())) {
            message.getBccRecipients().add(new Mailbox(bcc));
        }
        if(message.getToRecipients().isEmpty() && message.getCcRecipients().isEmpty() && message.getBccRecipients().isEmpty()) {
            String noRecipientErr = String.format("Exception - no recipient addresses for tenantId[%s] to[%s]", emailInfo.getTenantId(), emailInfo.getToAddresses());
            throw new IllegalArgumentException(noRecipientErr);
        }
    }

}
