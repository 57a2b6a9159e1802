package com.syratec.agentconsole.model;

import org.json.JSONObject;

/**
 * One agentnextaction row: the next best action suggested for an item.
 */
public class NextBestAction {

    String id;
    String action;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJSON() {
        JSONObject lvJSON = new JSONObject();
        lvJSON.put("id", id);
        lvJSON.put("action", action);
        return lvJSON;
    }
}
