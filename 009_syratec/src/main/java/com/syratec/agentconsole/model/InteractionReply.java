/*
 * Models one reply to an interaction and converts it between database values, JSON for the client
 * and an outbound email payload. Instances come only from the two factories: one rebuilds a stored
 * reply, the other stamps a new reply with the current time in seconds. The static
 * interactionReply persists a reply, registers its upload records, records first-response timing
 * and emits events. attachmentsToJSON writes the stored attachment format (diskFileName, filename,
 * uploadId, size, validFile) that jsonStringToArray and toAttachment later read back for toJSON
 * and toEmailReply.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.service.FirstResponseService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractionReply {
	/**
	 * Flag written as 1 on every stored attachment; when read back, a missing flag defaults to 0.
	 */
	private static final String VALID_FILE = "validFile";
	private static final String UPLOAD_ID = "uploadId";

    public static final String ORIG_FILENAME = "origFileName";
    public static final String DISK_FILENAME = "diskFileName";
    public static final String IS_INLINE = "inline";
    public static final String PARENT_ID = "parentId";
    public static final String CREATION_TIME = "creationTime";
    public static final String TO_ADDRESSES = "toAddresses";
    public static final String CC_ADDRESSES = "ccAddresses";
    public static final String BCC_ADDRESSES = "bccAddresses";
    public static final String ATTACHMENTS = "attachments";

	private static final Logger LOGGER = LoggerFactory.getLogger(InteractionReply.class);
	private String id;
	private String parentId;
	private Long profileId;
	private Long replyTime;
	private Long userId;
	private String replyData;
	private String name;
	private String title;
	private String toAddresses;
	private String ccAddresses;
	private String bccAddresses;
	private String attachments;
	private String fromAddress;
	private Long tenantId;
	private String creationTime;
	
	/**
	 * Private so that replies are built only through the static factories.
	 */
	private InteractionReply() {
		
	}
	
	/**
	 * Rebuilds a stored reply. Name, title, addresses and attachments are not part of the
	 * arguments and stay null until their setters are called.
	 */
	public static InteractionReply createInteractionReplyFromDb(
			String replyId,
			String parentId,
			Long profileId,
			Long replyTime,
			Long userId,
			String replyData) {
		
		InteractionReply reply = new InteractionReply();
		reply.setId(replyId);
		reply.setParentId(parentId);
		reply.setReplyData(replyData);
		reply.setProfileId(profileId);
		reply.setUserId(userId);
		reply.setReplyTime(replyTime);
		
		return reply;
	}
	
	/**
	 * Builds a reply being sent now. replyTime is epoch seconds (milliseconds / 1000), and the id
	 * is the empty string rather than null.
	 */
	public static InteractionReply createCurrentInteractionReply(
			String parentId,
			String replyData,
			Long profileId,
			String name,
			String title,
			Long userId) {
		
		InteractionReply reply = new InteractionReply();
		reply.setParentId(parentId);
		reply.setReplyData(replyData);
		reply.setProfileId(profileId);
		reply.setName(name);
		reply.setTitle(title);
		reply.setUserId(userId);
		reply.setReplyTime(System.currentTimeMillis() / 1000);
		reply.setId("");
		
		return reply;
	}
	
	
	/**
	 * Produces the client view of the reply. profileId and userId go through
	 * Utilities.convertToJSONString, and the stored attachments string is reshaped into
	 * id/name/size/validFile objects. Any exception yields null, which toEmailReply checks for.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();

			lvJSON.put("id", this.getId());
			lvJSON.put("parentId", this.getParentId());
			lvJSON.put("profileId", Utilities.convertToJSONString(this.getProfileId()));
			lvJSON.put("replyTime", this.getReplyTime());
			lvJSON.put("userId", Utilities.convertToJSONString(this.getUserId()));
			lvJSON.put("replyData", this.getReplyData());
			lvJSON.put("name", this.getName());
			lvJSON.put("title", this.getTitle());
			lvJSON.put("toAddresses", this.getToAddresses());
			lvJSON.put("ccAddresses", this.getCcAddresses());
			lvJSON.put("bccAddresses", this.getBccAddresses());

			JSONArray attach = jsonStringToArray(this.getAttachments());

			lvJSON.put("attachments", attach);

			return lvJSON;
		} catch (Exception e) {
			LOGGER.error("InteractionReply::toJSON() - Exception: ", e);
			return null;
		}
	}
	
	public String getFromAddress() {
		return fromAddress;
	}
	
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	
	public Long getTenantId() {
		return tenantId;
	}
	
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}
	
	public void setReplyTime(Long replyTime) {
		this.replyTime = replyTime;
	}
	
	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public Long getProfileId() {
		return profileId;
	}

	public Long getReplyTime() {
		return replyTime;
	}

	public Long getUserId() {
		return userId;
	}

	public String getReplyData() {
		return replyData;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public void setReplyData(String replyData) {
		this.replyData = replyData;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getToAddresses() {
		return toAddresses;
	}
	
	public void setToAddresses(String toAddresses) {
		this.toAddresses = toAddresses;
	}
	
	public String getCcAddresses() {
		return ccAddresses;
	}
	
	public void setCcAddresses(String ccAddresses) {
		this.ccAddresses = ccAddresses;
	}
	
	public String getBccAddresses() {
		return bccAddresses;
	}
	
	public void setBccAddresses(String bccAddresses) {
		this.bccAddresses = bccAddresses;
	}
	
	public String getAttachments() {
		return attachments;
	}
	
	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	/**
	 * Converts the raw upload objects into the stored attachment string with attachmentsToJSON, so
	 * inline entries and entries without a fileSize are dropped.
	 */
	public void setAttachmentsFromJsonArray(JSONArray attachmentsArray) {
		this.setAttachments(attachmentsToJSON(attachmentsArray));
	}
	
	public String getCreationTime() {
		return creationTime;
	}
	
	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * Returns 1 on success and 0 on failure. The reply row is inserted first, with replyTime in
	 * epoch seconds and attachments in the stored format. If a later step throws, the method
	 * returns 0 but the inserted row remains.
	 */
	public static int interactionReply(String replyId, 
			Long tenantId, 
			Long profileId, 
			Long userId, 
			String pUsername,
	        String pItemId, 
	        String pReplyMsg, 
	        String title, 
	        String toAddresses, 
	        String ccAddresses, 
	        String bccAddresses, 
	        JSONArray attachments) {

		LOGGER.debug("Agent{}:  interactionReply Item {}", pUsername, pItemId);

		// Save to database
		Long now = System.currentTimeMillis() / 1000;
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
		boolean result = sccDataService
				.insertInteractionReply(replyId, 
						tenantId, 
						pItemId, 
						profileId, 
						now, 
						userId,
                		pReplyMsg, 
                		title, 
                		toAddresses, 
                		ccAddresses, 
                		bccAddresses, 
                		attachmentsToJSON(attachments));

		try {
			// A failed insert stops here, before any upload records, timing or events are written.
			if (!result)
				return 0;

			// Registers the upload records for this reply before timing and events, using the same
			// raw array that was serialized above.
			saveAttachmentsToDB(tenantId, pItemId, replyId, attachments, userId);

			FirstResponseService firstResponseService = SccAppContextUtil.getService(FirstResponseService.class);
			FirstResponseState firstResponseState = firstResponseService.insertFirstResponseTime(tenantId, pItemId, now, userId, profileId);
			// Interaction events are sent only for these three first-response states; for any
			// other state, only the search indexing event below is sent. The final boolean tells
			// the event generator whether this was the first response on the whole interaction.
			if (firstResponseState == FirstResponseState.FIRST_INTERACTION_RESPONSE || 
				firstResponseState == FirstResponseState.FIRST_AGENT_RESPONSE || 
				firstResponseState == FirstResponseState.FIRST_AGENT_RESPONSE_AFTER_TRANSFER) {
				Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, pItemId, false);	
	        	// If the interaction cannot be loaded, the first-response event is skipped without
	        	// failing the reply.
	        	if (lvInteraction != null) {
	        		KafkaEventGenerator.getInstance().sendInteractionFirstResponseEvents(tenantId, lvInteraction, IDConvertor.getInstance().getVCCUserId(tenantId, userId), firstResponseState == FirstResponseState.FIRST_INTERACTION_RESPONSE);
	        	}
			}

			// Send message to Kafka to index new reply
			SearchKafkaProducer.getInstance().sendReply2EmailEvent(tenantId, replyId);

			return 1;
		} catch (Exception e) {
			LOGGER.error("InteractionReply::interactionReply(): EXCEPTION insertResponseTime", e);
			return 0;
		}
	}
	
	/**
	 * Splits the uploads by disk path. Files whose diskFileName contains "outbound/" already have
	 * upload rows, which are updated to point at this reply. All others get new rows for the item
	 * and reply. A null or empty array does nothing, and each service call is made only when its
	 * list is non-empty.
	 */
	public static void saveAttachmentsToDB(Long tenantId, String socialItemId, String replyId, JSONArray listOfAttachments,
			Long userId) {
		if (listOfAttachments == null || listOfAttachments.length() == 0)
			return;
		
		List<String> listOfFileUploadIdsToInsert = new ArrayList<>();
		List<String> listOfFileUploadIdsToUpdate = new ArrayList<>();
		
		int len = listOfAttachments.length();
        
		for (int i = 0; i < len; i++) {
			JSONObject attachment = listOfAttachments.getJSONObject(i);
			if (JSONUtil.getString(attachment, InteractionReply.DISK_FILENAME).contains("outbound/")) {
				listOfFileUploadIdsToUpdate.add(JSONUtil.getString(attachment, InteractionReply.UPLOAD_ID));
			} else {
				listOfFileUploadIdsToInsert.add(JSONUtil.getString(attachment, InteractionReply.UPLOAD_ID));
			}
		}
		
		JSONUtil.getStringList(listOfAttachments, InteractionReply.UPLOAD_ID);
		
		
		if (!listOfFileUploadIdsToInsert.isEmpty()) {
			SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);	
			sccDataService.insertFilesUploads(
					tenantId, 
					socialItemId, 
					replyId,
					listOfFileUploadIdsToInsert, 
					userId);
		}
		if (!listOfFileUploadIdsToUpdate.isEmpty()) {
			SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
			sccDataService.updateFileUploads(
					tenantId, 
					socialItemId,
					replyId,
					listOfFileUploadIdsToUpdate);
		}
		
	}
	/**
	 * Serializes the uploads into a JSON array string, keeping only diskFileName, origFileName
	 * renamed to filename, uploadId, size taken from fileSize, and validFile=1. Inline entries are
	 * skipped. An entry that throws, for example one with no fileSize, is logged and skipped. Null
	 * input gives "[]".
	 */
	private static String attachmentsToJSON(JSONArray attachments){
		if(attachments==null){
			return "[]";
		}
		
		StringBuilder returnValue = new StringBuilder();
		returnValue.append("[");
		int c = attachments.length();
		for(int i=0; i<c; i++){
			JSONObject attachmentSaveInfo = new JSONObject();
			try{
				JSONObject attachment = attachments.getJSONObject(i);
				// A missing "inline" key counts as not inline, so only entries explicitly marked
				// true are left out.
				if(attachment.has("inline") && attachment.getBoolean("inline")){
					continue;
				}
				if(attachment.has("diskFileName")){
					attachmentSaveInfo.put("diskFileName", attachment.getString("diskFileName"));
				}
				if (attachment.has("origFileName")) {
					attachmentSaveInfo.put("filename", attachment.getString("origFileName"));
				}
				attachmentSaveInfo.put("uploadId", attachment.optString("uploadId"));
				attachmentSaveInfo.put("size", attachment.getLong("fileSize"));
				attachmentSaveInfo.put(VALID_FILE, 1);
			}
			catch(Exception e){
				LOGGER.error("InteractionReply::attachmentsToJSON() - Exception", e);
				continue;
			}
			// The builder holds just "[" until the first entry is kept, so commas go only between
			// entries: two kept entries give "[{...},{...}]".
			returnValue.append(returnValue.length()==1?"":",").append(attachmentSaveInfo);
		}
		
		returnValue.append("]");
		
		return returnValue.toString();
	}

	/**
	 * Starts from toJSON and then overwrites the three address fields: the semicolon-separated
	 * strings become JSON arrays. It also adds tenantId and fromAddress. Returns null if toJSON
	 * fails or any step throws.
	 */
	public JSONObject toEmailReply() {		
		try {
			JSONObject emailJSON = toJSON();
			if (emailJSON == null) {
				return null;
			}

			emailJSON.put("tenantId", Utilities.convertToJSONString(this.getTenantId()));
			emailJSON.put("fromAddress", this.getFromAddress());	
			emailJSON.put("toAddresses", new JSONArray(getListFromString(this.getToAddresses())));
			emailJSON.put("ccAddresses", new JSONArray(getListFromString(this.getCcAddresses())));
			emailJSON.put("bccAddresses", new JSONArray(getListFromString(this.getBccAddresses())));
			
			JSONArray attach = jsonStringToArray(this.getAttachments());
			emailJSON.put("attachments", attach);
			
			return emailJSON;
		} catch (Exception e) {
			LOGGER.error("InteractionReply::toEmailReply - Exception: ", e);
			return null;
		}
	}

	/**
	 * Reads the stored format written by attachmentsToJSON. get throws on a missing uploadId,
	 * filename or size, so an entry saved without an origFileName cannot be converted here.
	 */
	private JSONObject toAttachment(JSONObject attachment) {
		JSONObject result = new JSONObject();

		result.put("id", attachment.get(UPLOAD_ID));
		result.put("name", attachment.get("filename"));
		result.put("size", attachment.get("size"));
		result.put(VALID_FILE, attachment.optInt(VALID_FILE, 0));

		return result;
	}

	/**
	 * Null input gives an empty array. The try wraps the whole loop, so a parse failure or a bad
	 * entry at index i stops the conversion, and only entries before i are returned.
	 */
	private JSONArray jsonStringToArray(String attachments) {
		JSONArray result = new JSONArray();

		if (attachments != null) {
			try {
				JSONArray array = new JSONArray(attachments);

				for (int i = 0; i < array.length(); i++) {
					result.put(toAttachment(array.getJSONObject(i)));
				}
			} catch (JSONException ex) {
				LOGGER.error("Unexpected error while processing attachments json", ex);
			}
		}

		return result;
	}

	private List<String> getListFromString(String source) {
		if (source == null) {
			return Collections.emptyList();
		}

		source = source.trim();
		if (source.isEmpty()) {
			return Collections.emptyList();
		}

		return Arrays.asList(source.split("\\s*;\\s*"));
	}
}
