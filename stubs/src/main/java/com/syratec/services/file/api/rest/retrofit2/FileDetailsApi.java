// Stand-in for the file service's REST client: reads the details of a stored file.
package com.syratec.services.file.api.rest.retrofit2;

import com.syratec.services.file.api.rest.models.FileInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface FileDetailsApi {

    @GET("file-service/v1/domains/{domainId}/files/{fileId}")
    Call<FileInfo> getFile(@Path("domainId") String domainId, @Path("fileId") String fileId);
}
