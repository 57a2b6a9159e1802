/*
 * Three running counters for one media type, grown by the add methods and read by the getters or
 * toJSON.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;

public class WallboardMediaTotals {

    private int inProgress = 0;
    private int assigned = 0;
    private int inQueue = 0;

    public boolean isEmpty() {
        // inQueue is ignored: totals with 4 queued but nothing in progress or assigned still count
        // as empty.
        if (inProgress == 0 && assigned == 0) {
            return true;
        }
        return false;
    }

    public void addInQueue(int total) {
        inQueue += total;
    }

    public void addInProgress(int total) {
        inProgress += total;
    }

    public void addAssigned(int total) {
        assigned += total;
    }

    public JSONObject toJSON() {
        JSONObject lvJSON = new JSONObject();
        // Exceptions are swallowed, so the object returned may hold only the keys put before the
        // failure.
        try {
            lvJSON.put("inQueue", inQueue);
            lvJSON.put("inProgress", inProgress);
            lvJSON.put("assigned", assigned);
        } catch (Exception exc) {
        }
        return lvJSON;
    }

    public int getInProgress() {
        return inProgress;
    }

    public int getAssigned() {
        return assigned;
    }

    public int getInQueue() {
        return inQueue;
    }
}
