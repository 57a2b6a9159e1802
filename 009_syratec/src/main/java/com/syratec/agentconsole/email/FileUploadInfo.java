/*
 * Holds one uploaded file to attach to an email: its display name, on-disk name or absolute path,
 * size, and whether it is shown inline. Instances come either from the no-argument constructor
 * plus setters or from a JSON object, and IDSEmailSender reads them when it adds attachments.
 */
package com.syratec.agentconsole.email;

import com.syratec.foundation.utility.JSONUtil;

import org.json.JSONObject;

public class FileUploadInfo {

    private String uploadId;
    private long userId;
    private String origFileName;
    private String diskFileName;
    private String absoluteFilePath;
    private long fileSize;
    private boolean inline;

    public FileUploadInfo() {}

    /**
     * Only origFileName, diskFileName, fileSize and inline are read. uploadId and userId keep
     * their defaults, fileSize stays 0 when its key is absent, and inline defaults to false.
     */
    public FileUploadInfo(JSONObject jsonObj) {

        origFileName = JSONUtil.getString(jsonObj, "origFileName");
        diskFileName = JSONUtil.getString(jsonObj, "diskFileName");

        if(jsonObj.has("fileSize")) {
            fileSize = JSONUtil.getLong(jsonObj, "fileSize");
        }

        inline = JSONUtil.getBoolean(jsonObj, "inline", false);
        // With no absolute path, IDSEmailSender resolves diskFileName inside the email's upload
        // folder and checks that the result stays there.
        absoluteFilePath = null;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUserId() {
        return userId;
    }

    public String getOrigFileName() {
        return origFileName;
    }

    public String getDiskFileName() {
        return diskFileName;
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isInline() {
        return inline;
    }

    public void setUploadId(final String uploadId) {
        this.uploadId = uploadId;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }

    public void setOrigFileName(final String origFileName) {
        this.origFileName = origFileName;
    }

    public void setDiskFileName(final String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public void setAbsoluteFilePath(final String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public void setInline(final boolean inline) {
        this.inline = inline;
    }
}
