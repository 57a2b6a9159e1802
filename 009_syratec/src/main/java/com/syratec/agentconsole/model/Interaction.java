/*
 * Represents one customer interaction, such as a chat, email, case or social post, as a mutable
 * bean. It renders the interaction as JSON in two shapes: a compact list entry from toLightJSON
 * and a full record from toJSON. It also persists the interaction to the socialitems,
 * socialitemsdata and socialitems_ext tables through SCCDataService. Many setters turn null or the
 * text "null" into a fixed default, so stored rows and JSON rarely carry nulls. Email bodies are
 * saved as a JSON array of body parts built by bodyToJSON, and attachmentCount later counts the
 * attachment parts in that array. Instances sort by datePublished, newest first unless isLIFO is
 * false.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.FullDataUtil;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.TextUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DirectionType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.SubMediaType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality, hashing and ordering use different keys: equals and hashCode use only id, while
 * compareTo uses only datePublished. Two different interactions published in the same second
 * therefore compare as 0 but are not equal.
 */
public class Interaction implements Comparable<Interaction> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Interaction.class);

    public static final String SMS_CHAT_CLIENT_CONTACT = "SMS_CHAT_CLIENT_CONTACT";
	
	/**
	 * Marks an entry of the body-part array as an attachment; attachmentsToJSON writes it and
	 * removeNonAttachments keeps only entries carrying it.
	 */
	private static final Integer  BODY_ATTACHMENT  = 4;

	private static final String BODYTYPE = "bodyType";
	
	private static final int MAXAUTHORSIZE = 128;
    private static final int MAXTITLESIZE = 255;

    /**
     * Maximum number of characters of the chat last message and of the email summary that
     * toLightJSON emits.
     */
    private static final int SUMMARY_DATA_LENGTH = 80;
	
	private static final String TEXTBODYPART = "textBodyPart";
    
    private String emailSubject = "";
    private String emailSummary = "";
    private String chatOriginalQuestion = "";
    private String socialMessage = "";
    
	private String id;
	/**
	 * When true, toJSON sends "{}" for itemStartData and an empty repliesList, while replyCount
	 * still reports the real count.
	 */
	private boolean minimalData;
    private String tenantId = null;
	private String profileId;
	private String sccProfileId = "";
	private String socialItemId;
	private String url;
	private String title;
	private String publicationId;
	private String authorAccount;
	/**
	 * Boxed value that compareTo and getDatePublished unbox. setDatePublished(String) stores epoch
	 * seconds of the current time when given null or "null".
	 */
	private Long datePublished;
	private int mediatype;
	private String author;
	private Double influenceScore = 0.0;
	private Double relevancy = 0.0;
	private long startTime;
	private long workedById;
    private long workedBySCCId;
	private String dispositionId;
	private long wasResponded = 0;
	private String itemStartData;
	private int NLUTask;
	private long NLUTime = 0;
	private int rulesTask;
	private long rulesTime = 0;
	private int NBATask;
	private long NBATime = 0;
	private String topicThreadId = "-1";
	private String topic = "";
	/**
	 * Holds -1 rather than zero or a negative value, because setAssignedTime maps every
	 * non-positive input to -1.
	 */
	private Long assignedTime = -1L;
	private long dispositionTime = 0;
	
    private int previewChat = 0;
    /**
     * Defaults to the internal chat submedia type until a setter or loader replaces it.
     * getChannelType, getVendor and isLegacy all read it.
     */
    private int submediaType = SubMediaType.INTERNAL_CHAT.getId();
    private int analyticsProvider = 1;
    private int previewEngaged = 0;
    private int initialVideo = 0;
    private int previewOffer=0;
    
	private String authorEmail;
	private String authorId = "-1"; 
    private String campaignName = "";
    private String skillName = "";
	private Long clusterId =-1L;
	private Double sentiment = 0.0;
	private Double spam = 0.0;
	private int enterpriseInfluence = 0;
	private int authorSpam = 0;
	private String lockByName = "";
	
	/**
	 * The four lists start empty rather than null, so toJSON can call listOfReplies.length() and
	 * the Add* methods can append without a null check. The setters can still replace them with
	 * any array, including null.
	 */
	private JSONArray listOfNBA = new JSONArray();
	private JSONArray listOfRules = new JSONArray();
	private JSONArray listOfTelligent = new JSONArray();
	private JSONArray listOfReplies = new JSONArray();
	
	private String respondedDate;
	private String itemResponseData;

	private String personId;
	private String Source;
	/**
	 * Chooses the sort direction in compareTo. The receiver's own flag decides, and the other
	 * item's flag is ignored.
	 */
	private boolean isLIFO = true;
	
	private String conversationName;
	private JSONArray conversationWordCloud;
	
	private String lang = "";
	private String linkURL = "";
	private String linkCaption = "";
	private String iconURL = "";
	private Long likeCount = 0L;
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
	private String toAddress = "";
	private JSONArray attributes = null;
	private JSONArray chatCustomFields = null;
	private Long autoTopic = 0L;
	private Author mAuthor = null;
	private int chatTerminated = 0;
	/**
	 * A string form of a list of user names that toJSON cleans with
	 * Utilities.cleanStringsFromString and emits as userIds.
	 */
	private String usernames = "[]";
	
	@Deprecated
	private Long groupId = 0l;
	/**
	 * Value that saveItem and updateItem write to the groupId column of socialitems.
	 */
	private Long sccGroupId = 0l;
	/**
	 * Starts at -1 and is filled by convertToVCC. toLightJSON emits it under the key groupId,
	 * whereas toJSON emits groupId from the deprecated field.
	 */
	private Long vccGroupId = -1L; // VCC skill ID
	
	private String attachments = null;
	private boolean autoPushback = false;
	private int autoPushbackInterval = 60;
	private JSONArray emailAttachments = null;
	/**
	 * Free-form string map that toLightJSON and toJSON both serialize as optionalData. The
	 * transfer and conference setters write fixed keys into it, and getChatbotName reads them
	 * back.
	 */
	Map<String, String> optionalData = new HashMap<>();
	private JSONObject details;
	private DirectionType directionType = DirectionType.UNKNOWN;
	private boolean hasAfterChatWork = true;
	private boolean isUnifiedDisposition = false;
	private long lastAgentId = 0;
	private boolean isInbound = true;
	
	
	public Interaction(boolean minimalData) {
		this.minimalData = minimalData;
	}

	public boolean isLegacy() {
		// Returns false for offline and online work items, for cases, and for one specific chat
		// submedia type. Every other media and submedia combination counts as legacy.
		if (mediatype == MediaType.OFFLINEWORKITEM.getId() ||
                mediatype == MediaType.ONLINEWORKITEM.getId() ||
                mediatype == MediaType.CASE.getId() ||
                submediaType == SubMediaType.SALESFORCE_CHAT.getId()) return false;
		return true;
	}

    /**
     * Converts the profile, user and skill IDs to their VCC counterparts when the tenant is in VCC mode
     */
    public void convertToVCC() {
        // All failures land in the empty catch, including a non-numeric tenantId or profileId and
        // a failing service lookup. Fields assigned before the failure keep their new values, and
        // later fields keep their old ones.
        try {
            // is this Tenant in VCC mode?
            if (tenantId == null) return;
            Long lvTenantId = Long.parseLong(tenantId);
            TenantsService tenants = SccAppContextUtil.getService(TenantsService.class);
            if (!tenants.tenantIsVCC(lvTenantId)) return;

            // converting...
            profileId = Tenants.getVCCProfileId(lvTenantId, Long.parseLong(profileId)).toString();
            if (workedById > 1) {
                workedById = IDConvertor.getInstance().getVCCUserId(lvTenantId, workedById);
            }
            // The converted skill ID is stored both in vccGroupId and in the deprecated groupId,
            // so the two JSON forms report the same group after conversion.
            vccGroupId = IDConvertor.getInstance().getVCCSkillId(lvTenantId, groupId);
            groupId = vccGroupId;
        } catch (Exception e) {
            // Nothing to do here...
            // Leaving in SCC mode
        }
    }

    public boolean isHasAfterChatWork() {
        return hasAfterChatWork;
    }

    public void setHasAfterChatWork(boolean hasAfterChatWork) {
        this.hasAfterChatWork = hasAfterChatWork;
    }

    @Deprecated
	public Long getGroupId() {
		return groupId;
	}
	@Deprecated
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
    public Long getSccGroupId() {
        return sccGroupId;
    }
    public void setSccGroupId(Long sccGroupId) {
        this.sccGroupId = sccGroupId;
    }

    public Long getVccGroupId() {
        return vccGroupId;
    }

    public void setVccGroupId(Long vccGroupId) {
        this.vccGroupId = vccGroupId;
    }

	public Long getAutoTopic() {
		return autoTopic;
	}

	public void setAutoTopic(Long autoTopic) {
		this.autoTopic = autoTopic;
	}
	
	public String getReplyData() {
		return replyData;
	}

	public void setReplyData(String replyData) {
		this.replyData = replyData;
	}
	
	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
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

    public void setWorkedBySCCId(long workedBySCCId) {
        this.workedBySCCId = workedBySCCId;
    }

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

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getSkillName() {
        return skillName;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public void setAssignedTime(Long assignedTime) {
		// Normalizes every non-positive time to -1. For example, 0 or -5 becomes -1, while 1500 is
		// kept. A null argument fails on unboxing.
		if (assignedTime <= 0){
			this.assignedTime = -1L;
		} else{ 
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

    public JSONObject getDetails() {
        return details;
    }

    public void setDetails(JSONObject details) {
        this.details = details;
    }
	
	public void setTransferInfo(Long userId, String name, String email) {
		setTransferInfo(userId, name, email, false);
	}

    /**
     * Writes four keys into optionalData. The chatbot flag is stored as the text "true" or
     * "false", which getChatbotName parses back. Calling this again overwrites the previous
     * transfer details.
     */
    public void setTransferInfo(Long userId, String name, String email, boolean isChatbot) {
		optionalData.put("transferFromId", userId.toString());
		optionalData.put("transferFromName", name);
        optionalData.put("transferFromEmail", email);
        optionalData.put("transferFromChatbot", String.valueOf(isChatbot));
    }
	
	/**
	 * Writes five conference keys into optionalData, overwriting any earlier values for the same
	 * keys. userId is converted with toString, so it must not be null.
	 */
	public void setConferenceInfo(Long userId, String name, String email, String clientName, String clientEmail) {
		optionalData.put("conferenceOwnerId", userId.toString());
		optionalData.put("conferenceOwnerName", name);
		optionalData.put("conferenceOwnerEmail", email);
		optionalData.put("conferenceClientName", clientName);
		optionalData.put("conferenceClientEmail", clientEmail);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Interaction) {
			Interaction c = (Interaction)o;
			// Matches only on id, so two objects describing the same item compare equal whatever
			// their other fields hold.
			if (getId().equals(c.getId())) return true;
		} 
		
		return false;
	}

	
    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same id.
        return getId().hashCode();
    }

	@Override
	public int compareTo(Interaction o) {
		// The difference of the two publication times decides the order. Example: with this at
		// 200, the other at 100 and isLIFO true, the difference is 100 > 0 and the result is -1,
		// so the newer item sorts first. With isLIFO false the result is 1, giving oldest first.
		Long lvDiff = datePublished - o.datePublished;
		if (lvDiff > 0) {
            if (isLIFO) return -1;
			return 1;
		} else if ( lvDiff == 0) {
		    return 0;
        }
        if (isLIFO) return 1;
        return -1;
	}

	/**
	 * Builds a compact JSON representation with the basic attributes of this interaction
	 */
	public JSONObject toLightJSON() {
		// Any exception during building is logged and turned into a null result, so callers must
		// handle null.
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", id);
			lvJSON.put("profileId", profileId);
			lvJSON.put("dispositionId", dispositionId);
			lvJSON.put("wasResponded", wasResponded);
			lvJSON.put("startTime", startTime);
			lvJSON.put("workedById", Utilities.convertToJSONString(workedById));
			lvJSON.put("mediaType", mediatype);
			lvJSON.put("submediaType", submediaType);
            // The key groupId carries vccGroupId here, not the deprecated groupId that toJSON
            // uses.
            lvJSON.put("groupId", Utilities.convertToJSONString(vccGroupId));
            lvJSON.put("datePublished", datePublished);
            lvJSON.put("sentiment", sentiment);
            lvJSON.put("spam", spam);
            lvJSON.put("topicName", topic != null ? topic : "");
			// Author details come from the attached Author object when one is set. Otherwise only
			// the plain authorId and authorEmail fields are emitted.
			if (mAuthor != null) {
                lvJSON.put("firstName", mAuthor.getFname());
                lvJSON.put("lastName", mAuthor.getLname());
                lvJSON.put("authorId", mAuthor.getId());
                lvJSON.put("email", mAuthor.getEmail());
                lvJSON.put("authorModificationTime", mAuthor.getModificationTime());
            } else {
		    	lvJSON.put("authorId", authorId);
                lvJSON.put("email", authorEmail);
            }
			if (mediatype == MediaType.AGENTCHAT.getId() || mediatype == MediaType.CHAT.getId()) {
                lvJSON.put("title", chatOriginalQuestion);
                // The sanitized itemStartData is preferred as lastMessage, and the original chat
                // question is used only when that result is null or empty. StringUtils.substring
                // then keeps at most the first 80 characters and passes null through unchanged.
                String lastMessage = FullDataUtil.sanitizeFullData(mediatype, itemStartData);
                lvJSON.put("lastMessage",
						StringUtils.substring(
								lastMessage != null && !lastMessage.isEmpty() ? lastMessage : chatOriginalQuestion,
								0, SUMMARY_DATA_LENGTH));
			}
			
			if (mediatype == MediaType.EMAIL.getId()) {
			    lvJSON.put("title", title);
				// attachmentCount parses itemStartData as the body-part array and returns 0 when
				// it is not an array or fails to parse.
				lvJSON.put("attachmentCount", attachmentCount(itemStartData));
				lvJSON.put("replyCount", listOfReplies.length());
				lvJSON.put("emailSummary",
						StringUtils.substring(
								FullDataUtil.sanitizeFullData(mediatype, itemStartData), 0,
								SUMMARY_DATA_LENGTH));
            }
			
			// The key is added only for a non-zero value, so consumers must treat a missing
			// chatTerminated as 0.
			if (chatTerminated != 0) {
				lvJSON.put("chatTerminated", chatTerminated);
            }
			
			lvJSON.put("optionalData", new JSONObject(optionalData));
			

			return lvJSON;
		} catch (Exception e) {
            LOGGER.error("Exception", e);
			return null;	
		}
	}
	
	
	/**
	 * Return this interaction as a JSON object
	 */
	public JSONObject toJSON() {
		try {
            // A Source of "Chat" switches minimalData off permanently on this object, not just for
            // this call, so later toJSON calls also send the full data. A null Source throws and
            // makes the method return null.
            if (Source.equals("Chat")) {
                minimalData = false;
            }
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id", id);
            lvJSON.put("tenantId", tenantId);
            lvJSON.put("profileId", profileId);
            lvJSON.put("sccProfileId", sccProfileId);
            lvJSON.put("socialItemId", socialItemId);
            lvJSON.put("url", url);
            lvJSON.put("title", title);
            lvJSON.put("publicationId", publicationId);
            lvJSON.put("datePublished", datePublished);
            lvJSON.put("mediaType", mediatype);
            lvJSON.put("influenceScore", influenceScore);
            lvJSON.put("relevancy", relevancy);
            lvJSON.put("startTime", startTime);
            lvJSON.put("workedById", Utilities.convertToJSONString(workedById));
            lvJSON.put("dispositionId", dispositionId);
            lvJSON.put("wasResponded", wasResponded);

            // Don't Send blob of itemStartData if in minimalData mode
            lvJSON.put("itemStartData", minimalData ? "{}" : itemStartData);

            lvJSON.put("previewChat", previewChat);
            lvJSON.put("submediaType", submediaType);
            lvJSON.put("analyticsProvider", analyticsProvider);
            lvJSON.put("previewEngaged", previewEngaged);
            lvJSON.put("initialVideo", initialVideo);
            lvJSON.put("previewOffer", previewOffer);
            lvJSON.put("authorEmail", authorEmail);
            lvJSON.put("clusterId", Utilities.convertToJSONString(clusterId));
            lvJSON.put("sentiment", sentiment);
            lvJSON.put("spam", spam);
            lvJSON.put("enterpriseInfluence", enterpriseInfluence);
            lvJSON.put("authorSpam", authorSpam);
            lvJSON.put("authorId", authorId);
            lvJSON.put("NBAList", listOfNBA);
            lvJSON.put("rules", listOfRules);
            lvJSON.put("lockByName", lockByName);
            lvJSON.put("toAddress", toAddress);
			// Only email items get ccAddresses. For other media the same value still appears under
			// videoURL.
			if (mediatype == MediaType.EMAIL.getId() && videoURL != null) { // CC addresses saved in video
				lvJSON.put("ccAddresses", videoURL);
            }
			lvJSON.put("itemResponseData", itemResponseData);
			lvJSON.put("respondedDate", respondedDate);
			lvJSON.put("Source", Source);
			lvJSON.put("topicThreadId", topicThreadId);
			lvJSON.put("topic", topic);
			lvJSON.put("assignedTime", assignedTime);
			lvJSON.put("personId", personId);
			lvJSON.put("conversationName", conversationName);
			lvJSON.put("conversationWordCloud", conversationWordCloud);
			lvJSON.put("lang", lang);
			lvJSON.put("linkURL", linkURL);
			lvJSON.put("linkCaption", linkCaption);
			lvJSON.put("iconURL", iconURL);
			lvJSON.put("likeCount", likeCount);
			lvJSON.put("pictureURL", pictureURL);
			lvJSON.put("description", description);
			lvJSON.put("place", place);
			lvJSON.put("videoURL", videoURL);
			lvJSON.put("telligentId", telligentId);
			// parentId is emitted only when it is longer than two characters, so the default empty
			// string and very short values are left out.
			if (parentId != null && parentId.length() > 2) {
				lvJSON.put("parentId", parentId);
            }
			if (mAuthor != null) {
				lvJSON.put("author", mAuthor.toJSON());
				lvJSON.put("contact", mAuthor.toContactJSON());
			}
			if (attributes != null) {
				lvJSON.put("attributes", attributes);
            }
            if (chatCustomFields != null) {
                lvJSON.put("chatCustomFields", chatCustomFields);
            }
			lvJSON.put("telligentKnowledge", listOfTelligent);

            lvJSON.put("repliesList", minimalData ? new JSONArray() : listOfReplies);

            // Have this value with or without replies.
            lvJSON.put("replyCount", listOfReplies.length());
            lvJSON.put("chatTerminated", chatTerminated);
			// The raw usernames string is cleaned into an array and then rendered with
			// Arrays.toString. userIds is therefore a single string such as "[a, b]", not a JSON
			// array.
			lvJSON.put("userIds", Arrays.toString(Utilities.cleanStringsFromString(usernames)));
			lvJSON.put("groupId", Utilities.convertToJSONString(groupId));
			lvJSON.put("autoPushback", autoPushback);
			lvJSON.put("autoPushbackInterval", autoPushbackInterval);
            lvJSON.put("emailSubject", emailSubject);
			lvJSON.put("emailSummary", emailSummary);
            lvJSON.put("chatOriginalQuestion", chatOriginalQuestion);
            lvJSON.put("socialMessage", socialMessage);
			lvJSON.put("optionalData", new JSONObject(optionalData));
            // putOpt skips the key when the value is null, so details and emailAttachments are
            // absent rather than null in the output.
            lvJSON.putOpt("details", details);
			if (attachments != null) {
				lvJSON.put("attachments", attachments);
            }
			lvJSON.putOpt("emailAttachments", emailAttachments);
			if (mediatype == MediaType.EMAIL.getId()) {
				lvJSON.put("attachmentCount", attachmentCount(itemStartData));
            }
			
			lvJSON.put("version", "1.0");
			
			lvJSON.put("isInbound", isInbound);
			
			return lvJSON;
		} catch (Exception e) {
            LOGGER.error("Unexpected error", e);
			return null;	
		}
		
	}
	
	public void setAttachments(String attachments) {
		// A null argument is ignored and keeps the previous attachments, so this setter cannot
		// clear the field.
		if (attachments == null) return;
		this.attachments = attachments;
	}
	
	
	public String getUsernames() {
		return usernames;
	}

	public void setUsernames(String usernames) {
		this.usernames = usernames;
	}

	public void setTelligentId(String telligentId) {
		this.telligentId = telligentId;
	}
	
	public void setAttributes(JSONArray attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Converts loosely written custom fields into JSON and returns the value of the first entry
	 * whose key is "Question" or "Omni.question". It returns "" when no entry matches, when
	 * parsing fails, or when an element is not an object with string key and value.
	 */
	private String getQuestion(String jsonStr)
	{
		try
		{
			// Quotes the bare names analyze, value and key so the JSON parser accepts them.
			// Example: [{key:Q,value:...}] becomes [{"key":Q,"value":...}], here with Q standing
			// for "Question" and the value "Hi", yielding "Hi". Input that is already quoted, such
			// as "key":, does not contain the pattern key: and is left as is.
			jsonStr= jsonStr.replace("analyze:", "\"analyze\":");
			jsonStr= jsonStr.replace("value:", "\"value\":");
			jsonStr= jsonStr.replace("key:", "\"key\":");
			
			JSONArray array = new JSONArray(jsonStr);
			for (int i = 0; i < array.length(); i++) 
			{
				JSONObject obj = (JSONObject) array.get(i);
				String key=(String) obj.get("key");
				if ("Question".equals(key) || "Omni.question".equals(key))
					return  (String) obj.get("value");
			}
			return "";
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	public void setChatCustomFields(JSONArray chatCustomFields) {
		this.chatCustomFields = chatCustomFields;
		// Also derives chatOriginalQuestion from the new fields, so the question always follows
		// the last custom fields set. A null argument fails on toString.
		this.chatOriginalQuestion = getQuestion(chatCustomFields.toString());
	}
	
	public void setChatCustomFieldsString(String chatCustomFields) {
		// A null or unparsable string leaves both chatCustomFields and chatOriginalQuestion
		// unchanged, because the parse error is swallowed before either field is assigned.
		if (chatCustomFields == null) return;
		try {
			this.chatCustomFields = new JSONArray(chatCustomFields);
			this.chatOriginalQuestion=getQuestion(chatCustomFields);
			
		} catch (Exception e) {
		}
	}
	
	public JSONArray getChatCustomFields() {
		return chatCustomFields;
	}
	
	/**
	 * Scans the custom fields in order and returns the value of the first entry whose key matches.
	 * It returns null when there are no custom fields or no entry matches, and skips entries that
	 * JSONUtil does not return as objects.
	 */
	public String getChatCustomField(String key)
	{
		String value=null;
		if (chatCustomFields!=null)
		{
			for (int i = 0; i < chatCustomFields.length(); i++) 
			{
				JSONObject object=JSONUtil.getJSONObjectByIndex(chatCustomFields, i);
					if (object!=null)
					{
						if (key.equals(JSONUtil.getString(object, "key")))
						{
							value=JSONUtil.getString(object, "value");
							break;
						}
					}
			}
		}
		return value;
	}
	

	public Author getmAuthor() {
		return mAuthor;
	}


	public void setmAuthor(Author mAuthor) {
		this.mAuthor = mAuthor;
	}


	public void setLang(String lang) {
		this.lang= lang;
	}
	
	public void setLinkURL(String linkURL) {
		this.linkURL= linkURL;
	}
	public void setLinkCaption(String linkCaption) {
		this.linkCaption= linkCaption;
	}
	public void setIconURL(String iconURL) {
		this.iconURL= iconURL;
	}
	
	public void setLikeCount(Long likeCount) {
		this.likeCount= likeCount;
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
		this.pictureURL= pictureURL;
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

	public Long getCluserId() {
		return clusterId;
	}

	public void setCluserId(Long cluserId) {
		
		// Unlike setClusterId, this setter maps every non-positive id to -1. For example, 0
		// becomes -1 and 7 stays 7.
		if (cluserId <= 0 ){
			this.clusterId = -1L;
		} else{ 
			this.clusterId = cluserId;
		}
		
		
	}

	/**
	 * Appends the action's JSON form to the current list, which is the one toJSON emits as
	 * NBAList.
	 */
	public void AddNBA(NextBestAction lvNBA){
		this.listOfNBA.put(lvNBA.toJSON());
	}
	
	public void AddRule(Rule lvRule){
		this.listOfRules.put(lvRule.toJSON());
	}
	
	/**
	 * Appended replies feed repliesList and replyCount in toJSON and replyCount in toLightJSON.
	 */
	public void AddReply(InteractionReply lvReply){
		listOfReplies.put(lvReply.toJSON());
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		// Treats null and any casing of the text "null" as missing and stores "" instead.
		if ((authorId == null) || authorId.equalsIgnoreCase("null")) {
			this.authorId = "";
		} else {
			this.authorId = authorId;
		}
	}
	
	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		if ((authorEmail == null) || authorEmail.equalsIgnoreCase("null")) {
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

	public String getSCCProfileId() {
		return sccProfileId;
	}

	public void setSCCProfileId(String sccProfileId) {
		this.sccProfileId = sccProfileId;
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
		if ((title == null) || title.equalsIgnoreCase("null")){
			this.title = "";
		} else{ 
			// Non-empty titles are passed to TextUtil with the 255-character limit before being
			// stored.
			this.title = TextUtil.reduceStringLength(title, MAXTITLESIZE, "Title");
		}

	}

	public String getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(String publicationId) {
		if ((publicationId == null) || publicationId.equalsIgnoreCase("null")) {
			this.publicationId = "";
		} else {
			this.publicationId = publicationId;
		}
	}

	public String getAuthorAccount() {
		return authorAccount;
	}

	public void setAuthorAccount(String authorAccount) {
		if ((authorAccount == null) || authorAccount.equalsIgnoreCase("null")) {
			this.authorAccount = "";
		} else {
			this.authorAccount = authorAccount;
		}
	}

	/**
	 * Returns the text form of the epoch value, which saveItem and updateItem bind for
	 * datePublished and creationtime. It fails when datePublished was never set.
	 */
	public String getDatePublished() {
		return datePublished.toString();
	}
	
	public Long getDatePublishedAsLong() {
		return datePublished;
	}

	public void setDatePublished(String datePublished) {
		if ((datePublished == null) || datePublished.equalsIgnoreCase("null")) {
            // A missing date defaults to the current time in seconds, not milliseconds. A
            // non-numeric string throws NumberFormatException from parseLong.
            this.datePublished = System.currentTimeMillis() / 1000;
        } else {
            this.datePublished = Long.parseLong(datePublished);
        }
	}

	public int getMediatype() {
		return mediatype;
	}

	public ChannelType getChannelType() {
		return ChannelType.from(mediatype, submediaType, initialVideo);
	}

    /**
     * A vendor from the conversation type mapping wins. Failing that, cases and CRM chat channels
     * get one fixed vendor constant, and everything else gets the default vendor.
     */
    public Vendor getVendor() {
        ConversationType conversationType = ConversationType.getConversationType(mediatype, submediaType);
        if (conversationType != null) {
            return conversationType.getVendor();
        }

        ChannelType channelType = getChannelType();
        if (channelType == ChannelType.CASE || channelType == ChannelType.CRM_CHAT) {
            return Vendor.SALESFORCE;
        }

        return Vendor.FIVE9;
    }

	public void setMediatype(int mediatype) {
		this.mediatype = mediatype;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		if ((author == null) || author.equalsIgnoreCase("null"))
			this.author = "";
		else
			this.author = TextUtil.reduceStringLength(author, MAXAUTHORSIZE, "Author");
	}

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

	public long getDispositionTime() {
		return dispositionTime;
	}

	public void setDispositionTime(long dispositionTime) {
		this.dispositionTime = dispositionTime;
	}

	public int getPreviewChat() {
		return previewChat;
	}

	public void setPreviewChat(int previewChat) {
		this.previewChat = previewChat;
	}

	public int getSubmediaType() {
		return submediaType;
	}

	public void setSubmediaType(int submediaType) {
		this.submediaType = submediaType;
	}

	public int getAnalyticsProvider() {
		return analyticsProvider;
	}

	public void setAnalyticsProvider(int analyticsProvider) {
		this.analyticsProvider = analyticsProvider;
	}

	public int getInitialVideo() {
		return initialVideo;
	}

	public void setInitialVideo(int initialVideo) {
		this.initialVideo = initialVideo;
	}

	public int getPreviewEngaged() {
		return previewEngaged;
	}

	public void setPreviewEngaged(int previewEngaged) {
		this.previewEngaged = previewEngaged;
	}

	public int getPreviewOffer() {
		return previewOffer;
	}

	public void setPreviewOffer(int previewOffer) {
		this.previewOffer = previewOffer;
	}

	public Long getWorkedById() {
		return workedById;
	}

    public Long getWorkedBySCCId() {
        return workedBySCCId;
    }
	
	public void setUnifiedDisposition(boolean isUnifiedDisposition) {
		this.isUnifiedDisposition = isUnifiedDisposition;
	}
	
	public boolean isUnifiedDisposition() {
		return isUnifiedDisposition;
	}

	public void setWorkedById(Long workedById) {
		// Negative ids are stored as 0, whereas the primitive setWorkedById(long) stores any value
		// unchanged.
		if (workedById < 0) this.workedById = 0L;
		else this.workedById = workedById;
	}

    public long getLastAgentId() {
        return lastAgentId;
    }

    public void setLastAgentId(long lastAgentId) {
        this.lastAgentId = lastAgentId;
    }

    public String getDispositionId() {
		return dispositionId;
	}

	public void setDispositionId(String dispositionId) {
		if ((dispositionId == null) || dispositionId.equalsIgnoreCase("null")) {
			// A missing disposition is stored as "-1" rather than "", unlike most other string
			// setters here.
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
		// A missing start payload becomes "". attachmentCount then logs a formatting error for it
		// and returns 0.
		if ((itemStartData == null) || itemStartData.equalsIgnoreCase("null")) {
			this.itemStartData = "";
		} else {
			this.itemStartData = itemStartData;
		}
	}

	public int getNLUTask() {
		return NLUTask;
	}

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

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getEmailSummary() {
		return emailSummary;
	}

	public void setEmailSummary(String emailSummary) {
		this.emailSummary = emailSummary;
	}
	
	public String getChatOriginalQuestion()
	{
		return chatOriginalQuestion;
	}
	
	public void setChatOriginalQuestion(String chatOriginalQuestion)
	{
		this.chatOriginalQuestion=chatOriginalQuestion;
	}

    public String getSocialMessage() {
        return socialMessage;
    }

    public void setSocialMessage(String socialMessage) {
        this.socialMessage = socialMessage;
    }

	
	public void setAutoPushback(boolean autoPushback)
	{
		this.autoPushback=autoPushback;
	}

	public void setAutoPushbackInterval(int autoPushbackInterval)
	{
		this.autoPushbackInterval=autoPushbackInterval;
	}
	
	public boolean isAutoPushback()
	{
		return autoPushback;
	}

	public int getAutoPushbackInterval()
	{
		return autoPushbackInterval;
	}

	public void setEmailAttachments(JSONArray emailAttachments)
	{
		this.emailAttachments=emailAttachments;
	}
	
	
	public JSONArray getEmailAttachments() {
		return emailAttachments;
	}

	public DirectionType getDirectionType() {
		return directionType;
	}
	
	public void setDirectionType(DirectionType directionType) {
		this.directionType = directionType;
	}

    public void setChatbotTransferInfo(String botName) {
        // Records the bot as the transfer source under the fixed user id -8000 with an empty email
        // and the chatbot flag set.
        setTransferInfo(-8000L, botName, "", true);
    }

    public String getChatbotName() {
        // Returns the transfer name only when the stored chatbot flag parses as true. Otherwise it
        // returns null, including when no transfer was ever recorded, because parseBoolean(null)
        // is false.
        return Boolean.parseBoolean(optionalData.get("transferFromChatbot")) ? optionalData.get("transferFromName") : null;
    }

	public boolean isInbound() {
		return isInbound;
	}
	
	public void setInbound(boolean isInbound) {
		this.isInbound = isInbound;
	}
	
	public static boolean updateAssignedTime(String tenantId, String itemId, long lvNow){
        SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);
        // Updates only assignedTime for the row with this id in the tenant's data, and returns
        // whatever the data service reports.
        return dataService.updateSCCWithQuery(Long.parseLong(tenantId),
                "UPDATE socialitems set assignedTime = ?  where id = ?",
                lvNow, itemId);
	}


	/**
	 * Inserts the item in up to three steps: the main socialitems row, then the socialitemsdata
	 * row only if the first insert succeeded, then a socialitems_ext row. The returned status is
	 * the result of the last insert that ran, and false if an exception was logged.
	 */
	public static boolean saveItem(Interaction sItem) {
		if (sItem == null) return false;
		boolean status = false;
		try {
			// The save time in epoch seconds is written as startTime, overriding the item's own
			// startTime field.
			long lvNow = System.currentTimeMillis() / 1000;
		    String insertQuery =
					"INSERT INTO socialitems ( id, tenantId, profileId, socialItemId, url, title, publicationId, authorAccount, datePublished,"
							+
							" mediatype,  author, influenceScore, relevancy, startTime, workedById, dispositionId, wasResponded, resDate,"
							+
							" gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, NBATask, NBATime,  assignedTime, source, authorId,"
							+
							" sentiment, dispositionTime, personId, topicThreadId, lang, pictureURL, linkURL,  linkCaption, iconURL,"
							+
							" likeCount, description, place, videoURL, parentId, retweet, favorite, contentid, groupId, previewChat,"
							+ " analyticsProvider, submediaType, initialVideo )" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

            SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);

            // Arguments bind positionally to the 50 placeholders, so the argument list must follow
            // the column order exactly. dispositionId is always written as -1, and gotAuthor plus
            // the six NLU, rules and NBA columns are always 0, whatever the fields hold. groupId
            // receives sccGroupId.
            status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()), insertQuery, sItem.getId(), sItem.getTenantId(), sItem.getProfileId(), sItem.getSocialItemId(), sItem.getUrl(),
                    sItem.getTitle(), sItem.getPublicationId(), sItem.getAuthorAccount(), sItem.getDatePublished(), sItem.getMediatype(), sItem.getAuthor(),
                    sItem.getInfluenceScoreAsString(), sItem.getRelevancyAsString(), lvNow, sItem.getWorkedById(), -1, sItem.getWasResponded(), sItem.getRespondedDate(), 0, 0,
                    0, 0, 0, 0, 0, sItem.getAssignedTime(), sItem.getSource(), sItem.getAuthorId(), sItem.getSentiment(),
                    sItem.getDispositionTime(), sItem.getPersonId(), sItem.getTopicThreadId(), sItem.getLang(), sItem.getPictureURL(),
                    sItem.getLinkURL(), sItem.getLinkCaption(), sItem.getIconURL(), sItem.getLikeCount(), sItem.getDescription(), sItem.getPlace(),
					sItem.getVideoURL(), sItem.getParentId(), sItem.getRetweet(), sItem.getFavorite(), sItem.getContentId(), sItem.getSccGroupId(), sItem.getPreviewChat(),
					sItem.getAnalyticsProvider(), sItem.getSubmediaType(), sItem.getInitialVideo());
			
			if (status) {
	            insertQuery = "INSERT INTO socialitemsdata (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, telligentContainerId)" +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

				// Emails are stored as a JSON array of body parts built from the content and
				// attachment list. Other media store itemContentData unchanged.
				String body = sItem.getMediatype() == MediaType.EMAIL.getId()
                        ? bodyToJSON(sItem.getItemContentData(), sItem.getEmailAttachments())
                        : sItem.getItemContentData();
				
                status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()),
						insertQuery, sItem.getId(), sItem.getTenantId(), sItem.getSocialItemId(), sItem.getProfileId(),
						sItem.getDatePublished(), body, sItem.getReplyData(), "N", sItem.getTelligentContainerId());
				
				// Attachment uploads are linked to the item by their uploadId values whenever the
				// list is non-empty. This happens even when the socialitemsdata insert returned
				// false.
				if (sItem.getEmailAttachments() != null && sItem.getEmailAttachments().length() > 0) { 
						saveAttachmentsToDB(sItem.getTenantId(), sItem.getId(), sItem.getEmailAttachments());
					}
			}

			// Email rows always get the OUTBOUND direction, whatever directionType holds. The else
			// branch runs whenever this condition fails, including when status is already false,
			// so a positive lastAgentId still inserts a row without a direction.
			if (status && MediaType.EMAIL.getId() == sItem.getMediatype()) {
				insertQuery = "INSERT INTO socialitems_ext (socialitems_id, tenantId, direction, lastAgentId) VALUES (?, ?, ?, ?)";
                status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()), insertQuery,
                        sItem.getId(), sItem.getTenantId(), DirectionType.OUTBOUND.getId(), sItem.getLastAgentId());
            } else if (sItem.getLastAgentId() > 0) {
                insertQuery = "INSERT INTO socialitems_ext (socialitems_id, tenantId, lastAgentId) VALUES (?, ?, ?)";
                status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()), insertQuery,
                        sItem.getId(), sItem.getTenantId(), sItem.getLastAgentId());
            }

		} catch (Exception e) {
            LOGGER.error("Unexpected error", e);
		}
		return status;
	}

	private static void saveAttachmentsToDB(String tenantId, String socialItemId, JSONArray listOfAttachments) {
		// Collects the uploadId of each attachment and passes them to the data service to tie
		// those uploads to this item.
		List<String> result = JSONUtil.getStringList(listOfAttachments, "uploadId");
		SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);
		dataService.updateFileUploads(Long.parseLong(tenantId), socialItemId, null, result);
	}

	/**
	 * Rewrites every socialitems column except id and tenantId for the row matching the item's id.
	 * It adds a socialitemsdata row only if none exists and then inserts a socialitems_ext row.
	 * Like saveItem, it returns the status of the last step that assigned it.
	 */
	public static boolean updateItem(Interaction sItem)
	{
		if (sItem == null) return false;
		boolean status = false;
		try {
			long lvNow = System.currentTimeMillis() / 1000;
            String updateQuery = "UPDATE socialitems SET profileId=?, socialItemId=?, url=?, title=?, publicationId=?, authorAccount=?, datePublished=?, mediatype=?, " +
					" author=?, influenceScore=?, relevancy=?, startTime=?, workedById=?, dispositionId=?, wasResponded=?, resDate=?, gotAuthor=?, NLUTask=?, NLUTime=?, " +
					"rulesTask=?, rulesTime=?, NBATask=?, NBATime=?,  assignedTime=?, source=?, " +
                    "authorId=?, sentiment=?, dispositionTime=?, personId=?, topicThreadId=?, lang=?, pictureURL=?, linkURL=?,  linkCaption=?, iconURL=?, likeCount=?, " +
					"description=?, place=?, videoURL=?, parentId=?, retweet=?, favorite=?, contentid=?, groupId=?, previewChat=?, analyticsProvider=?, submediaType=?, initialVideo=? " +
					" WHERE id=?";

            SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);
		    // Binding is positional, with the same fixed -1 disposition and zero task columns as
		    // saveItem and the item id last for the WHERE clause. startTime is again reset to the
		    // current time.
		    status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()),
                        updateQuery,
                        sItem.getProfileId(), sItem.getSocialItemId(), sItem.getUrl(), sItem.getTitle(), sItem.getPublicationId(), sItem.getAuthorAccount(),
                        sItem.getDatePublished(), sItem.getMediatype(), sItem.getAuthor(), sItem.getInfluenceScoreAsString(), sItem.getRelevancyAsString(), lvNow, sItem.getWorkedById(),
                        -1, sItem.getWasResponded(), sItem.getRespondedDate(), 0, 0, 0, 0, 0, 0,
                        0, sItem.getAssignedTime(), sItem.getSource(), sItem.getAuthorId(), sItem.getSentiment(), sItem.getDispositionTime(),
                        sItem.getPersonId(), sItem.getTopicThreadId(), sItem.getLang(), sItem.getPictureURL(), sItem.getLinkURL(),  sItem.getLinkCaption(), sItem.getIconURL(),
                        sItem.getLikeCount(), sItem.getDescription(), sItem.getPlace(), sItem.getVideoURL(), sItem.getParentId(),
                        sItem.getRetweet(), sItem.getFavorite(), sItem.getContentId(), sItem.getSccGroupId(), sItem.getPreviewChat(), sItem.getAnalyticsProvider(), sItem.getSubmediaType(), sItem.getInitialVideo(), sItem.getId());

			if (status) {
				// INSERT IGNORE leaves an existing data row untouched, so content is written only
				// the first time. The result of this insert is not assigned to status.
				String insertQuery = "INSERT IGNORE INTO socialitemsdata (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, telligentContainerId)" +
						"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

				String body = sItem.getMediatype() == MediaType.EMAIL.getId() ? bodyToJSON(sItem.getItemContentData(), sItem.getEmailAttachments()) : sItem.getItemContentData();
				
				dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()), insertQuery, sItem.getId(), sItem.getTenantId(),
                        sItem.getSocialItemId(), sItem.getProfileId(), sItem.getDatePublished(), body, sItem.getReplyData(), "N", sItem.getTelligentContainerId());
			}

			// Chat items take their direction from directionType, while email items in saveItem
			// always get OUTBOUND. As in saveItem, the else branch also runs when status is false.
			if (status && MediaType.CHAT.getId() == sItem.getMediatype()) {
				String insertQuery = "INSERT INTO socialitems_ext (socialitems_id, tenantId, direction, lastAgentId) VALUES (?, ?, ?, ?)";
				status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()), insertQuery, sItem.getId(), sItem.getTenantId(),
                        sItem.getDirectionType().getId(), sItem.getLastAgentId());
            } else if (sItem.getLastAgentId() > 0) {
                String insertQuery = "INSERT INTO socialitems_ext (socialitems_id, tenantId, lastAgentId) VALUES (?, ?, ?)";
                status = dataService.updateSCCWithQuery(Long.parseLong(sItem.getTenantId()), insertQuery,
                        sItem.getId(), sItem.getTenantId(), sItem.getLastAgentId());
            }

		} catch (Exception e) {
            LOGGER.error("Update failed", e);
		}
		return status;
	}

    public static void setItemGenericFieldValue(Long tenantId, String itemId, String fieldName, String fieldValue) {
        SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);
        dataService.setInteractionFieldValue(tenantId, itemId, fieldName, fieldValue);
    }


    /**
     * Produces a JSON array text whose first entry is the body (id 1, bodyType 2) and whose
     * following entries come from attachmentsToJSON. Example: body "Hi" with one non-inline
     * attachment gives an array of two objects, the second with bodyType 4. If building fails, the
     * raw body is returned instead.
     */
    public static String bodyToJSON(String body, JSONArray attachments) {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id", 1);
            lvJSON.put(BODYTYPE, 2);
            lvJSON.put(TEXTBODYPART, body);
            lvJSON.put("validFile", 1);
            // The array is assembled as text because attachmentsToJSON returns each entry already
            // prefixed with a comma, or "" when there are none.
            return "[" + lvJSON.toString() + attachmentsToJSON(attachments) + "]";
        }
        catch (Exception e){
            return body;
        }
    }



	/**
	 * Returns comma-prefixed JSON objects for the non-inline attachments, or "" for a null list.
	 * Each needs origFileName, uploadId and fileSize. A missing key stops the loop, and the
	 * entries built so far are returned after logging.
	 */
	private static String attachmentsToJSON(JSONArray attachments) {
		if(attachments == null) return "";
        StringBuilder returnValue = new StringBuilder();
		try {
			int c = attachments.length();

			for (int i = 0; i < c; i++) {
				JSONObject attachment = attachments.getJSONObject(i);

                boolean isInline = attachment.has("inline") && attachment.getBoolean("inline");
                if (!isInline) {
                    JSONObject attachmentSaveInfo = new JSONObject();
                    attachmentSaveInfo.put(BODYTYPE, BODY_ATTACHMENT);
                    attachmentSaveInfo.put("filename", attachment.getString("origFileName"));
					attachmentSaveInfo.put("uploadId", attachment.getString("uploadId"));
                    attachmentSaveInfo.put("size", attachment.getLong("fileSize"));
                    attachmentSaveInfo.put("validFile", 1);
                    // The id follows the source index plus 2, so skipped inline attachments leave
                    // gaps. For example, [inline, file] yields a single entry with id 3.
                    attachmentSaveInfo.put("id", i + 2);
                    attachmentSaveInfo.put(TEXTBODYPART, "");
                    returnValue.append(",").append(attachmentSaveInfo);
                }
            }
		} catch (Exception e) {
            LOGGER.error("Unexpected error", e);
		}
		return returnValue.toString();
	}

	// Counts the attachment body parts in the item start data
	private static int attachmentCount(String itemStartData) {
		int returnValue = 0;
        
		try {
            // Only text starting with "[" is parsed. Anything else, including "", is logged and
            // counts as 0, and a parse failure also leaves 0.
            if ((itemStartData != null) && (itemStartData.startsWith("["))) {
                JSONArray array = new JSONArray(itemStartData);
                removeNonAttachments(array);
                returnValue = array.length();
            } else
                LOGGER.error("Incorrect formatting on itemStartData");
		} catch (Exception e) {
            LOGGER.error("Unexpected error", e);
		}
		return returnValue;
	}

	/**
	 * Removes, in place, every entry whose bodyType is not the attachment marker. Entries with no
	 * bodyType count as 0 and are removed. An element that is not an object throws
	 * ClassCastException, which this catch does not handle.
	 */
	private static void removeNonAttachments(JSONArray array) {
		// Walks from the end so that removing an entry does not shift the positions of entries not
		// yet visited.
		for (int x = array.length()-1; x >= 0; x--) {
			try {
				JSONObject obj = (JSONObject) array.get(x);
				if (obj.optInt(BODYTYPE) != BODY_ATTACHMENT) {
					array.remove(x);
				}
			} catch (JSONException e) {
                LOGGER.error("Unexpected error", e);
			}
		}
	}

}
