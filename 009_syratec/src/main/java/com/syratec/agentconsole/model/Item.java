/*
 * Holds one agent-console work item: social-post details, author data, pipeline task counters and
 * attached JSON lists, filled through setters and read back through getters or toJSON. Many String
 * setters turn null or the text "null" (any case) into a default. Several numeric setters turn
 * non-positive or negative input into a sentinel, so values stored through those paths rarely
 * carry null. Equality and hashing use only id, while compareTo orders by datePublished in a
 * direction picked by isLIFO. toJSON flattens most fields into a JSONObject, renaming some keys
 * and skipping a few.
 */
package com.syratec.agentconsole.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Item implements Comparable<Item> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Item.class);

    private String id;
    private String tenantId;
    private String profileId;
    private String socialItemId;
    private String url;
    private String title;
    private String publicationId;
    private String authorAccount;
    /**
     * Boxed, so compareTo and getDatePublished unbox it and throw NullPointerException until a
     * setDatePublished overload has stored a value. The String overload's fallback stores epoch
     * seconds, not milliseconds.
     */
    private Long datePublished;
    private int mediatype;
    private String author;
    /**
     * Has no initializer, so getInfluenceScore and getInfluenceScoreAsString throw
     * NullPointerException until a setter runs; relevancy below behaves the same way.
     */
    private Double influenceScore;
    private Double relevancy;
    private long startTime;
    private long workedById;
    private String dispositionId;
    private long wasResponded = 0;
    private String itemStartData;

    // aggregated properties
    private int NLUTask;
    private long NLUTime = 0;
    private int rulesTask;
    private long rulesTime = 0;
    private int NBATask;
    private long NBATime = 0;
    private String topicThreadId = "-1";
    private String topic = "";
    /**
     * -1 means no assignment; setAssignedTime maps every input at or below zero back to this
     * value.
     */
    private Long assignedTime = -1l;

    private String authorEmail;

    /**
     * Starts as "-1", but setAuthorId stores "" for null or "null", so an author that was never
     * set and one that was cleared serialize differently.
     */
    private String authorId = "-1";

    private Long clusterId = -1l;

    private Double sentiment = 0.0;
    private Double spam = 0.0;

    private int enterpriseInfluence = 0;
    private int authorSpam = 0;

    private String lockByName = "";
    /**
     * The four lists start empty and their setters replace them by reference. Getters hand out the
     * same instance, so edits made through a getter change what toJSON emits.
     */
    private JSONArray listOfNBA = new JSONArray();
    private JSONArray listOfRules = new JSONArray();
    private JSONArray listOfTelligent = new JSONArray();
    private JSONArray listOfReplies = new JSONArray();

    private String itemResponseData;
    private String respondedDate;

    private String personId;

    private String Source;

    /**
     * true makes compareTo put later datePublished values first; false puts earlier ones first.
     */
    private boolean isLIFO = true;
    private String conversationName;
    private JSONArray conversationWordCloud;



    private String lang = "";
    private String linkURL = "";
    private String linkCaption = "";
    private String iconURL = "";
    private Long likeCount = 0l;
    private String pictureURL = "";
    private String description = "";
    private String place = "";
    private String videoURL = "";
    private String parentId = "";
    private String telligentId = "";
    private int retweet = 0;
    private int favorite = 0;
    private String contentId = "";
    private String telligentContainerId = "";

    private String itemContentData = "";
    private String replyData = "";

    /**
     * Null here and in chatCustomFields means toJSON leaves the key out entirely.
     */
    private JSONArray attributes = null;
    private JSONArray chatCustomFields = null;

    private int chatTerminated = 0;


    /**
     * Holds a JSON array as text; toJSON writes it as a string value, not as a nested array.
     */
    private String usernames="[]";


    public String getReplyData() {
        return replyData;
    }

    public void setReplyData(String replyData) {
        this.replyData = replyData;
    }

    public String getItemContentData() {
        return itemContentData;
    }

    public void setItemContentData(String itemContentData) {
        this.itemContentData = itemContentData;
    }

    public String getTelligentContainerId() {
        return telligentContainerId;
    }

    public void setTelligentContainerId(String telligentContainerId) {
        this.telligentContainerId = telligentContainerId;
    }

    public int getRetweet() {
        return retweet;
    }

    public void setRetweet(int retweet) {
        this.retweet = retweet;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }


    /**
     * Stores the value as given, null included, unlike the String overload, which falls back to
     * the current time.
     */
    public void setDatePublished(Long datePublished) {
        this.datePublished = datePublished;
    }

    public void setInfluenceScore(Double influenceScore) {
        this.influenceScore = influenceScore;
    }

    public void setRelevancy(Double relevancy) {
        this.relevancy = relevancy;
    }

    public void setWorkedById(long workedById) {
        this.workedById = workedById;
    }


    /**
     * Stores the value unchecked; setCluserId is the variant that folds zero and negatives into
     * -1.
     */
    public void setClusterId(Long clusterId) {
        this.clusterId = clusterId;
    }


    public void setSentiment(Double sentiment) {
        this.sentiment = sentiment;
    }

    public void setSpam(Double spam) {
        this.spam = spam;
    }

    public void setListOfNBA(JSONArray listOfNBA) {
        this.listOfNBA = listOfNBA;
    }

    public void setListOfRules(JSONArray listOfRules) {
        this.listOfRules = listOfRules;
    }

    public void setListOfTelligent(JSONArray listOfTelligent) {
        this.listOfTelligent = listOfTelligent;
    }

    public void setListOfReplies(JSONArray listOfReplies) {
        this.listOfReplies = listOfReplies;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public JSONArray getConversationWordCloud() {
        return conversationWordCloud;
    }

    public void setConversationWordCloud(JSONArray conversationWordCloud) {
        this.conversationWordCloud = conversationWordCloud;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }


    public Long getAssignedTime() {
        return assignedTime;
    }

    /**
     * Example: 0 or -5 is stored as -1, while 1500 is stored as 1500. A null argument throws
     * NullPointerException on unboxing.
     */
    public void setAssignedTime(Long assignedTime) {
        if (assignedTime <= 0) {
            this.assignedTime = -1l;
        } else {
            this.assignedTime = assignedTime;
        }
    }


    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public boolean isLIFO() {
        return isLIFO;
    }

    public void setLIFO(boolean isLIFO) {
        this.isLIFO = isLIFO;
    }

    /**
     * Hashes only id, which keeps it consistent with equals whatever the other fields hold; a null
     * id hashes to 31*1+0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two items are equal when both ids are null or both ids match. All other fields,
     * datePublished included, are ignored, so a hash set of items keeps one entry per id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Item other = (Item) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Orders by publication time and reads the direction from this item's isLIFO only. Example:
     * this=200 and o=100 give diff 100, so the result is -1 with isLIFO true (newer first) and 1
     * with false. Equal times return 0 even for different ids, so this ordering differs from
     * equals, and a sorted set would keep only one of two items with the same time.
     */
    @Override
    public int compareTo(Item o) {
        // Both datePublished values must be non-null; unboxing a null one throws
        // NullPointerException.
        Long diff = datePublished - o.datePublished;
        if (diff > 0) {
            if (isLIFO) {
                return -1;
            } else {
                return 1;
            }
        } else if (diff == 0) {
            return 0;
        } else {
            if (isLIFO) {
                return 1;
            } else {
                return -1;
            }
        }
    }


    /**
     * Builds a fresh JSONObject on each call. Several keys differ from the field names: mediatype
     * becomes mediaType, and the NBA, rules, Telligent and reply lists become NBAList, RulesList,
     * telligentKnowledge and repliesList. author, authorAccount, isLIFO, retweet, favorite,
     * contentId, telligentContainerId, itemContentData and replyData are not written. With
     * org.json, putting a null value removes the key, so unset fields such as authorEmail or
     * personId are absent rather than null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("tenantId", tenantId);
            json.put("profileId", profileId);
            json.put("socialItemId", socialItemId);
            json.put("url", url);
            json.put("title", title);
            json.put("publicationId", publicationId);
            json.put("datePublished", datePublished);
            json.put("mediaType", mediatype);
            json.put("influenceScore", influenceScore);
            json.put("relevancy", relevancy);
            json.put("startTime", startTime);
            json.put("workedById", workedById);
            json.put("dispositionId", dispositionId);
            json.put("wasResponded", wasResponded);
            json.put("itemStartData", itemStartData);

            // aggregated properties
            json.put("NLUTask", NLUTask);
            json.put("NLUTime", NLUTime);
            json.put("rulesTask", rulesTask);
            json.put("rulesTime", rulesTime);
            json.put("NBATask", NBATask);
            json.put("NBATime", NBATime);
            json.put("authorEmail", authorEmail);

            json.put("clusterId", clusterId);

            json.put("sentiment", sentiment);
            json.put("spam", spam);

            json.put("enterpriseInfluence", enterpriseInfluence);
            json.put("authorSpam", authorSpam);

            json.put("authorId", authorId);

            json.put("NBAList", listOfNBA);
            json.put("RulesList", listOfRules);
            json.put("lockByName", lockByName);

            json.put("itemResponseData", itemResponseData);
            json.put("respondedDate", respondedDate);
            json.put("Source", Source);

            json.put("topicThreadId", topicThreadId);
            json.put("topic", topic);

            json.put("assignedTime", assignedTime);
            json.put("personId", personId);


            json.put("conversationName", conversationName);
            json.put("conversationWordCloud", conversationWordCloud);

            json.put("lang", lang);
            json.put("linkURL", linkURL);
            json.put("linkCaption", linkCaption);
            json.put("iconURL", iconURL);
            json.put("likeCount", likeCount);
            json.put("pictureURL", pictureURL);
            json.put("description", description);
            json.put("place", place);
            json.put("videoURL", videoURL);
            json.put("telligentId", telligentId);
            // parentId is written only when it is longer than two characters: the default "" and
            // "42" are skipped, while "123" is written.
            if ((parentId != null) && (parentId.length() > 2)) {
                json.put("parentId", parentId);
            }
            if (attributes != null) {
                json.put("attributes", attributes);
            }

            if (chatCustomFields != null) {
                json.put("chatCustomFields", chatCustomFields);
            }

            json.put("telligentKnowledge", listOfTelligent);
            json.put("repliesList", listOfReplies);
            json.put("chatTerminated", chatTerminated);

            json.put("usernames", usernames);
            return json;

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            return null;
        }
    }

    public String getUsernames() {
        return usernames;
    }

    public void setUsernames(String usernames) {
        this.usernames = usernames;
    }


    public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }

    public void setChatCustomFields(JSONArray chatCustomFields) {
        this.chatCustomFields = chatCustomFields;
    }

    /**
     * Parses text into chatCustomFields. A null argument leaves the current value untouched, and
     * text that fails to parse is logged and also leaves the previous value in place.
     */
    public void setChatCustomFieldsString(String chatCustomFields) {
        if (chatCustomFields == null) {
            return;
        }

        try {
            this.chatCustomFields = new JSONArray(chatCustomFields);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }


    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public void setLinkCaption(String linkCaption) {
        this.linkCaption = linkCaption;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setLikeCount(Long likeCount) {
        this.likeCount = likeCount;
    }


    public Long getClusterId() {
        return clusterId;
    }

    public JSONArray getListOfNBA() {
        return listOfNBA;
    }

    public JSONArray getListOfRules() {
        return listOfRules;
    }

    public JSONArray getListOfTelligent() {
        return listOfTelligent;
    }

    public JSONArray getListOfReplies() {
        return listOfReplies;
    }

    public String getLang() {
        return lang;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public String getIconURL() {
        return iconURL;
    }

    public Long getLikeCount() {
        return likeCount;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public String getDescription() {
        return description;
    }

    public String getPlace() {
        return place;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTelligentId() {
        return telligentId;
    }

    public JSONArray getAttributes() {
        return attributes;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTopicThreadId() {
        return topicThreadId;
    }

    public void setTopicThreadId(String topicThreadId) {
        this.topicThreadId = topicThreadId;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }


    public int getEnterpriseInfluence() {
        return enterpriseInfluence;
    }

    public void setEnterpriseInfluence(int enterpriseInfluence) {
        this.enterpriseInfluence = enterpriseInfluence;
    }

    public int getAuthorSpam() {
        return authorSpam;
    }

    public void setAuthorSpam(int authorSpam) {
        this.authorSpam = authorSpam;
    }

    public String getRespondedDate() {
        return respondedDate;
    }

    public void setRespondedDate(String respondedDate) {
        this.respondedDate = respondedDate;
    }

    public String getItemResponseData() {
        return itemResponseData;
    }

    public void setItemResponseData(String itemResponseData) {
        this.itemResponseData = itemResponseData;
    }

    public String getLockByName() {
        return lockByName;
    }

    public void setLockByName(String lockByName) {
        this.lockByName = lockByName;
    }


    /**
     * Unboxes sentiment, so a prior setSentiment(Double) call with null makes this throw
     * NullPointerException; getSpam below works the same way.
     */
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


    /**
     * Works like setAssignedTime: zero or a negative value becomes -1, e.g. 0 gives -1 and 7 gives
     * 7, and null throws on unboxing.
     */
    public void setCluserId(Long cluserId) {
        if (cluserId <= 0) {
            this.clusterId = -1l;
            return;
        }
        this.clusterId = cluserId;
    }


    public String getAuthorId() {
        return authorId;
    }

    /**
     * null or any casing of "null" becomes "". The same rule is used by setAuthorEmail, setTitle,
     * setPublicationId, setAuthorAccount, setAuthor and setItemStartData.
     */
    public void setAuthorId(String authorId) {
        if ((authorId == null) || (authorId.equalsIgnoreCase("null"))) {
            this.authorId = "";
        } else {
            this.authorId = authorId;
        }
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        if ((authorEmail == null) || (authorEmail.equalsIgnoreCase("null"))) {
            this.authorEmail = "";
        } else {
            this.authorEmail = authorEmail;
        }
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }


    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }


    public String getSocialItemId() {
        return socialItemId;
    }

    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if ((title == null) || (title.equalsIgnoreCase("null"))) {
            this.title = "";
        } else {
            this.title = title;
        }
    }


    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        if ((publicationId == null) || (publicationId.equalsIgnoreCase("null"))) {
            this.publicationId = "";
        } else {
            this.publicationId = publicationId;
        }
    }


    public String getAuthorAccount() {
        return authorAccount;
    }

    public void setAuthorAccount(String authorAccount) {
        if ((authorAccount == null) || (authorAccount.equalsIgnoreCase("null"))) {
            this.authorAccount = "";
        } else {
            this.authorAccount = authorAccount;
        }
    }


    /**
     * Returns the stored timestamp as decimal text, e.g. 1500L as "1500".
     */
    public String getDatePublished() {
        return datePublished.toString();
    }

    /**
     * Example: "1500" stores 1500, and null or "NULL" stores the current epoch seconds.
     * Non-numeric text such as "abc" throws NumberFormatException to the caller.
     */
    public void setDatePublished(String datePublished) {
        if ((datePublished == null) || (datePublished.equalsIgnoreCase("null"))) {
            this.datePublished = System.currentTimeMillis() / 1000l;
        } else {
            this.datePublished = Long.parseLong(datePublished);
        }
    }


    public int getMediatype() {
        return mediatype;
    }

    public void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        if ((author == null) || (author.equalsIgnoreCase("null"))) {
            this.author = "";
        } else {
            this.author = author;
        }
    }


    /**
     * Unboxes influenceScore, so it throws NullPointerException if no setter has run; getRelevancy
     * and the AsString variants do the same for their fields.
     */
    public double getInfluenceScore() {
        return influenceScore;
    }

    public String getInfluenceScoreAsString() {
        return influenceScore.toString();
    }

    public void setInfluenceScore(double influenceScore) {
        this.influenceScore = influenceScore;
    }


    public double getRelevancy() {
        return relevancy;
    }

    public String getRelevancyAsString() {
        return relevancy.toString();
    }

    public void setRelevancy(double relevancy) {
        this.relevancy = relevancy;
    }


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Long getWorkedById() {
        return workedById;
    }

    /**
     * Negative ids become 0, e.g. -3 gives 0 and 12 gives 12. The primitive overload above stores
     * any value unchecked, and a null argument here throws on unboxing.
     */
    public void setWorkedById(Long workedById) {
        if (workedById < 0) {
            this.workedById = 0l;
        } else {
            this.workedById = workedById;
        }
    }


    public String getDispositionId() {
        return dispositionId;
    }

    /**
     * Unlike the other null-normalizing setters, this one falls back to "-1" rather than "".
     */
    public void setDispositionId(String dispositionId) {
        if ((dispositionId == null) || (dispositionId.equalsIgnoreCase("null"))) {
            this.dispositionId = "-1";
        } else {
            this.dispositionId = dispositionId;
        }
    }


    public long getWasResponded() {
        return wasResponded;
    }

    public void setWasResponded(long wasResponded) {
        this.wasResponded = wasResponded;
    }


    public String getItemStartData() {
        return itemStartData;
    }

    public void setItemStartData(String itemStartData) {
        if ((itemStartData == null) || (itemStartData.equalsIgnoreCase("null"))) {
            this.itemStartData = "";
        } else {
            this.itemStartData = itemStartData;
        }
    }


    public int getNLUTask() {
        return NLUTask;
    }

    /**
     * The NLU, rules and NBA task counts and times are stored exactly as passed; nothing in this
     * class derives or checks them.
     */
    public void setNLUTask(int nLUTask) {
        NLUTask = nLUTask;
    }

    public long getNLUTime() {
        return NLUTime;
    }

    public void setNLUTime(long nLUTime) {
        NLUTime = nLUTime;
    }


    public int getRulesTask() {
        return rulesTask;
    }

    public void setRulesTask(int rulesTask) {
        this.rulesTask = rulesTask;
    }

    public long getRulesTime() {
        return rulesTime;
    }

    public void setRulesTime(long rulesTime) {
        this.rulesTime = rulesTime;
    }


    public int getNBATask() {
        return NBATask;
    }

    public void setNBATask(int nBATask) {
        NBATask = nBATask;
    }

    public long getNBATime() {
        return NBATime;
    }

    public void setNBATime(long nBATime) {
        NBATime = nBATime;
    }

    public int getChatTerminated() {
        return chatTerminated;
    }

    public void setChatTerminated(int chatTerminated) {
        this.chatTerminated = chatTerminated;
    }
}
