/*
 * Holds one detected topic cluster, meaning its topic id, name and weighted words, and renders
 * those words as a JSON array of text and weight objects.
 */
package com.syratec.agentconsole.model;

import java.util.List;

import org.json.JSONArray;

public class ClusterConversation {

    Long topicId;
    String clusterName;

    List<ClusterWord> listOfWords;

    /**
     * Adds one element per word in list order, using ClusterWord.toJSON. setListOfWords must have
     * been given a non-null list before this runs.
     */
    public JSONArray getCloud() {
        JSONArray lvCloud = new JSONArray();
        for (ClusterWord lvElement : listOfWords) {
            lvCloud.put(lvElement.toJSON());
        }


        return lvCloud;
    }

    public Long getTopicId() {
        return topicId;
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setListOfWords(List<ClusterWord> listOfWords) {
        this.listOfWords = listOfWords;
    }

    public List<ClusterWord> getListOfWords() {
        return listOfWords;
    }
}
