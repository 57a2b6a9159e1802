/*
 * Turns a chat attachment id into a TranscriptAttachmentInfo by calling the file service's details
 * API and, for files in AVAILABLE status, its download API. Both clients are obtained from
 * CloudConfigurationManager for a domain id converted from the tenant id. checkResponse logs and
 * raises IOException for a non-success code or a missing body, and processAttachment catches every
 * exception and returns null. saveAttachmentIcon copies a classpath resource into a temporary file
 * that is deleted when the JVM exits.
 */
package com.syratec.agentconsole.transcript.service;

import com.syratec.agentconsole.transcript.model.TranscriptAttachmentInfo;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.foundation.discovery.CloudConfigurationManager;
import com.syratec.services.file.api.rest.models.FileDownload;
import com.syratec.services.file.api.rest.models.FileInfo;
import com.syratec.services.file.api.rest.retrofit2.FileDetailsApi;
import com.syratec.services.file.api.rest.retrofit2.FileDownloadApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import retrofit2.Response;

@Component
public class TranscriptAttachmentsService {

    private static final Logger log = LoggerFactory.getLogger(TranscriptAttachmentsService.class);
    private final CloudConfigurationManager cloudConfigurationManager;

    public TranscriptAttachmentsService(CloudConfigurationManager cloudConfigurationManager) {
        this.cloudConfigurationManager = cloudConfigurationManager;
    }

    private void logResponse(Response<?> response) {
        // The status code is logged for every failed response; the error body is read only at
        // debug level.
        log.error("Response code is: {}", response.code());
        if (log.isDebugEnabled() && response.errorBody() != null) {
            try {
                log.debug("Response body is {}", response.errorBody().string());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The success check comes first, so a failed call reports its status code rather than "No
     * response body".
     */
    private void checkResponse(Response<?> response) throws IOException {
        if (!response.isSuccessful()) {
            logResponse(response);
            throw new IOException("Unexpected response code: " + response.code());
        }
        if (response.body() == null) {
            logResponse(response);
            throw new IOException("No response body");
        }
    }

    /**
     * Returns null when either call fails or when the file id or name is empty. A file not in
     * AVAILABLE status still yields an entry with id and name but no URL.
     */
    public TranscriptAttachmentInfo processAttachment(Long tenantId, String attachmentId) {
        try {
            Long domainId = IDConvertor.getInstance().getVCCTenantId(tenantId);
            String domainIdString = String.valueOf(domainId);

            Response<FileInfo> fileDetailsResponse = cloudConfigurationManager
                    .getService(FileDetailsApi.class, domainId)
                    .getFile(domainIdString, attachmentId).execute();
            checkResponse(fileDetailsResponse);
            FileInfo fileInfo = fileDetailsResponse.body();

            // Spring's StringUtils.isEmpty is true for null as well as "", so either case rejects
            // the attachment.
            if (StringUtils.isEmpty(fileInfo.getId()) || StringUtils.isEmpty(fileInfo.getFileName())) {
                log.error("File id or name is empty for attachment [{}]", attachmentId);
                return null;
            }

            TranscriptAttachmentInfo transcriptAttachmentInfo = new TranscriptAttachmentInfo();
            transcriptAttachmentInfo.setId(fileInfo.getId());
            transcriptAttachmentInfo.setName(fileInfo.getFileName());

            if ("AVAILABLE".equals(fileInfo.getStatus())) {
                Response<FileDownload> fileDownloadResponse = cloudConfigurationManager
                        .getService(FileDownloadApi.class, domainId)
                        .downloadFile(String.valueOf(domainId), fileInfo.getFileDownloadId()).execute();
                checkResponse(fileDownloadResponse);
                FileDownload fileDownloadInfo = fileDownloadResponse.body();
                transcriptAttachmentInfo.setUrl(fileDownloadInfo.getDownloadUrl());
            }

            return transcriptAttachmentInfo;
        } catch (Exception e) {
            log.error("Error processing attachment: [{}]: {}", attachmentId, e.getMessage(), e);
        }
        return null;
    }

    public File saveAttachmentIcon(String path, String fileName) throws IOException {
        String id = UUID.randomUUID().toString();
        // A null suffix makes Files.createTempFile use ".tmp", creating the file in the default
        // temporary directory with the random UUID as prefix.
        File iconFile = Files.createTempFile(id, null).toFile();
        iconFile.deleteOnExit();
        // A path starting with '/' is resolved from the classpath root, for example
        // "/template/paperclip.png"; both streams are closed when the copy ends.
        try (final InputStream is = getClass().getResourceAsStream(path + '/' + fileName);
             final FileOutputStream fos = new FileOutputStream(iconFile)) {
            IOUtils.copy(is, fos);
        }
        return iconFile;
    }
}
