/*
 * Holds one interaction's record: an id, campaign, skill and user ids, three integer media codes
 * and a start time. The three media codes become a ChannelType only when asked, and the start time
 * is stored as 1000 times whatever the constructor or setter receives. toString renders every
 * field for logging.
 */
package com.syratec.agentconsole.db.model;

import com.syratec.agentconsole.model.ChannelType;

public class ACDInteractionInfo {
    private String id;
    private Long campaignId;
    private Long skillId;
    private Long userId;
    private int mediaType;
    private int subMediaType;
    private int initialVideo;
    private long startTime;

    /**
     * Leaves every Long field null and every int, startTime included, at 0, so callers fill the
     * record through the setters.
     */
    public ACDInteractionInfo() {
    }

    /**
     * Sets every field except skillId and userId, which stay null until their setters run.
     */
    public ACDInteractionInfo(final String id, final Long campaignId, final int mediaType,
                              final int subMediaType, final int initialVideo, final long startTime) {
        this.id = id;
        this.campaignId = campaignId;
        this.mediaType = mediaType;
        this.subMediaType = subMediaType;
        this.initialVideo = initialVideo;
        // Stores 1000 times the argument, so a start time of 1700 becomes 1700000.
        this.startTime = startTime*1000;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(final Long campaignId) {
        this.campaignId = campaignId;
    }

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(final Long skillId) {
        this.skillId = skillId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(final int mediaType) {
        this.mediaType = mediaType;
    }

    public int getSubMediaType() {
        return subMediaType;
    }

    public void setSubMediaType(final int subMediaType) {
        this.subMediaType = subMediaType;
    }

    /**
     * Returns the raw int code, not a boolean; it is one of the three inputs to getChannelType.
     */
    public int isInitialVideo() {
        return initialVideo;
    }

    public void setInitialVideo(final int initialVideo) {
        this.initialVideo = initialVideo;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Scales by 1000 like the constructor, and getStartTime returns the scaled value, so passing
     * its result back in here multiplies it a second time.
     */
    public void setStartTime(final long startTime) {
        this.startTime = startTime*1000;
    }


    /**
     * Computed on each call from the current mediaType, subMediaType and initialVideo, so later
     * setter changes show up here with no cached value to refresh.
     */
    public ChannelType getChannelType() {
        return ChannelType.from(mediaType, subMediaType, initialVideo);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ACDInteractionInfo [id=");
        builder.append(id);
        builder.append(", campaignId=");
        builder.append(campaignId);
        builder.append(", skillId=");
        builder.append(skillId);
        builder.append(", userId=");
        builder.append(userId);
        builder.append(", mediaType=");
        builder.append(mediaType);
        builder.append(", subMediaType=");
        builder.append(subMediaType);
        builder.append(", initialVideo=");
        builder.append(initialVideo);
        builder.append(", startTime=");
        builder.append(startTime);
        builder.append("]");
        return builder.toString();
    }
}
