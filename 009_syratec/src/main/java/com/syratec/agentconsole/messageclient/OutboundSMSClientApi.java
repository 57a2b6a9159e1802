/*
 * Retrofit interface that POSTs a message map as JSON to a domain's outbound-message endpoint; the
 * Call carries no response body.
 */
package com.syratec.agentconsole.messageclient;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OutboundSMSClientApi {

  @POST("messaging-service/v1/domains/{domainId}/conversations/outboundmessage")
  @Headers("Content-Type: application/json")
  Call<Void> sendOutboundSMS(@Path("domainId") Long domainId, @Body HashMap<String, Object> msg);
}
