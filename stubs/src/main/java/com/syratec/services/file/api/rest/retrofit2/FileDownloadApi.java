// Stand-in for the file service's REST client: gets the download URL of a stored file.
package com.syratec.services.file.api.rest.retrofit2;

import com.syratec.services.file.api.rest.models.FileDownload;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface FileDownloadApi {

    @GET("file-service/v1/domains/{domainId}/downloads/{fileDownloadId}")
    Call<FileDownload> downloadFile(@Path("domainId") String domainId, @Path("fileDownloadId") String fileDownloadId);
}
