/*
 * Holds one weighted word of a cluster and serializes its text and weight to JSON. Before storing
 * the text or cluster name, it masks one fixed word case-insensitively.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterWord {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterWord.class);

    String clusterName;

    String text;
    float weight;


    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        try {
            // A null name makes replaceAll throw; the exception is logged and the field keeps its
            // previous value.
            String lvCorrectString = clusterName.replaceAll("(?i)fuck","***k");
            this.clusterName = lvCorrectString;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * clusterName is not written to the JSON, only text and weight.
     */
    public JSONObject toJSON() {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("text", this.text);
            lvJSON.put("weight",this.weight);
            return lvJSON;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return null;
    }

    public ClusterWord(String pText, float weight) {

        // Starting from pText lets a null text be stored as null after replaceAll throws, instead
        // of failing construction.
        String lvCorrectString =pText;

        try {
            lvCorrectString = pText.replaceAll("(?i)fuck","***k");

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        this.text = lvCorrectString;
        this.weight = weight;
    }
}
