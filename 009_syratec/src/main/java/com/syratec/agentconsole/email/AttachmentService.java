/*
 * Manages email attachment files under a per-tenant directory built from the agentconsole ftp_path
 * setting. Both the move and the copy resolve a stored root-relative disk file name against that
 * directory and require the source to stay inside it. They then place the file under the
 * interaction's outbound folder with a unique name and check that the target stays there too. The
 * move updates the existing upload's disk file name, while the copy registers a new upload and
 * returns its details as JSON. Failures are logged, and the caller gets back the unchanged name or
 * an empty JSON object.
 */
package com.syratec.agentconsole.email;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.FileUtil;
import com.syratec.foundation.SccAppConfigService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentService {
    /**
     * The arguments are the ftp root and the tenant id: root /data and tenant 42 give
     * /data/tenants/42/emailAttachments/, whose trailing slash lets EmailInfo append a disk file
     * name directly.
     */
    private static final String ATTACHMENT_UL_PATH = "%s/tenants/%s/emailAttachments/";

    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentService.class);

    @Autowired
    private SCCDataService dataService;

    @Autowired
    private SccAppConfigService configService;

    public String getEmailAttachmentsPath(long tenantId) {
        String ftpPath = configService.getAppSvcSetting("agentconsole").getString("ftp_path");
        return String.format(ATTACHMENT_UL_PATH, ftpPath, tenantId);
    }

    /**
     * Returns the new root-relative name after a successful move and otherwise the name it was
     * given, so an unchanged result means nothing moved.
     */
    public String moveAttachmentToInteractionDirectory(long tenantId, String interactionId, String uploadId,
            String diskFileName, String originalFileName) {
        if (diskFileName == null) {
            LOGGER.error("Unable to get disk file name for tenant[{}], uploadId[{}]", tenantId, uploadId);
            return diskFileName;
        }

        // Stored names are relative to the root, so a name that begins with the interaction id
        // directory is treated as already moved.
        if (diskFileName.startsWith(interactionId + "/") || diskFileName.startsWith(interactionId + File.separator)) {
            LOGGER.debug("Attachment is already under interaction directory, nothing to do");
            return diskFileName;
        }

        try {
            // Canonicalised so the containment checks below compare resolved paths rather than raw
            // strings with .. segments or links.
            File attachmentsDirectory = new File(getEmailAttachmentsPath(tenantId)).getCanonicalFile();
            File targetDirectory = new File(attachmentsDirectory, interactionId + "/outbound");

            if (!targetDirectory.exists()) {
                boolean result = targetDirectory.mkdirs();
                if (!result) {
                    LOGGER.error("Unable to create target directory [{}]", targetDirectory);
                    return diskFileName;
                }
            }

            // A stored name such as ../x resolves outside the root here and is rejected by the
            // containment check below.
            File file = new File(attachmentsDirectory, diskFileName).getCanonicalFile();
            if (!file.exists()) {
                LOGGER.error("File [{}] does not exist for tenant[{}], uploadId[{}]", diskFileName, tenantId, uploadId);

                return diskFileName;
            }

            if (!FilenameUtils.directoryContains(attachmentsDirectory.getCanonicalPath(), file.getCanonicalPath())) {
                LOGGER.error("File [{}] resides outside of attachments directory", diskFileName);
                return diskFileName;
            }

            // A null or empty originalFileName falls back to the disk file's own name.
            String targetFileName = StringUtils.isNotEmpty(originalFileName) ? originalFileName : file.getName();
            File targetFile = FileUtil.generateFileWithUniqueName(new File(targetDirectory, targetFileName));

            // Checked again because originalFileName comes from the caller and could hold path
            // segments that would leave the outbound folder.
            if (!FilenameUtils.directoryContains(targetDirectory.getCanonicalPath(), targetFile.getCanonicalPath())) {
                LOGGER.error("Target file [{}] is not inside interaction directory", targetFile);
                return diskFileName;
            }

            LOGGER.debug("File[{}] will be moved to new location [{}]", file, targetFile);
            // Without options, move throws FileAlreadyExistsException if the target exists; that
            // is caught below and the old name is returned.
            Files.move(file.toPath(), targetFile.toPath());

            LOGGER.debug("File has been moved successfully");
            // For interaction 7 this yields 7/outbound/report.pdf, the form the early-return check
            // recognises on a later call.
            diskFileName = attachmentsDirectory.toPath().relativize(targetFile.toPath()).toString();

            // The record is updated only after the move succeeded.
            dataService.updateDiskFileName(tenantId, uploadId, diskFileName);

        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return diskFileName;
    }

    /**
     * There is no already-moved shortcut here, so every successful call creates another copy and
     * another upload record.
     */
    public JSONObject copyFileToInteractionDirectory(long tenantId, String interactionId, String diskFileName) {
        // Stays empty on every failure path, so callers test for uploadId instead of catching an
        // exception.
        JSONObject jsonObj = new JSONObject();

        try {
            File attachmentsDirectory = new File(getEmailAttachmentsPath(tenantId)).getCanonicalFile();
            File targetDirectory = new File(attachmentsDirectory, interactionId + "/outbound");

            if (!targetDirectory.exists()) {
                boolean result = targetDirectory.mkdirs();
                if (!result) {
                    LOGGER.error("Unable to create target directory [{}]", targetDirectory);
                    return jsonObj;
                }
            }

            File file = new File(attachmentsDirectory, diskFileName).getCanonicalFile();
            if (!file.exists()) {
                LOGGER.error("File [{}] does not exist for tenant[{}]", diskFileName, tenantId);
                return jsonObj;
            }

            if (!FilenameUtils.directoryContains(attachmentsDirectory.getCanonicalPath(), file.getCanonicalPath())) {
                LOGGER.error("File [{}] resides outside of attachments directory", diskFileName);
                return jsonObj;
            }

            // The copy keeps the source's own name, so no caller-supplied name can steer the
            // target path.
            String targetFileName = file.getName();
            File targetFile = FileUtil.generateFileWithUniqueName(new File(targetDirectory, targetFileName));

            if (!FilenameUtils.directoryContains(targetDirectory.getCanonicalPath(), targetFile.getCanonicalPath())) {
                LOGGER.error("Target file [{}] is not inside interaction directory", targetFile);
                return jsonObj;
            }

            LOGGER.debug("File[{}] will be moved to new location [{}]", file, targetFile);
            //Copied rather than moved, so the original file stays in place.
            Files.copy(file.toPath(), targetFile.toPath());

            LOGGER.debug("File has been copied successfully");
            // A null uploadId leaves the JSON empty even though the copied file already exists on
            // disk.
            String uploadId = dataService.addAttachmentToFileUpload(tenantId, targetFile.getName(),
                    attachmentsDirectory.toPath().relativize(targetFile.toPath()).toString(), targetFile.length());

            //return the stored file entry in the json response.
            if (uploadId != null) {
                LOGGER.debug("File details saved to DB successfully");
                // diskFileName below repeats the same root-relative path that was stored with the
                // record.
                jsonObj.put("uploadId", uploadId);
                jsonObj.put("tenantId", tenantId);
                jsonObj.put("fileSize", targetFile.length());
                jsonObj.put("origFileName", targetFile.getName());
                jsonObj.put("diskFileName", attachmentsDirectory.toPath().relativize(targetFile.toPath()).toString());
            }

        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return jsonObj;
    }
}
