// Stand-in for the search service's body of a tags (sentiment, spam, topic) update event.
package com.syratec.search.api;

public class TagsUpdateBody {

    private double sentiment;
    private double spam;
    private String topicName;

    public double getSentiment() {
        return sentiment;
    }

    public void setSentiment(double sentiment) {
        this.sentiment = sentiment;
    }

    public double getSpam() {
        return spam;
    }

    public void setSpam(double spam) {
        this.spam = spam;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public String toString() {
        return "TagsUpdateBody[sentiment=" + sentiment + ", spam=" + spam + ", topicName=" + topicName + "]";
    }
}
