/*
 * Holds one chat message, or one change to the participant list, and turns it to and from JSON.
 * parseChatMessage builds an instance from an incoming JSON body, filling a default for each field
 * it cannot read instead of failing, and toJSON writes the outgoing form, where some keys differ
 * from the incoming ones ("users" is read but "userIds" is written). The user id arrays (current,
 * added, removed) feed getActiveUsersList, and the added and removed names can be looked up in the
 * agent registry. History output passes through credit card handling before being stored.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessage {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChatMessage.class);
	private static final String MESSAGE_ID = "messageId";
	private static final String UNEXPECTED_ERROR = "Unexpected error";
	
	/**
	 * Values stored in type; parseChatMessage falls back to TYPE_TEXT's value 1 when contentType
	 * cannot be read.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_RICHTEXT = 10;

	/**
	 * Values meant for fromType, telling who produced the message.
	 */
	public static final int FROM_AGENT = 1;
	public static final int FROM_CLIENT = 2;
	public static final int FROM_SERVER = 3;
	public static final int FROM_TYPING = 4;

	public static final String DISPLAY_NAME = "displayName";
	public static final String UNKNOWN_NAME = "Unknown Name";
	
	/**
	 * Values stored in messageTypeInfo; every constructor sets the simple value unless the
	 * twelve-argument one is given another.
	 */
	public static final int IS_A_SIMPLE_MESSAGE = 0;
	public static final int IS_A_WAIT_MESSAGE = 1;
	
	String id;
	String messageId;
	String displayName;
	int type;
	String content;
	/**
	 * Seconds since the epoch, taken when the message is constructed, not when it is sent.
	 */
	private Long timeStamp;
	private int fromType;
	/**
	 * Set to -1 when the constructor receives a null tenant id; mainUserId uses the same rule.
	 */
	private long tenantId;
	private JSONArray userIds;
	private long mainUserId;
	private JSONArray addUsers; 
	private JSONArray removeUsers;
	private JSONArray addUserNames;
	private JSONArray removeUserNames;
	private int messageType;
	private int messageTypeInfo;
	private String agentId;
	private JSONObject payload;
	private JSONArray attachments;
	
	/**
	 * Copies every field, but the JSON arrays and payload object are shared by reference, so
	 * changing them through the copy also changes the original.
	 */
	public ChatMessage(ChatMessage chatMessage) {
		this.id = chatMessage.id;
		this.messageId = chatMessage.messageId;
		this.displayName = chatMessage.displayName;
		this.type = chatMessage.type;
		this.content = chatMessage.content;
		this.timeStamp = chatMessage.timeStamp;
		this.fromType = chatMessage.fromType;
		this.tenantId = chatMessage.tenantId;
		this.mainUserId = chatMessage.mainUserId;
		this.userIds = chatMessage.userIds;
		this.addUsers = chatMessage.addUsers;
		this.removeUsers = chatMessage.removeUsers;
		this.addUserNames = chatMessage.addUserNames;
		this.removeUserNames = chatMessage.removeUserNames;
		this.messageTypeInfo = chatMessage.messageTypeInfo;
		this.messageType = chatMessage.messageType;
		this.agentId = chatMessage.agentId;
		this.payload = chatMessage.payload;
		this.attachments = chatMessage.attachments;
	}



	public  ChatMessage(String id, String messageId, String displayName, int type, String content, int fromType, Long tenantId, Long mainUserId, JSONArray userIds, JSONArray addUsers, JSONArray removeUsers, 
			int messageTypeInfo) {
		this.id = id;
		this.messageId = messageId;
		this.displayName = displayName;
		this.type = type;
		this.content = content;
		// Dividing milliseconds by 1000 gives whole seconds, e.g. 1700000000123 ms becomes
		// 1700000000.
		this.timeStamp = System.currentTimeMillis() / 1000L;
		this.fromType = fromType;	
		this.tenantId = (tenantId != null) ? tenantId : -1;
		this.mainUserId = (mainUserId != null) ? mainUserId : -1;
		this.userIds = userIds;
		this.addUsers = addUsers;  
		this.removeUsers = removeUsers;
		this.addUserNames = null;
		this.removeUserNames = null;
		this.messageTypeInfo = messageTypeInfo;
	}

	public  ChatMessage(String id, String messageId, String displayName, int type, String content, int fromType, Long tenantId, Long mainUserId, JSONArray userIds, JSONArray addUsers, JSONArray removeUsers) {
		this(id, messageId, displayName, type, content, fromType, tenantId, mainUserId, userIds, addUsers, removeUsers, IS_A_SIMPLE_MESSAGE);  
	}
	
	/**
	 * Leaves the user arrays null, so toJSON omits all user keys for messages built this way;
	 * messageType is set after delegation because the delegated constructor does not take it.
	 */
	public ChatMessage(String id, String messageId, String displayName, int type, String content, int fromType, Long tenantId, Long mainUserId, int messageType) {
		this(id, messageId, displayName, type, content, fromType, tenantId, mainUserId, null, null, null, IS_A_SIMPLE_MESSAGE);
		this.messageType = messageType;
	}
	
	/**
	 * Same field setup as the twelve-argument constructor but also stores the resolved user names;
	 * parseChatMessage always uses this one.
	 */
	public ChatMessage(String id, String messageId, String displayName, int type, String content, int fromType, Long tenantId, Long mainUserId, JSONArray userIds, JSONArray addUsers, JSONArray removeUsers, JSONArray addUserNames, JSONArray removeUserNames) { 
		this.id = id;
		this.messageId = messageId;
		this.displayName = displayName;
		this.type = type;
		this.content = content;
		this.timeStamp = System.currentTimeMillis() / 1000L;
		this.fromType = fromType;	
		this.tenantId = (tenantId != null) ? tenantId : -1;
		this.mainUserId = (mainUserId != null) ? mainUserId : -1;
		this.userIds = userIds;
		this.addUsers = addUsers;  
		this.removeUsers = removeUsers;
		this.addUserNames = addUserNames;
		this.removeUserNames = removeUserNames;
		this.messageTypeInfo = IS_A_SIMPLE_MESSAGE;
	}
	
	public String getId() {
		return id;
	}

	public String getMessageId() {
		return messageId;
	}


	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public int getFromType() {
		return fromType;
	}
	
	/**
	 * Returns "" for null content; if hideCreditCardOnConversation throws, the unaltered content
	 * is returned so history is still written.
	 */
	public String getContentForHistory() {
		if (content == null) {
			return "";
		}
		try {
			return CreditCardValidation.hideCreditCardOnConversation(content);
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
			return content;
		}
	}

	@SuppressWarnings("nls")
	public String toJSON() {
		try {
			JSONObject chatMessageJSON = new JSONObject();

			chatMessageJSON.put("id", getId());
			chatMessageJSON.put(MESSAGE_ID, getMessageId());
			chatMessageJSON.put("displayName", getDisplayName());
			// The type field is written under the key "contentType", the same key parseChatMessage
			// reads it from.
			chatMessageJSON.put("contentType", getType());
			chatMessageJSON.put("content", getContent());
			chatMessageJSON.put("timestamp", timeStamp);
			chatMessageJSON.put("fromType", fromType);
			chatMessageJSON.put("messageType", this.messageType);
			chatMessageJSON.put("messageTypeInfo", this.messageTypeInfo);
			// The owner id goes out under "ownerId" via Utilities.convertToJSONString, the key
			// parseChatMessage later reads and parses back into a Long.
			chatMessageJSON.put("ownerId",  Utilities.convertToJSONString(mainUserId));
			
			// Each user array is written only when present; the arrays are read from "users",
			// "addUsers" and "removeUsers" but written as "userIds", "addUserIds" and
			// "removeUserIds".
			if (userIds!= null)
				chatMessageJSON.put("userIds", Utilities.cleanStringsFromJSON(userIds));
			
			if (addUsers != null) 
				chatMessageJSON.put("addUserIds", Utilities.cleanStringsFromJSON(addUsers));
						
			if (addUserNames != null)
				chatMessageJSON.put("addUserNames", addUserNames);

			if (removeUsers != null)
				chatMessageJSON.put("removeUserIds", Utilities.cleanStringsFromJSON(removeUsers));
			
			if (removeUserNames != null) 
				chatMessageJSON.put("removeUserNames", removeUserNames);
			
			if (this.agentId != null) {
				chatMessageJSON.put("agentId", this.agentId);
			}
			
			if (this.payload != null) {
				// Written under "payLoad" with a capital L, while parseChatMessage reads
				// "payload".
				chatMessageJSON.put("payLoad", this.payload);
			}
			
			if (this.attachments != null) {
				chatMessageJSON.put("attachments", this.attachments);
			}
			
			return chatMessageJSON.toString();
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
			return null;
		}		
	}
	/**
	 * Never throws for a bad body: each field is read in its own try block, and a missing or
	 * malformed field keeps its default. Only a null body gives null. The session id becomes the
	 * message's id.
	 */
	public static ChatMessage parseChatMessage(Long tenantId, String sessionId, JSONObject body, int fromType)  {
		if (body == null) {
			return null;
		}

		ChatMessage chatMessage;

		// Message Id
		String lvId = sessionId, lvMessageId = "";  //$NON-NLS-1$
		try {
			if (body.has(MESSAGE_ID)) {
				lvMessageId = body.getString(MESSAGE_ID);
			}
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		// Display Name
		String lvDisplayName = ChatMessage.UNKNOWN_NAME;
		try {
			if (body.has(DISPLAY_NAME)) {
				lvDisplayName = body.getString(DISPLAY_NAME);
			}
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		// Message
		String lvContent = null;
		try {
			lvContent = body.has("content") ? body.getString("content") : null; //$NON-NLS-1$ //$NON-NLS-2$

			if(lvContent  != null) {
				// Angle brackets are escaped so the text cannot form markup, e.g. "<b>" becomes
				// "&lt;b&gt;". Neither replacement produces the other character, so the order of
				// the two calls does not matter.
				lvContent = lvContent.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
				lvContent = lvContent.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
			}

		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		lvContent = Utilities.maskNull(lvContent);

		// Content Type
		int lvType = 1;
		try {
			lvType = body.getInt("contentType"); 
		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		// Stays -1 when ownerId is absent or its text is not a valid long, e.g. "abc".
		Long lvMainUserId = -1L;
		String lvMainUserAux = ""; //$NON-NLS-1$
		try {
			if (body.has("ownerId")) {
				lvMainUserAux = body.getString("ownerId"); 
				lvMainUserId = Long.parseLong(lvMainUserAux);
			}
		} catch (Exception e) {
			LOGGER.debug("Could not parse ownerId.  ItemId [{}], OwnerId [{}]", lvId, lvMainUserAux, e);  //$NON-NLS-1$
		}

		// Users UserIds
		JSONArray lvUserids = null;
		// getJSONArray throws when the key is missing, so an absent "users" key leaves lvUserids
		// null.
		try {
			lvUserids = Utilities.cleanLongsFromJSON(body.getJSONArray("users")); 			
		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		// Add UserIds
		JSONArray lvAddUsers = null;
		try { 
			lvAddUsers = Utilities.cleanLongsFromJSON(body.getJSONArray("addUsers")); 
		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		// Add UserNames
		JSONArray lvAddUserNames = null;	
		// Must run after addUsers is parsed, because the names are looked up from lvAddUsers; with
		// those ids null, the names sent in the body are kept as they are.
		try {
			if (body.has("addUserNames"))
				lvAddUserNames = getNamesForIds(tenantId, lvAddUsers, body.getJSONArray("addUserNames"));
		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		// Remove UserIds
		JSONArray lvRemoveUsers = null;
		try {
			lvRemoveUsers = Utilities.cleanLongsFromJSON(body.getJSONArray("removeUsers")); 
		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		// Remove UserNames
		JSONArray lvRemoveUserNames = null;
		// Same ordering rule as for added names: removeUsers must already be parsed.
		try {
			if (body.has("removeUserNames"))
				lvRemoveUserNames = getNamesForIds(tenantId, lvRemoveUsers, body.getJSONArray("removeUserNames"));
		} catch (Exception e) {
			LOGGER.trace(UNEXPECTED_ERROR, e);
		}

		chatMessage = new ChatMessage(lvId, lvMessageId, lvDisplayName, lvType, lvContent, fromType, tenantId, lvMainUserId, lvUserids, lvAddUsers, lvRemoveUsers, lvAddUserNames, lvRemoveUserNames);
		
		// Agent id may be missing, so null is the default
		String lvAgentId = body.optString("agentId", null);
		
		// Some actions messages have payload information
		JSONObject lvPayLoad = body.optJSONObject("payload");
		
		// If they are attachments
		JSONArray lvAttachments = body.optJSONArray("attachments");
		chatMessage.setPayload(lvPayLoad);
		chatMessage.setAttachments(lvAttachments);
		if (lvAgentId != null) {
			chatMessage.setAgentId(lvAgentId);
		}
		
		return chatMessage;
	}
	
	/**
	 * Builds one name per id from the agent registry, translating ids to SCC user ids for VCC
	 * tenants first. Returns defaultNames when ids is null or any lookup throws. An id with no
	 * matching agent gets no name written at its position.
	 */
	private static JSONArray getNamesForIds(Long tenantId, JSONArray ids, JSONArray defaultNames) {
		if (ids != null) 
			try {
				JSONArray names = new JSONArray();
				for (int i=0;i<ids.length();i++) {
					// An element that cannot be read as a long becomes -1.
					Long id = JSONUtil.getLongByIndex(ids, i, -1L);
					
					if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)){
						id = Tenants.getSCCUserId(tenantId, id);
					}
					Agent agent = Agents.getInstance().getAgent(tenantId, id);
     				if (agent != null) { 
						names.put(i, agent.getChatName());
					}
				}
				return names;
			} catch (Exception e) {
				LOGGER.error(UNEXPECTED_ERROR, e);
			}
		return defaultNames;
	}
	
	public long getTenantId() {
		return tenantId;
	}
	
	public JSONArray getUserIds() {
		return this.userIds;
	}
	
	/**
	 * Appends to the existing userIds array instead of replacing it.
	 */
	public void setUserIds(List<Long> users) {	
		for (Long user : users) {
			this.userIds.put(user);
		}
	}

	public Long getMainUserId() {
		return mainUserId;
	}
	
	public JSONArray getAddUserNames() {
		return this.addUserNames;
	}
	
	
	public JSONArray getAddUsers() {
		return this.addUsers;
	}
	
	public JSONArray getRemoveUsers() {
		return this.removeUsers;
	}
	
	/**
	 * Builds the resulting participant list: current users minus removed ones, then every added
	 * user. Example: userIds [1,2,3], removeUsers [2], addUsers [4] give [1,3,4]. An added user
	 * already present is not de-duplicated, and if reading an element throws, the entries
	 * collected so far are returned.
	 */
	public JSONArray getActiveUsersList() {
		JSONArray lvActiveList = new JSONArray();
		try {
			if (this.userIds!=null) {
				for (int i=0;i<this.userIds.length();i++) {
					Long lvUserId = this.userIds.getLong(i);
					if (!this.isInRemovedList(lvUserId)) {
						lvActiveList.put(lvUserId);
					}
				}
			}
			if (this.addUsers != null) {
				for (int i=0;i<this.addUsers.length();i++) {
					Long lvUserId = this.addUsers.getLong(i);
					lvActiveList.put(lvUserId);
				}	
			}
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return lvActiveList;
	}


	/**
	 * Linear scan of removeUsers; returns false when the array is null or empty, or when reading
	 * an element throws.
	 */
	private boolean isInRemovedList(Long userId) {
		try {
			if (this.removeUsers!=null && this.removeUsers.length()>0) {
				for (int i=0;i<this.removeUsers.length();i++) {
					if (this.removeUsers.getLong(i) ==userId) {
						return true;	
					}
				}
				return false;
			}
			return false;
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return false;
	}


	/**
	 * Replaces the content after construction, bypassing the escaping parseChatMessage applies.
	 */
	public void updateContent(String message) {
		this.content = message;
	}


	public int getMessageType() {
		return this.messageType;
	}
	
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getMessageTypeInfo() {
		return messageTypeInfo;
	}

	public void setMessageTypeInfo(int messageTypeInfo) {
		this.messageTypeInfo = messageTypeInfo;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	
	public JSONObject getPayload() {
		return payload;
	}

	public void setPayload(JSONObject payload) {
		this.payload = payload;
	}

	public JSONArray getAttachments() {
		return attachments;
	}

	public void setAttachments(JSONArray attachments) {
		this.attachments = attachments;
	}

}
