// Stand-in for the file service's file details model, read from JSON.
package com.syratec.services.file.api.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {

    private String id;
    private String fileName;
    /** e.g. {@code AVAILABLE} once the file can be downloaded. */
    private String status;
    private String fileDownloadId;

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public String getFileDownloadId() {
        return fileDownloadId;
    }
}
