package com.syratec.agentconsole.db;

import com.syratec.agentconsole.model.Interaction;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.text.common.MediaType;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates AgentConsole Interaction from ResultSet
 * Supports different objects depending on fields in the interaction
 */
public class InteractionBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(InteractionBuilder.class);
    /**
     * One shared message for every caught error. The logged stack trace is what tells the failures
     * apart.
     */
    private static final String UNEXPECTED_ERROR = "Unexpected error";

    private InteractionBuilder() {
        // private
    }

    /**
     * Create Item From ResultSet based on Query parameters
     *
     * @param r           - ResultSet
     * @param isFIFO      - true if sort order is FIFO
     * @param usingVCC    - true if run in VCC
     * @param basicQuery  - true if we need basic query
     * @param minimalData - passed on to the created Interaction
     */
    public static Interaction createItemFromResultSet(ResultSet r,
                                                      boolean isFIFO,
                                                      boolean usingVCC,
                                                      boolean basicQuery,
                                                      boolean minimalData) {
        // The basic path leaves out VCC id mapping, topic names, sentiment, spam, cluster and
        // person id generation.
        if(basicQuery) {
            return createSimpleInteraction(r, isFIFO, minimalData);
        } else {
            return createComplexInteraction(r, isFIFO, usingVCC, minimalData);
        }
    }

    /**
     * Quick 'n Dirty method to add social item only for social item lookups
     */
    public static Interaction createSocialItemOnly(ResultSet r) {
        // Any read failure is logged and null is returned, so callers must handle null.
        try {
            final Interaction lvItem = new Interaction(false);
            lvItem.setId(r.getString("id"));
            lvItem.setTenantId(r.getString("tenantId"));
            return lvItem;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;
    }

    /**
     * Used to create interactions requiring more data than the basic method below
     */
    private static Interaction createComplexInteraction(ResultSet r,
                                                        boolean isFIFO,
                                                        boolean usingVCC,
                                                        boolean minimalData) {
        // Any failure below returns null instead of a partly filled item. The sentiment, spam and
        // cluster helpers catch their own errors, so a failure there does not drop the item.
        try {
            final Interaction lvItem = new Interaction(minimalData);
            lvItem.setId(r.getString("id"));

            // Set before the remaining reads so that errors logged below carry this interaction
            // id.
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvItem.getId());

            // Add Title / Subject / Summary
            lvItem.setEmailSubject(stripHTML(r.getString("title"), 100));
            // The body text is extracted first and then cut to 60 characters. For example, a
            // 200-character body keeps its first 60 characters.
            lvItem.setEmailSummary(stripHTML(getTextBodyPart(r.getString("fullData")), 60));
            lvItem.setSocialMessage(stripHTML(r.getString("title"), 100));

            // Add Sort Data
            lvItem.setLIFO(!isFIFO);

            // add the rest of the data
            lvItem.setTenantId(r.getString("tenantId"));

            // XXX THIS VAR DOES NOT HOLD A SCC PROFILE ID IN VCC
            lvItem.setSCCProfileId(r.getString("profileId"));

            // the SCC worked-by id starts out as the raw workedById
            lvItem.setWorkedById(r.getLong("workedById"));
            // Copied before the VCC branch can overwrite workedById, so the SCC id keeps the raw
            // value.
            lvItem.setWorkedBySCCId(lvItem.getWorkedById());

            lvItem.setSccGroupId(r.getLong("groupId"));
            lvItem.setVccGroupId(r.getLong("five9GroupId"));
            if (usingVCC) {

                lvItem.setProfileId(r.getString("five9ProfileId"));

                lvItem.setGroupId(lvItem.getVccGroupId());
                // handle worked by id
                if (lvItem.getWorkedById() > 1) {
                    //VCC always has this record
                    lvItem.setWorkedById(r.getLong("five9userid"));
                }
            } else {
                //use the SCC profile id and group id
                lvItem.setProfileId(r.getString("profileId"));
                // Same column as the SCC group id, so outside VCC both group ids match.
                lvItem.setGroupId(r.getLong("groupId"));
            }
            lvItem.setRelevancy(r.getLong("relevancy"));
            lvItem.setCampaignName(r.getString("campaign_name"));
            lvItem.setSkillName(r.getString("skill_name"));
            lvItem.setSocialItemId(r.getString("socialItemId"));
            lvItem.setSource(r.getString("source"));
            lvItem.setUrl(r.getString("url"));
            lvItem.setTitle(r.getString("title"));
            lvItem.setPublicationId(r.getString("publicationId"));
            lvItem.setAuthorAccount(r.getString("authorAccount"));
            lvItem.setAuthor(r.getString("author"));
            lvItem.setDatePublished(r.getString("datePublished"));
            lvItem.setMediatype(r.getInt("mediatype"));
            lvItem.setStartTime(r.getLong("startTime"));

            lvItem.setPreviewChat(r.getInt("previewChat"));
            lvItem.setPreviewEngaged(r.getInt("previewEngaged"));
            lvItem.setAnalyticsProvider(r.getInt("analyticsProvider"));
            lvItem.setSubmediaType(r.getInt("submediaType"));
            lvItem.setInitialVideo(r.getInt("initialVideo"));
            lvItem.setPreviewOffer(r.getInt("previewOffer"));

            //use external disposition ID
            lvItem.setDispositionId(r.getString("dispositionId"));
            lvItem.setWasResponded(r.getLong("wasResponded"));

            lvItem.setChatCustomFieldsString(r.getString("replyData"));

            // Set Item Start Data
            if ((lvItem.getMediatype() == MediaType.CHAT.getId()) ||
                    (lvItem.getMediatype() == MediaType.AGENTCHAT.getId())) {
                // Chat data is wrapped in square brackets so the stored text reads as a JSON
                // array. Only chat media read wasTerminated and usernames.
                lvItem.setItemStartData("[" + r.getString("fullData") + "]");
                lvItem.setChatTerminated(r.getInt("wasTerminated"));
                lvItem.setUsernames(r.getString("usernames"));
            } else {
                lvItem.setItemStartData(r.getString("fullData"));
            }

            //long running analysis tasks
            lvItem.setNLUTask(r.getInt("NLUTask"));
            lvItem.setNLUTime(r.getLong("NLUTime"));

            lvItem.setRulesTask(r.getInt("rulesTask"));
            lvItem.setRulesTime(r.getLong("rulesTime"));

            lvItem.setNBATask(r.getInt("NBATask"));
            lvItem.setNBATime(r.getLong("NBATime"));


            //extras by channel
            lvItem.setLang(r.getString("lang"));
            lvItem.setLinkURL(r.getString("linkURL"));
            lvItem.setLinkCaption(r.getString("linkCaption"));
            lvItem.setIconURL(r.getString("iconURL"));
            lvItem.setLikeCount(r.getLong("likeCount"));
            lvItem.setPictureURL(r.getString("pictureURL"));
            lvItem.setDescription(r.getString("description"));
            lvItem.setPlace(r.getString("place"));
            lvItem.setVideoURL(r.getString("videoURL"));
            lvItem.setParentId(r.getString("parentId"));
            lvItem.setTelligentId(r.getString("telligentContainerId"));
            lvItem.setToAddress(r.getString("toAddress"));
            lvItem.setAutoPushbackInterval(r.getInt("autoPushbackInterval"));
            // Only the value 1 enables auto pushback. Any other value, including NULL read as 0,
            // disables it.
            lvItem.setAutoPushback(r.getInt("enableAutoPushback") == 1 ? true : false);
            // The same resDate column feeds both the response data and the responded date.
            lvItem.setItemResponseData(r.getString("resDate"));
            lvItem.setRespondedDate(r.getString("resDate"));

            //whether the text disposition is unified or not
            lvItem.setUnifiedDisposition(r.getBoolean("unifiedDisposition"));

            //get the last agent id
            Long lastAgentId = r.getLong("lastAgentId");
            lvItem.setLastAgentId(lastAgentId == null ? 0 : lastAgentId);


            //topic names
            String lvTopicThreadId = r.getString("topicThreadId");
            // Topic thread id "1000" always shows as "Unassigned" and ignores topicName.
            if (null != lvTopicThreadId && lvTopicThreadId.compareToIgnoreCase("1000") == 0) {
                lvItem.setTopicThreadId(lvTopicThreadId);
                lvItem.setTopic("Unassigned");
            } else {
                lvItem.setTopicThreadId(lvTopicThreadId);
                lvItem.setTopic(r.getString("topicName"));
            }

            lvItem.setAssignedTime(r.getLong("assignedTime"));


            // prefer the five9 contact id over the string person id
            String lvPersonId = r.getString("personId");
            Long lvFive9Id = r.getLong("contactsFive9id");
            // getLong reads SQL NULL as 0, which fails the > 0 test and keeps the string person
            // id.
            if (null != lvFive9Id && (lvFive9Id > 0)) {
                lvPersonId = String.valueOf(lvFive9Id);
            }
            lvItem.setPersonId(lvPersonId);

            //full names of locking agents
            lvItem.setLockByName(r.getString("fname") + " " + r.getString("lname"));

            //inject sentiment, spam and cluster
            addSentiment(r, lvItem);
            addSpam(r, lvItem);
            addCluster(r, lvItem);

            lvItem.setAutoTopic(r.getLong("autoTopic"));


            //always assign a person id, generating one if none was found
            if ((lvPersonId == null) || (lvPersonId.equalsIgnoreCase("null")) || (lvPersonId.length() < 1)) {
                lvPersonId = IdGenerator.generate();
                lvItem.setPersonId(lvPersonId);

                LOGGER.debug("PERSON ID FOUND WAS NULL, CREATED ONE: [{}]", lvPersonId);
            }

            return lvItem;

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;
    }

    /**
     * sentiment will either be manualSentiment or sentimentScore. manualSentiment is passed in as String
     * make it double. if Exception occurs, default sentiment to 0 so its not lost
     */
    private static void addSentiment(final ResultSet r, final Interaction lvItem) {
        // A manual value always overrides the score, and the text "null" counts as missing.
        // Unparseable manual text gives 0.0, not the score. A NULL score reads as 0.0.
        try {
            String lvTMP = r.getString("manualSentiment");

            Double lvSentiment;
            if (lvTMP != null && !lvTMP.equalsIgnoreCase("null")) {
                lvSentiment = Double.parseDouble(lvTMP);
            } else {
                lvSentiment = Double.valueOf(r.getDouble("sentimentScore"));
            }
            lvItem.setSentiment(lvSentiment);
        } catch (Exception e) {
            lvItem.setSentiment(0.0);
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
    }

    /**
     * spam will either be manualSpam or spamScore. manualSpam is passed in as String
     * make it double. if Exception occurs, default spam to 0 so its not lost
     */
    private static void addSpam(final ResultSet r, final Interaction lvItem) {
        // Same rules as sentiment. Unparseable manual text gives 0.0, not spamScore.
        try {
            String lvTMP = r.getString("manualSpam");


            Double lvSpam;
            if (lvTMP != null && !lvTMP.equalsIgnoreCase("null")) {
                lvSpam = Double.parseDouble(lvTMP);
            } else {
                lvSpam = Double.valueOf(r.getDouble("spamScore"));
            }
            lvItem.setSpam(lvSpam);

        } catch (Exception e) {
            lvItem.setSpam(0.0);
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
    }

    /**
     * cluster will either be manualIssue or autoIssue. manualIssue is passed in as String
     * make it long. if Exception occurs, default cluster id to -1
     */
    private static void addCluster(final ResultSet r, final Interaction lvItem) {
        // Unparseable manual text gives -1. A NULL autoIssue reads as 0, not -1, so 0 and -1 mean
        // different things.
        try {
            String lvTMP = r.getString("manualIssue");

            Long lvClusterId;
            if (lvTMP != null && !lvTMP.equalsIgnoreCase("null")) {
                lvClusterId = Long.parseLong(lvTMP);
            } else {
                lvClusterId = Long.valueOf(r.getLong("autoIssue"));
            }
            lvItem.setCluserId(lvClusterId);

        } catch (Exception e) {
            lvItem.setCluserId(-1L);
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
    }

    /**
     * Used for returning just basic interaction data for interaction searches and single interaction queries
     * once in a while the queries also return entities using multiple tenants.
     * the 'fullData' field is a full interaction json as string
     *
     * @param r           - result set
     * @param isFIFO      - true if sort order is FIFO
     * @param minimalData - passed on to the created Interaction
     * @return Interaction
     */
    private static Interaction createSimpleInteraction(final ResultSet r,
                                                       final boolean isFIFO,
                                                       final boolean minimalData) {
        // The profile and group ids are always the SCC columns here, whatever the VCC mode. Any
        // failure returns null.
        try {
            final Interaction lvItem = new Interaction(minimalData);
            lvItem.setId(r.getString("id"));

            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvItem.getId());

            // Add Sort Data
            lvItem.setLIFO(!isFIFO);

            lvItem.setTenantId(r.getString("tenantId"));
            lvItem.setProfileId(r.getString("profileId"));

            //IS THIS NEEDED? THIS IS USED IN SOCIAL QUEUES WHERE MULTIPLE TENANT INTERACTIONS ARE LISTED
            lvItem.setSCCProfileId(lvItem.getProfileId());

            lvItem.setWorkedById(r.getLong("workedById"));
            lvItem.setGroupId(r.getLong("groupId"));
            lvItem.setSccGroupId(r.getLong("groupId"));
            lvItem.setVccGroupId(r.getLong("five9GroupId"));
            lvItem.setWorkedBySCCId(lvItem.getWorkedById());

            lvItem.setSocialItemId(r.getString("socialItemId"));
            lvItem.setSource(r.getString("source"));
            lvItem.setUrl(r.getString("url"));
            lvItem.setSkillName(r.getString("skill_name"));
            lvItem.setTitle(r.getString("title"));
            lvItem.setPublicationId(r.getString("publicationId"));
            lvItem.setAuthorAccount(r.getString("authorAccount"));
            lvItem.setAuthor(r.getString("author"));
            lvItem.setDatePublished(r.getString("datePublished"));
            lvItem.setMediatype(r.getInt("mediatype"));
            lvItem.setStartTime(r.getLong("startTime"));

            lvItem.setPreviewChat(r.getInt("previewChat"));
            lvItem.setPreviewEngaged(r.getInt("previewEngaged"));
            lvItem.setAnalyticsProvider(r.getInt("analyticsProvider"));
            lvItem.setSubmediaType(r.getInt("submediaType"));
            lvItem.setInitialVideo(r.getInt("initialVideo"));
            lvItem.setPreviewOffer(r.getInt("previewOffer"));

            //use external disposition ID
            lvItem.setDispositionId(r.getString("dispositionId"));
            lvItem.setWasResponded(r.getLong("wasResponded"));
            lvItem.setAssignedTime(r.getLong("assignedTime"));

            // Person Id
            lvItem.setPersonId(r.getString("personId"));


            lvItem.setNLUTask(r.getInt("NLUTask"));
            lvItem.setNLUTime(r.getLong("NLUTime"));

            lvItem.setRulesTask(r.getInt("rulesTask"));
            lvItem.setRulesTime(r.getLong("rulesTime"));

            lvItem.setNBATask(r.getInt("NBATask"));
            lvItem.setNBATime(r.getLong("NBATime"));


            //extras by channel
            lvItem.setLang(r.getString("lang"));
            lvItem.setLinkURL(r.getString("linkURL"));
            lvItem.setLinkCaption(r.getString("linkCaption"));
            lvItem.setIconURL(r.getString("iconURL"));
            lvItem.setLikeCount(r.getLong("likeCount"));
            lvItem.setPictureURL(r.getString("pictureURL"));
            lvItem.setDescription(r.getString("description"));
            lvItem.setPlace(r.getString("place"));
            lvItem.setVideoURL(r.getString("videoURL"));
            lvItem.setParentId(r.getString("parentId"));
            lvItem.setItemResponseData(r.getString("resDate"));
            lvItem.setRespondedDate(r.getString("resDate"));
            // Disposition time is read only on this basic path.
            lvItem.setDispositionTime(r.getLong("dispositionTime"));
            lvItem.setRelevancy(r.getLong("relevancy"));

            //whether the text disposition is unified or not
            lvItem.setUnifiedDisposition(r.getBoolean("unifiedDisposition"));

            //get the last agent id
            Long lastAgentId = r.getLong("lastAgentId");
            lvItem.setLastAgentId(lastAgentId == null ? 0 : lastAgentId);

            lvItem.setChatCustomFieldsString(r.getString("replyData"));

            // Set Item Start Data
            if (lvItem.getMediatype() == MediaType.CHAT.getId() || lvItem.getMediatype() == MediaType.AGENTCHAT.getId()) {
                // Wrapped as a JSON array like the complex path, but wasTerminated and usernames
                // are not read here.
                lvItem.setItemStartData("[" + r.getString("fullData") + "]");
            } else {
                lvItem.setItemStartData(r.getString("fullData"));
            }

            lvItem.setTelligentId(r.getString("telligentContainerId"));

            lvItem.setAutoPushbackInterval(r.getInt("autoPushbackInterval"));
            lvItem.setAutoPushback(r.getInt("enableAutoPushback") == 1 ? true : false);

            return lvItem;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;
    }

    /**
     * return just the text body part of a JSON array string, or the input itself if there is none
     */
    private static String getTextBodyPart(final String jsonStr) {
        // A null input throws at startsWith, is logged, and comes back as null.
        try {


            if (!jsonStr.startsWith("[")) {
                return jsonStr;
            }
            JSONArray array = new JSONArray(jsonStr);
            if (array.length() <= 0) {
                return jsonStr;
            }
            // Only the first array element is used. A first element that is not an object, or a
            // textBodyPart that is not a string, throws, is logged, and the input is returned
            // unchanged.
            JSONObject obj = (JSONObject) array.get(0);

            if (!obj.has("textBodyPart")) {
                return jsonStr;
            }


            return (String) obj.get("textBodyPart");

        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
        return jsonStr;
    }

    /**
     * Use Jsoup parser to get the text from HTML tags, and chop at maxLen chars
     */
    private static String stripHTML(final String str, final int maxLen) {
        // A null input gives an empty string. A parse failure returns the original text, still
        // with its tags and not shortened.
        try {
            if (str == null) {
                return "";
            }

            //use the jsoup parser
            String lvTMP = Jsoup.parse(str).text();

            // Cuts to at most maxLen characters. For example, 150 characters with maxLen 100 keep
            // the first 100, and 40 characters stay whole.
            return lvTMP.substring(0, (lvTMP.length() > maxLen) ? maxLen : lvTMP.length());
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
        return str;
    }

}
