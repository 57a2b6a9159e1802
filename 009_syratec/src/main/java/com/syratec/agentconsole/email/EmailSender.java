package com.syratec.agentconsole.email;

import com.syratec.agentconsole.notifications.NotificationHandler;
import com.syratec.agentconsole.service.ACServiceHelper;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for sending out emails.
 */
public abstract class EmailSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

    /**
     * READY sends, EXCEPTION drops the email, RETRY queues it again, and NOT_FOUND sends without
     * the missing files.
     */
    enum AttachmentStatus {
        READY,
        EXCEPTION,
        RETRY,
        NOT_FOUND
    }

    final EmailInfo emailInfo;
    final MailAccountSendData mailAccount;

    EmailSender(EmailInfo emailInfo, MailAccountSendData mailAccount) {
        this.emailInfo = emailInfo;
        this.mailAccount = mailAccount;
    }

    /**
     * Sends the email.
     * 0 invalid emailInfo or attachment access exception; nothing sent
     * 1 wait for the attachments to be ready and then send email
     * otherwise the result of sendImpl()
     *
     * @return the send result
     */
    public int send() {
        if (!isValid()) {
            return 0;
        }

        // The status check has side effects. RETRY increments retryCount and queues the email
        // again; READY caches readiness on emailInfo.
        AttachmentStatus attachmentStatus = getAttachmentsStatus();

        if (attachmentStatus == AttachmentStatus.EXCEPTION) {
            LOGGER.error("Attachment access exception: {}", emailInfo.getExceptionMsg());
            return 0;
        }
        if (attachmentStatus == AttachmentStatus.RETRY) {
            LOGGER.debug("Waiting for attachments to be fully uploaded before sending email");
            return 1;
        }
        if (attachmentStatus == AttachmentStatus.NOT_FOUND) {
            // OK, will attempt to send email without attachment(s)
            LOGGER.error("Attachment not found in storage");
        }

        LOGGER.debug("SENDING EMAIL");

        return sendImpl();
    }

    private AttachmentStatus getAttachmentsStatus() {
        if (!emailInfo.hasAttachment()) {
            return AttachmentStatus.READY;
        }

        // The cached ready flag short-circuits the file checks once every file has been confirmed.
        if (!emailInfo.isAttachmentReady() && !areFilesReady(emailInfo)) {
            LOGGER.debug("Attachment not ready for retry: retryCount[{}]", emailInfo.getRetryCount());

            // This is tested before the exception flag, so a missing file wins over a later I/O
            // error in the same check.
            if (!emailInfo.areFilesPresentInStorage()) {
                return AttachmentStatus.NOT_FOUND;
            }

            if (emailInfo.hasFileAccessException()) {
                return AttachmentStatus.EXCEPTION;
            } else {
                // No retry limit is applied in this class.
                retryLater();
                return AttachmentStatus.RETRY;
            }

        }

        // Cached so that later send() calls skip the file system.
        emailInfo.setAttachmentReady(true);
        return AttachmentStatus.READY;
    }

    protected void retryLater() {
        emailInfo.setRetryCount(emailInfo.getRetryCount() + 1);
        ACServiceHelper.addEmailForRetry(emailInfo);
    }

    private boolean isValid() {
        if (emailInfo == null) {
            return false;
        }

        if (!emailInfo.validate()) {
            LOGGER.error("SENDING EMAIL: Invalid configuration, unable to send email for {}", emailInfo.getLogString());
            return false;
        }

        return true;
    }

    abstract int sendImpl();

    /**
     * Notifications are handled with whatever result the account's send returns.
     */
    public static int sendEmail(EmailInfo emailInfo) {
        MailAccountSendData mailAccount = emailInfo.getMailAccountSendData();
        int result = mailAccount.send(emailInfo);
        new NotificationHandler().handleNotifications(result, mailAccount);

        return result;
    }

    // Splits on ',' (or on ';' when there is no comma) and keeps only valid addresses.
    static String[] parseAddress(String address) {
        String[] addrArray;
        if (address != null && !address.trim().isEmpty()) {
            addrArray = address.split(",");
            if (addrArray == null || addrArray.length <= 1) {
                addrArray = address.split(";");
            }
            // add check for valid email addresses
            String emailAddress;
            List<String> validAddresses = new LinkedList<String>();
            for (int i = 0; i < addrArray.length; i++) {
                emailAddress = addrArray[i];
                emailAddress = emailAddress.trim();
                if (!isValidEmailAddress(emailAddress)) {
                    LOGGER.debug("Invalid email address, filtering entry: {}", emailAddress);
                } else {
                    validAddresses.add(emailAddress);
                }
            }
            String[] result = new String[validAddresses.size()];

            return validAddresses.toArray(result);
        }

        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    public static boolean isValidEmailAddress(String email) {
        boolean valid;
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
            valid = true;
        } catch (AddressException ex) {
            valid = false;
        }

        return valid;
    }

    public static boolean areFilesReady(EmailInfo emailInfo) {
        if (!emailInfo.hasAttachment()) {
            return true;
        }

        return areFilesReadyInternal(emailInfo);
    }

    /**
     * Checks that the attachment files exist in storage and have reached their expected size.
     *
     * Records the state of each file so that ready files are not checked again.
     *
     * @param emailInfo
     *            EmailInfo.
     * @return boolean If true, all files exist with full size, else false.
     */
    private static boolean areFilesReadyInternal(EmailInfo emailInfo) {
        // Check all file upload entries for the email.
        for (FileUploadInfo fileInfo : emailInfo.getFileUploads()) {

            String fileName = fileInfo.getDiskFileName();
            if (emailInfo.getFileState(fileName)) {
                // If the file has already been checked with the entry "completed", no need to check again.
                continue;
            }

            try {
                // fullPath ends in '/', so the disk name is appended directly.
                String filePath = fileInfo.getAbsoluteFilePath() != null
                        ? fileInfo.getAbsoluteFilePath()
                        : emailInfo.getFtpFullPath() + fileName;
                long fileSize = Files.size(Paths.get(filePath));
                // A file is ready when its expected size is unknown (0 or less), reached, or the
                // file is inline. Example: expected 2048 with 1024 on disk is not ready, and the
                // loop stops there.
                if (fileInfo.getFileSize() <= 0 || fileSize >= fileInfo.getFileSize() || fileInfo.isInline()) {
                    emailInfo.setFileState(fileName, true);
                } else {
                    // The first such call starts the expiry window in EmailInfo.
                    emailInfo.setLastTS(System.currentTimeMillis());
                    return false;
                }
            } catch (NoSuchFileException nsfEx) {
                LOGGER.warn("File not found, name:{} id:{}", fileName, fileInfo.getUploadId(), nsfEx);

                // A missing file does not stop the loop, so the remaining files are still checked
                // and marked.
                emailInfo.setFilesPresentInStorage(false);
            } catch (IOException ex) {
                String errMsg = String.format("Exception in retrieving filesize info for file[%s]: %s",
                        fileName, emailInfo.getLogString());
                LOGGER.error(errMsg, ex);
                // send() then returns 0 for this email instead of retrying, unless a file was also
                // missing.
                emailInfo.setFileAccessException(true);
                emailInfo.setExceptionMsg(errMsg);

                return false;
            }
        }

        // false if any file was not found; the caller then sends the email without the missing attachment(s)
        return emailInfo.areFilesPresentInStorage();
    }

    public MailAccountSendData getMailAccount() {
        return mailAccount;
    }

    public EmailInfo getEmailInfo() {
        return emailInfo;
    }

}
