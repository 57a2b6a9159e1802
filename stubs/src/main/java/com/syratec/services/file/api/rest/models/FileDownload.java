// Stand-in for the file service's download model, read from JSON.
package com.syratec.services.file.api.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileDownload {

    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
