package com.syratec.agentconsole.email;

import com.syratec.foundation.SccAppContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EmailInfo.
 */
public class EmailInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailInfo.class);

    /**
     * email expires after being stored for EMAIL_EXPIRED_TIME milliseconds.
     */
    public static final long EMAIL_EXPIRED_TIME = 30 * 60 * 1000; // 30 mins

    /**
     * Once true, EmailSender skips the per-file checks for this email.
     */
    private boolean bAttachmentReady = false;

    /**
     * EmailSender.retryLater increments this each time the email is queued again.
     */
    private int retryCount = 0;

    private Long tenantId;

    private String toAddresses;

    private String ccAddresses;

    private String fromAddress;

    private String subject;

    private String body;

    private int useSSL = 0;

    private String bccAddresses;

    private boolean bFileAccessException = false;

    private String errMsg = null;

    /**
     * Time of the latest check that found a file still incomplete.
     */
    private long lastTS;

    private boolean newEmail = false;

    /**
     * Starts true and becomes false when an attachment is missing from storage. EmailSender then
     * sends without the missing files.
     */
    private boolean filesPresentInStorage = true;

    private String itemId;

    private String fullPath = null;

    private Collection<FileUploadInfo> fileUploads = null;

    /**
     * Keyed by disk file name, and null when there are no attachments. Uploads sharing a disk name
     * share one entry and one ready state.
     */
    private Map<String, Boolean> fileReadyMap = null;

    private final MailAccountSendData mailAcct;

    // time of the first file check
    private long startedFileCheckTS = -1;

    /**
     * mailAcct must not be null, because the reply address is read from it. Construction looks up
     * AttachmentService from the application context, so that context must already be available.
     */
    public EmailInfo(Long tenantId, String toAddresses, String ccAddresses, String bccAddresses, String subject, String body,
                     Collection<FileUploadInfo> fileUploads, MailAccountSendData mailAcct) {
        this.tenantId = tenantId;

        this.fromAddress = mailAcct.getReplyEmailAddress();
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.subject = subject;
        this.body = body;
        this.bccAddresses = bccAddresses;
        this.mailAcct = mailAcct;

        initAttachments(fileUploads);
    }

    public EmailInfo(Long tenantId, String toAddresses, String ccAddresses, String bccAddresses, String subject, String body,
                     JSONArray fileUploads, MailAccountSendData mailAcct) {
        this(tenantId, toAddresses, ccAddresses, bccAddresses, subject, body, toFileUploadCollection(fileUploads), mailAcct);
    }

    /**
     * Entries that fail to parse are logged and dropped, so the result may be shorter than the
     * array.
     */
    private static Collection<FileUploadInfo> toFileUploadCollection(JSONArray array) {
        Collection<FileUploadInfo> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                FileUploadInfo fuInfo = new FileUploadInfo(array.getJSONObject(i));
                result.add(fuInfo);
            } catch (JSONException e) {
                LOGGER.error("Unexpected error", e);
            }
        }

        return result;
    }

    /**
     * fullPath is resolved even without attachments. Null or empty uploads leave both fileUploads
     * and fileReadyMap null, which the other methods read as "no attachments".
     */
    private void initAttachments(Collection<FileUploadInfo> fileUploads) {
        AttachmentService service = SccAppContextUtil.getService(AttachmentService.class);
        fullPath = service.getEmailAttachmentsPath(getTenantId());
        if (CollectionUtils.isNotEmpty(fileUploads)) {
            fileReadyMap = new HashMap<>();
            this.fileUploads = fileUploads;
            for (FileUploadInfo fileUpload : fileUploads) {
                fileReadyMap.put(fileUpload.getDiskFileName(), false);
            }
        }
    }

    /**
     * Gets the tenantId.
     * 
     * @return The tenantId.
     */
    public Long getTenantId() {
        return this.tenantId;
    }

    /**
     * Sets the tenantId.
     * 
     * @param tenantId
     *            The tenantId.
     */
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Gets the toAddresses.
     * 
     * @return The toAddresses.
     */
    public String getToAddresses() {
        return this.toAddresses;
    }

    /**
     * Sets the toAddresses.
     * 
     * @param toAddresses
     *            The toAddresses.
     */
    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }

    /**
     * Gets the ccAddresses.
     * 
     * @return The ccAddresses.
     */
    public String getCcAddresses() {
        return this.ccAddresses;
    }

    /**
     * Sets the ccAddresses.
     * 
     * @param ccAddresses
     *            The ccAddresses.
     */
    public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    /**
     * Gets the fromAddress.
     * 
     * @return The fromAddress.
     */
    public String getFromAddress() {
        return this.fromAddress;
    }

    /**
     * Sets the fromAddress.
     * 
     * @param fromAddress
     *            The fromAddress.
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
     * Gets the subject.
     * 
     * @return The subject.
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * Sets the subject.
     * 
     * @param subject
     *            The subject.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Gets the body.
     * 
     * @return The body.
     */
    public String getBody() {
        return this.body;
    }

    /**
     * Sets the body.
     * 
     * @param body
     *            The body.
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Gets the fileUploads.
     * 
     * @return The fileUploads.
     */
    public Collection<FileUploadInfo> getFileUploads() {
        return this.fileUploads;
    }

    /**
     * Gets the useSSL.
     * 
     * @return The useSSL.
     */
    public int getUseSSL() {
        return useSSL;
    }

    /**
     * Sets the useSSL.
     * 
     * @param useSSL
     *            The useSSL.
     */
    public void setUseSSL(int useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * Gets the bccAddresses.
     * 
     * @return The bccAddresses.
     */
    public String getBccAddresses() {
        return this.bccAddresses;
    }

    /**
     * Sets the bccAddresses.
     * 
     * @param bccAddresses
     *            The bccAddresses.
     */
    public void setBccAddresses(String bccAddresses) {
        this.bccAddresses = bccAddresses;
    }

    /**
     * Gets the retryCount.
     * 
     * @return The retryCount.
     */
    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Sets the retryCount.
     * 
     * @param count
     *            The retryCount.
     */
    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    /**
     * This method checks if the email has any attachment.
     * 
     * @return boolean If true, this email has an attachment, else no attachment.
     */
    public boolean hasAttachment() {
        return CollectionUtils.isNotEmpty(fileUploads);
    }

    /**
     * This method returns the path of the tenant's email attachments directory.
     * 
     * @return String The attachments directory path.
     */
    public String getFtpFullPath() {
        return fullPath;
    }

    /**
     * This method checks if the attachment is ready for processing.
     * 
     * @return boolean
     */
    public boolean isAttachmentReady() {
        return bAttachmentReady;
    }

    /**
     * This method sets the attachment ready boolean value.
     * 
     * @param bReady The flag.
     */
    public void setAttachmentReady(boolean bReady) {
        this.bAttachmentReady = bReady;
    }

    /**
     * This method set the file state based on whether the file is ready or not.
     * 
     * @param fileName String The filename
     * @param ready boolean The flag for whether the file is ready or not. true - ready.
     */
    public void setFileState(String fileName, boolean ready) {
        // Only disk names registered at construction are tracked; unknown names are ignored.
        if (fileReadyMap == null) {
            return;
        }
        if (fileReadyMap.containsKey(fileName)) {
            fileReadyMap.put(fileName, ready);
        }
    }

    /**
     * This method checks whether the file is ready or not. true - ready.
     * 
     * @param fileName String The file name.
     * 
     * @return boolean True is the file is ready, false otherwise.
     */
    public boolean getFileState(String fileName) {
        if (fileReadyMap == null) {
            return false;
        }
        if (fileReadyMap.containsKey(fileName)) {
            // Values are never null here, since entries are only put with a primitive boolean.
            return fileReadyMap.get(fileName);
        }
        return false;
    }

    /**
     * This method checks whether the email has any attachment file access exception.
     * 
     * @return boolean If true, the email has attachment file access exception, else false.
     */
    public boolean hasFileAccessException() {
        return bFileAccessException;
    }

    /**
     * This method sets the attachment file access exception.
     * 
     * @param bFlag boolean The flag.
     */
    public void setFileAccessException(boolean bFlag) {
        bFileAccessException = bFlag;
    }

    /**
     * This method sets the exception message.
     * 
     * @param errMsg The error message.
     */
    public void setExceptionMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * This method retrieves the exception message.
     * 
     * @return The error message.
     */
    public String getExceptionMsg() {
        return errMsg;
    }

    /**
     * Gets the lastTS.
     * 
     * @return The lastTS.
     */
    public long getLastTS() {
        return this.lastTS;
    }

    public MailAccountSendData getMailAccountSendData() {
        return mailAcct;
    }

    /**
     * This method saves the last TS of checking the attachment files.
     * 
     * @param ts long The last time stamp.
     */
    public void setLastTS(long ts) {
        // Only the first call with a positive timestamp starts the expiry window; later calls only
        // move lastTS. A value of 0 or less counts as unset.
        if (startedFileCheckTS <= 0) {
            startedFileCheckTS = ts; // save the time stamp if it was not set.
        }

        lastTS = ts;
    }

    public String getLogString() {
        return String.format("useSSL[%s] newEmail[%s] attachments[%s] mailAcct %s",
                useSSL, isNewEmail(), hasAttachment(), mailAcct);
    }

    public String getShortLogString() {
        return String.format("newEmail[%s] mailAcct %s", isNewEmail(), mailAcct);
    }

    /**
     * This method validates the essential fields in the EmailInfo and returns whether it is valid.
     * 
     * @return boolean
     */
    public boolean validate() {
        return mailAcct.validate()
                && (!isEmpty(toAddresses) || !isEmpty(ccAddresses) || !isEmpty(bccAddresses));
    }

    /**
     * This method returns if the email has expired for file attachment checking.
     * 
     * @return boolean True - if the email has expired. False otherwise.
     */
    public boolean hasEmailExpired() {

        // Nothing expires until a file check has recorded a time. Example: first check at T; the
        // email has expired once now > T + 1,800,000 ms.
        if (startedFileCheckTS <= 0) {
            return false; // not set then do not expire
        }

        long ts = System.currentTimeMillis();
        return ts > startedFileCheckTS + EMAIL_EXPIRED_TIME;
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * This method returns the newEmail flag.
     * 
     * @return boolean The newEmail flag.
     */
    public boolean isNewEmail() {
        return newEmail;
    }

    /**
     * This method set newEmail flag.
     * 
     * @param newEmail The newEmail flag.
     */
    public void setNewEmail(boolean newEmail) {
        this.newEmail = newEmail;
    }

    /**
     * This method returns the item id.
     * 
     * @return The item id.
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * This method sets the item id.
     * 
     * @param itemId The item id.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * This method checks whether the files for the email are present in the storage.
     * 
     * @return True if the files for the email are present in the storage, false otherwise.
     */
    public boolean areFilesPresentInStorage() {
        return filesPresentInStorage;
    }

    /**
     * This method sets the flag of whether files for the email are present in the storage.
     * 
     * @param filePresentInStorage Flag of whether files for the email are present in the storage.
     */
    public void setFilesPresentInStorage(boolean filePresentInStorage) {
        this.filesPresentInStorage = filePresentInStorage;
    }
}
