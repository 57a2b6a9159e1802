package com.syratec.agentconsole.model;

import org.json.JSONObject;

/**
 * One automatedrules row: an automated rule that matched an item, with its priority and the tag
 * it posts.
 */
public class Rule {

    String id;
    int priority;
    String tag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJSON() {
        JSONObject lvJSON = new JSONObject();
        lvJSON.put("id", id);
        lvJSON.put("priority", priority);
        lvJSON.put("tag", tag);
        return lvJSON;
    }
}
