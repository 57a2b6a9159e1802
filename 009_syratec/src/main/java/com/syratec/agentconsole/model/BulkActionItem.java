/*
 * Tracks one interaction in a bulk action: a fixed interaction id plus an int status that starts
 * at 0 and can be updated.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;

public class BulkActionItem {
    private final String interactionId;
    private int status;

    public BulkActionItem(String p_interactionId) {
        interactionId = p_interactionId;
        status = 0;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

   public static BulkActionItem fromJSON(JSONObject object) {
        // Only interactionId is read, so status restarts at 0; a missing key makes org.json's
        // getString throw JSONException.
        return  new BulkActionItem(object.getString("interactionId"));
   }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        result.put("interactionId", interactionId);
        result.put("status", status);
        return result;
    }
}
