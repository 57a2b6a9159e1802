package com.syratec.agentconsole.db.model;

/**
 * Social-profile settings and polling state for one profile id. toString lists every field except
 * the four token fields, so printing an instance never shows their values. Keep it that way when
 * adding fields.
 */
public class ProfileInformation {
    private Long id;
    private String name;
    /**
     * Token fields start null, while fbHandleName, customSource and fbUserId start as "". A check
     * for "not set" must test null for the tokens and emptiness for the other strings.
     */
    private String twitterAccesstoken = null;
    private String twitterAccessTokenSecrect = null;
    private String facebookAccesstoken = null;
    private String fbFanPageAccessToken = null;
    private String fbHandleName = "";
    /**
     * Starts at -1, unlike fbLastComment, fbLastDirectMessage and
     * facebookDirectMessagesLastMsgTime, which start at 0.
     */
    private Long fbLastCheck = -1L;
    private String customSource = "";
    private String fbUserId = "";
    private Long fbLastComment = 0L;
    private Long fbLastDirectMessage = 0L;
    /**
     * Int flags, not booleans. fanpageEnabled, aSenable and facebookDirectMessages default to 0,
     * while facebookFanPageDirectMessages defaults to 1.
     */
    private int fanpageEnabled = 0;
    private int aSenable = 0;
    /**
     * Defaults to 30. The constructor does not change it.
     */
    private int aShistoricalAgeForAgentMatchInDays = 30;
    private int facebookDirectMessages = 0;
    private int facebookFanPageDirectMessages = 1;
    private Long facebookDirectMessagesLastMsgTime = 0L;

    /**
     * Sets only id and name. Every other field keeps its initializer shown above until a setter
     * runs.
     */
    public ProfileInformation(final Long id, final String name) {

        this.id = id;
        this.name = name;
    }

    /**
     * @return the fbFanPageAccessToken
     */
    public String getFbFanPageAccessToken() {
        return fbFanPageAccessToken;
    }

    /**
     * @param fbFanPageAccessToken
     *            the fbFanPageAccessToken to set
     */
    public void setFbFanPageAccessToken(final String fbFanPageAccessToken) {
        this.fbFanPageAccessToken = fbFanPageAccessToken;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the twitterAccesstoken
     */
    public String getTwitterAccesstoken() {
        return twitterAccesstoken;
    }

    /**
     * @param twitterAccesstoken
     *            the twitterAccesstoken to set
     */
    public void setTwitterAccesstoken(final String twitterAccesstoken) {
        this.twitterAccesstoken = twitterAccesstoken;
    }

    /**
     * @return the twitterAccessTokenSecrect
     */
    public String getTwitterAccessTokenSecrect() {
        return twitterAccessTokenSecrect;
    }

    /**
     * @param twitterAccessTokenSecrect
     *            the twitterAccessTokenSecrect to set
     */
    public void setTwitterAccessTokenSecrect(final String twitterAccessTokenSecrect) {
        this.twitterAccessTokenSecrect = twitterAccessTokenSecrect;
    }

    /**
     * @return the facebookAccesstoken
     */
    public String getFacebookAccesstoken() {
        return facebookAccesstoken;
    }

    /**
     * @param facebookAccesstoken
     *            the facebookAccesstoken to set
     */
    public void setFacebookAccesstoken(final String facebookAccesstoken) {
        this.facebookAccesstoken = facebookAccesstoken;
    }

    /**
     * @return the fbHandleName
     */
    public String getFbHandleName() {
        return fbHandleName;
    }

    /**
     * @param fbHandleName
     *            the fbHandleName to set
     */
    public void setFbHandleName(final String fbHandleName) {
        this.fbHandleName = fbHandleName;
    }

    /**
     * @return the fbLastCheck
     */
    public Long getFbLastCheck() {
        return fbLastCheck;
    }

    /**
     * @param fbLastCheck
     *            the fbLastCheck to set
     */
    public void setFbLastCheck(final Long fbLastCheck) {
        // The Long setters accept null, which replaces the non-null default. Getters can then
        // return null, and unboxing that value throws NullPointerException.
        this.fbLastCheck = fbLastCheck;
    }

    /**
     * @return the customSource
     */
    public String getCustomSource() {
        return customSource;
    }

    /**
     * @param customSource
     *            the customSource to set
     */
    public void setCustomSource(final String customSource) {
        this.customSource = customSource;
    }

    /**
     * @return the fbUserId
     */
    public String getFbUserId() {
        return fbUserId;
    }

    /**
     * @param fbUserId
     *            the fbUserId to set
     */
    public void setFbUserId(final String fbUserId) {
        this.fbUserId = fbUserId;
    }

    /**
     * @return the fbLastComment
     */
    public Long getFbLastComment() {
        return fbLastComment;
    }

    /**
     * @param fbLastComment
     *            the fbLastComment to set
     */
    public void setFbLastComment(final Long fbLastComment) {
        this.fbLastComment = fbLastComment;
    }

    /**
     * @return the fbLastDirectMessage
     */
    public Long getFbLastDirectMessage() {
        return fbLastDirectMessage;
    }

    /**
     * @param fbLastDirectMessage
     *            the fbLastDirectMessage to set
     */
    public void setFbLastDirectMessage(final Long fbLastDirectMessage) {
        this.fbLastDirectMessage = fbLastDirectMessage;
    }

    /**
     * @return the fanpageEnabled
     */
    public int getFanpageEnabled() {
        return fanpageEnabled;
    }

    /**
     * @param fanpageEnabled
     *            the fanpageEnabled to set
     */
    public void setFanpageEnabled(final int fanpageEnabled) {
        this.fanpageEnabled = fanpageEnabled;
    }

    /**
     * @return the aSenable
     */
    public int getASenable() {
        return aSenable;
    }

    /**
     * @param aSenable
     *            the aSenable to set
     */
    public void setASenable(final int aSenable) {
        this.aSenable = aSenable;
    }

    /**
     * @return the aShistoricalAgeForAgentMatchInDays
     */
    public int getAShistoricalAgeForAgentMatchInDays() {
        return aShistoricalAgeForAgentMatchInDays;
    }

    /**
     * @param aShistoricalAgeForAgentMatchInDays
     *            the aShistoricalAgeForAgentMatchInDays to set
     */
    public void setAShistoricalAgeForAgentMatchInDays(final int aShistoricalAgeForAgentMatchInDays) {
        this.aShistoricalAgeForAgentMatchInDays = aShistoricalAgeForAgentMatchInDays;
    }

    /**
     * @return the facebookDirectMessages
     */
    public int getFacebookDirectMessages() {
        return facebookDirectMessages;
    }

    /**
     * @param facebookDirectMessages
     *            the facebookDirectMessages to set
     */
    public void setFacebookDirectMessages(final int facebookDirectMessages) {
        this.facebookDirectMessages = facebookDirectMessages;
    }

    /**
     * @return the facebookFanPageDirectMessages
     */
    public int getFacebookFanPageDirectMessages() {
        return facebookFanPageDirectMessages;
    }

    /**
     * @param facebookFanPageDirectMessages
     *            the facebookFanPageDirectMessages to set
     */
    public void setFacebookFanPageDirectMessages(final int facebookFanPageDirectMessages) {
        this.facebookFanPageDirectMessages = facebookFanPageDirectMessages;
    }

    /**
     * @return the facebookDirectMessagesLastMsgTime
     */
    public Long getFacebookDirectMessagesLastMsgTime() {
        return facebookDirectMessagesLastMsgTime;
    }

    /**
     * @param facebookDirectMessagesLastMsgTime
     *            the facebookDirectMessagesLastMsgTime to set
     */
    public void setFacebookDirectMessagesLastMsgTime(
            final Long facebookDirectMessagesLastMsgTime) {
        this.facebookDirectMessagesLastMsgTime = facebookDirectMessagesLastMsgTime;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The labels ASenable and AShistoricalAgeForAgentMatchInDays are spelled differently from
        // the field names. Tokens are left out on purpose.
        final StringBuilder builder = new StringBuilder();
        builder.append("ProfileInformation [id=");
        builder.append(id);
        builder.append(", name=");
        builder.append(name);
        builder.append(", fbHandleName=");
        builder.append(fbHandleName);
        builder.append(", fbLastCheck=");
        builder.append(fbLastCheck);
        builder.append(", customSource=");
        builder.append(customSource);
        builder.append(", fbUserId=");
        builder.append(fbUserId);
        builder.append(", fbLastComment=");
        builder.append(fbLastComment);
        builder.append(", fbLastDirectMessage=");
        builder.append(fbLastDirectMessage);
        builder.append(", fanpageEnabled=");
        builder.append(fanpageEnabled);
        builder.append(", ASenable=");
        builder.append(aSenable);
        builder.append(", AShistoricalAgeForAgentMatchInDays=");
        builder.append(aShistoricalAgeForAgentMatchInDays);
        builder.append(", facebookDirectMessages=");
        builder.append(facebookDirectMessages);
        builder.append(", facebookFanPageDirectMessages=");
        builder.append(facebookFanPageDirectMessages);
        builder.append(", facebookDirectMessagesLastMsgTime=");
        builder.append(facebookDirectMessagesLastMsgTime);
        builder.append("]");
        return builder.toString();
    }
}
