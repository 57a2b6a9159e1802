/*
 * Snapshot of one user's per-media status ids, set once through the constructor and turned into a
 * JSON object by toJSON; no setters or getters are defined.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;

public class VCCStatus {

    /**
     * Sent under the key orgId in the JSON, not as tenantId.
     */
    String tenantId;
    String userId;
    String username;
    /**
     * The seven status ids are primitives, so each is always written to the JSON, even when 0.
     */
    int emailStatusId;
    int chatStatusId;
    int socialStatusId;
    int onlineWorkitemStatusId;
    int offlineWorkitemStatusId;
    int caseStatusId;
    int smsStatusId;

    public VCCStatus(String tenantId,String userId,String username,int emailStatusId,int chatStatusId,int socialStatusId,int onlineWorkitemStatusId,int offlineWorkitemStatusId,int caseStatusId, int smsStatusId) {
        super();
        this.tenantId = tenantId;
        this.userId = userId;
        this.username = username;
        this.emailStatusId = emailStatusId;
        this.chatStatusId = chatStatusId;
        this.socialStatusId = socialStatusId;
        this.onlineWorkitemStatusId = onlineWorkitemStatusId;
        this.offlineWorkitemStatusId = offlineWorkitemStatusId;
        this.caseStatusId = caseStatusId;
        this.smsStatusId = smsStatusId;
    }

    public JSONObject toJSON() {
        try {
            JSONObject lvJSON = new JSONObject();
            // With org.json a null String value removes the key instead of storing null, so a null
            // tenantId, userId or username is omitted from the output.
            lvJSON.put("orgId",                   tenantId);
            lvJSON.put("userId",                  userId);
            lvJSON.put("username",                username);
            lvJSON.put("emailStatusId",           emailStatusId);
            lvJSON.put("chatStatusId",            chatStatusId);
            lvJSON.put("socialStatusId",          socialStatusId);
            lvJSON.put("onlineWorkitemStatusId",  onlineWorkitemStatusId);
            lvJSON.put("offlineWorkitemStatusId", offlineWorkitemStatusId);
            lvJSON.put("caseStatusId",            caseStatusId);
            lvJSON.put("smsStatusId",             smsStatusId);
            return lvJSON;
        } catch (Exception exc) {
            // Any exception while building discards the partial object and returns null, so
            // callers must handle a null result.
            return null;
        }
    }
}
