/*
 * Holds shared string constants in one non-instantiable class. Most values are camelCase
 * identifiers for tenant, user, interaction, routing, paging and attachment data. The last three
 * are human-readable phrases rather than identifiers.
 */
package com.syratec.agentconsole.model;

public final class MessageConstants {
	
    /**
     * The private constructor blocks instantiation, so the class only hosts constants.
     */
    private MessageConstants(){}
    
    public static final String CONTEXT = "context";
    
    public static final String MEDIA_TYPE = "mediaType";

    public static final String MESSAGE_ID = "messageId";

    public static final String MSG_TYPE = "msgType";

    /**
     * This value and the next differ only in the case of one letter; string comparison in Java is
     * case-sensitive, so they never match each other and each must be used where its exact
     * spelling is expected.
     */
    public static final String PAYLOAD_LOWERCASE_L = "payload";
    
    public static final String PAYLOAD_UPPERCASE_L = "payLoad";

    public static final String PROFILE_ID = "profileId";
    
    public static final String STATUS = "status";

    public static final String TENANT_ID = "tenantId";
    
    public static final String USER_ID = "userId";
    
    public static final String GROUP_ID = "groupId";
    
    public static final String HEADER = "header";
    
    public static final String BODY = "body";

    public static final String INTERACTION_ID = "interactionId";
    
    public static final String AUTHOR_NAME = "authorName";
    
    public static final String AUTHOR_ID = "authorId";
    
    public static final String EMAIL = "email";
    
	public static final String ITEM_START_DATA = "itemStartData";
	
	public static final String EXTERNAL_USER_ID = "externalUserId";
	
	public static final String OWNER_ID = "ownerId";
	
	public static final String ITEM_ID = "itemId";
	
	public static final String REPLY_MSG = "replyMsg";
	
	/**
	 * The value has a capital C, which differs from the lowercase spelling in the constant name.
	 */
	public static final String BROADCAST = "broadCast";
	
	public static final String CORRELATION_ID = "correlationId";
	
	public static final String EVENT_ID = "eventId";
	
	public static final String EVENT_REASON = "eventReason";
	
	public static final String TIME_STAMP = "timeStamp";
	
	public static final String USER_NAME = "userName";
	
	/**
	 * Snake case, unlike the camelCase of most neighbouring values, so the exact spelling must be
	 * kept when matching.
	 */
	public static final String MAX_REFRESH_ITEMS = "max_refresh_items";
	
	public static final String PAGE_START = "pageStart";
	
	public static final String PAGE_SIZE = "pageSize";
	
	public static final String AGENT_ID = "agentId";
	
	public static final String SUPERVISOR_ID = "supervisorId";
	
	public static final String TO_GROUP_ID = "toGroupId";
	
	public static final String TO_USER_NAME = "toUserName";
	
	public static final String TO_USER_ID = "toUserId";
	
	public static final String FROM_USER_NAME = "fromUserName";
	
	public static final String FROM_USER_ID = "fromUserId";
	
	public static final String INTERACTION = "interaction";
	
	public static final String INTERACTION_EMAIL = "interactionEmail";
	
	public static final String ITEMS = "items";
	
	public static final String REASON_CODE = "reasonCode";
	
	public static final String FROM_AGENT_ID = "fromAgentId";
	
	public static final String TO_AGENT_ID = "toAgentId";
	
	public static final String TO_SKILL_ID = "toSkillId";
	
	public static final String DISPOSITION_ID = "dispositionId";
	
	public static final String CALLBACK_URL = "callbackUrl";
	
	public static final String CUSTOM_FIELDS = "customFields";
	
	public static final String CAMPAIGN_ID = "campaignId";
	
	/**
	 * The value keeps "isClose" without a trailing d, which the spelling of any match must follow.
	 */
	public static final String IS_CLOSE = "isClose" ;
	
	public static final String CONTENT = "content";
	
	public static final String TRANSCRIPT = "transcript";

	public static final String DISK_FILE_NAME = "diskFileName";

	public static final String ORIG_FILE_NAME = "origFileName";
	
	public static final String UPLOAD_ID = "uploadId";
	
	public static final String SKILL_ID = "skillId";
	
	public static final String TOTAL = "total";

	public static final String FIRSTNAME ="firstName";

	public static final String LASTNAME = "lastName";

	public static final String FIVE9ID = "five9Id";

	public static final String FULLDATA = "fullData";
	
	public static final String WORKED_BY_ID = "workedById";
	
	public static final String TOPICID = "topicId";
	
	public static final String TITLE = "title";
	
	public static final String REPLY_TIME = "replyTime";
	
	public static final String REPLY_TEXT = "replyText";
	
	public static final String PERSON_ID = "personId";
	
	/**
	 * Ends in uppercase URL, while the constant name uses underscores.
	 */
	public static final String IMAGE_URL = "imageURL";
	
	/**
	 * Another snake-case value among the camelCase ones.
	 */
	public static final String CRM_FK = "crm_fk";
	
	public static final String FIELD_VALUE = "fieldValue";
	
	public static final String ATTACHMENTS = "attachments";
	
	/**
	 * This and the next two values are readable text rather than identifiers, so changing them
	 * alters wording rather than a lookup key.
	 */
	public static final String SYSTEM_MESSAGE = "System Message";
	
	public static final String PLEASE_WAIT = "Please wait";

    public static final String SERVICE_NOT_AVAILABLE = "No agents are currently available";
}
