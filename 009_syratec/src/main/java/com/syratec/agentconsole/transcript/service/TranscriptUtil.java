/*
 * Builds JSON transcripts of email and chat interactions and writes each one as
 * "<interactionId>.json" under the configured FTP root, in a folder chosen by the tenant's domain,
 * the media type and the UTC creation hour. For email, saveEmailTranscriptToFile loads the
 * original item and, at end disposition, its replies through SCCDataService. It rewrites inline
 * image paths to disk file names, turns each entry into a JSON message and passes the result to
 * saveTranscriptToFile. For chat, saveChatTranscriptToFile HTML-encodes a copy of the reply data
 * before writing. The remaining public helpers build chat transcript info, find the latest user
 * message in chat fullData, and fill message-bundle placeholders in chat content.
 */
package com.syratec.agentconsole.transcript.service;

import com.syratec.agentconsole.email.EmailTranscriptInfo;
import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.transcript.model.ChatTranscriptInfo;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to save email or chat transcript to file.
 */
public class TranscriptUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TranscriptUtil.class);

    /**
     * Media type codes for saveTranscriptToFile and getRelativeNASFolder; any value other than
     * TYPE_CHAT is filed under the "email" folder.
     */
    static final int TYPE_CHAT  = 1;
    static final int TYPE_EMAIL = 2;

    /**
     * Root directory for every transcript file, read once when the class initializes, so later
     * changes to the "ftp_path" setting are not seen here.
     */
    private static String FTP_PATH = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getString("ftp_path");
    private static final String MESSAGE_BUNDLE_NAME = "i18n.messages";
    /**
     * Field of each chat item whose text processContentTemplate runs through placeholder
     * substitution.
     */
    private static final String CHAT_CONTENT = "content";

    private TranscriptUtil() {};

    /**
     * Returns the original email first, when found, followed by its replies when bEndDisposition
     * is true; each entry carries its attachments as JSON after inline image paths are rewritten.
     */
    private static List<EmailTranscriptInfo> getEmailTranscriptInfoFromDB(long tenantId,
                                                                          String socialItemId, String from, String toEmail, boolean bEndDisposition) {
        // At end disposition the author's email is read into url and the mailbox reply address
        // into toAddress; the query below swaps these two aliases for the other case.
        String query = "SELECT sci.startTime, sci.url as url, author.email as authorEmail, sci.title, sci.authorAccount, scid.fullData, sci.videoURL, sci.pictureURL, ma.replyEmailAddress as toAddress " +
                "FROM socialitems as sci " +
                "LEFT JOIN socialitemsdata as scid on sci.id = scid.id " +
                " LEFT JOIN author on sci.personId = author.id" +
                " LEFT JOIN mailaccounts ma ON sci.profileId = ma.profileId "+
                " WHERE sci.id=? AND sci.tenantId = ?";
        if (!bEndDisposition) {
        	query = "SELECT sci.startTime, author.email as toAddress, sci.title, sci.authorAccount, scid.fullData, sci.videoURL, sci.pictureURL, ma.replyEmailAddress as url " +
                    "FROM socialitems as sci "+
        			"LEFT JOIN socialitemsdata as scid on sci.id = scid.id " +
         			" LEFT JOIN author on sci.personId = author.id" +
         			" LEFT JOIN mailaccounts ma ON sci.profileId = ma.profileId "+
        			" WHERE sci.id=? AND sci.tenantId = ?";
        }

        LOGGER.debug("query for interactionId[{}], query[{}]", socialItemId, query);
        EmailTranscriptInfo data = SccAppContextUtil.getService(SCCDataService.class).getEmailTranscriptInfo(tenantId, query, socialItemId);
        List<EmailTranscriptInfo> list = new ArrayList<>();
        // Because the original item is added before any reply, index 0 holds it whenever it
        // exists; the caller takes its start time for the folder, and non-end mode exports only
        // that entry.
        if (data != null) {
        	List<FileUploadInfo> attachments = SccAppContextUtil.getService(SCCDataService.class).getFileUploadsBySocialItemId(tenantId, socialItemId);
        	list.add(updateEmailBodyImgUrlReply(data, attachments, socialItemId, false));
        }
        // Replies are matched by parentId and keep the order getEmailTranscriptInfoEX returns;
        // attachments are looked up per reply id rather than per item.
        if (bEndDisposition) {
        	query = "SELECT sci.id, sci.replyTime,sci.title, sci.replyText, sci.toAddresses, sci.ccAddresses, sci.bccAddresses, ma.replyEmailAddress as fromAddress from socialitemsreplies sci "+
        			"LEFT JOIN mailaccounts ma ON sci.profileId = ma.profileId "+
        			"WHERE sci.parentId=? AND sci.tenantId = ?";
            LOGGER.debug("query [{}]", query);
        	List<EmailTranscriptInfo> replyList = SccAppContextUtil.getService(SCCDataService.class).getEmailTranscriptInfoEX(tenantId, query, socialItemId);
        	if (replyList != null) {
        		for (EmailTranscriptInfo reply : replyList) {
        			List<FileUploadInfo> attachments = SccAppContextUtil.getService(SCCDataService.class).getFileUploadsByReplyId(tenantId, reply.getId());
        			list.add(updateEmailBodyImgUrlReply(reply, attachments, socialItemId, true));
        		}
        	}
        }
        return list;
    }

    /**
     * Mutates and returns the same object. For each attachment whose "uploadId/uploadId" appears
     * in the body, the path "<socialItemId>_by_id/<uploadId>/<uploadId>" is replaced by the disk
     * file name and the attachment is flagged inline; for example, item "123" with upload "u9"
     * turns "123_by_id/u9/u9" into that file's disk name.
     */
    private static EmailTranscriptInfo updateEmailBodyImgUrlReply(EmailTranscriptInfo reply, List<FileUploadInfo> attachments, String socialItemId, boolean isReply) {
    	// With no attachments the body is left unchanged and no attachments array is set on the
    	// entry.
    	if (reply != null && !attachments.isEmpty() ) {
    		int index = 0;
    		// Original items keep their body in fullData and replies in replyText, so the
    		// rewritten text goes back to the field it came from.
    		String replyText = isReply ? reply.getReplyText() : reply.getFullData();
    		for (FileUploadInfo attachment : attachments) {
    			String uploadId = attachment.getUploadId();
    	    	if (replyText != null && replyText.contains(uploadId + "/" + uploadId)) {
    	    		replyText = StringUtils.replace(replyText, socialItemId + "_by_id/" + uploadId + "/" + uploadId, attachment.getDiskFileName());
    	    		attachment.setInline(true);
    	    		attachments.set(index, attachment);
    	    	}
    	    	index++;
    		}
    		if (isReply) {
    			reply.setReplyText(replyText);
    		} else {
    			reply.setFullData(replyText);
    		}
    		// Built after the loop so each attachment's isInline flag reflects the body matches
    		// just made.
    		reply.setAttachments(convertAttachmentsToJsonArray(attachments));
    		return reply;
    	}
    	return reply;
    }
    
    /**
     * Each attachment becomes an object with origFileName, diskFileName and isInline, in list
     * order.
     */
    private static JSONArray convertAttachmentsToJsonArray(List<FileUploadInfo> attachments) {
    	JSONArray array = new JSONArray();
    	for (FileUploadInfo fileInfo: attachments) {
    		JSONObject obj = new JSONObject();
    		obj.put("origFileName", fileInfo.getOrigFileName());
    		obj.put("diskFileName", fileInfo.getDiskFileName());
    		obj.put("isInline", fileInfo.isInline());
    		array.put(obj);
    	}
    	return array;
    }
    
    /**
     * Any exception from loading, converting or writing is logged and swallowed, so callers never
     * see a failure.
     */
    public static void saveEmailTranscriptToFile(long tenantId, String interactionId,
                                                 String from, String toEmail, boolean bEndDisposition) {
        try {
            List<EmailTranscriptInfo> list = getEmailTranscriptInfoFromDB(tenantId, interactionId, from, toEmail,bEndDisposition);
            if (list == null || list.isEmpty()) {
                LOGGER.warn("No email transcript information available");
                return;
            }
            // Start time of the first entry, in seconds, decides the hour folder;
            // getRelativeNASFolder multiplies it by 1000.
            long creationTime = list.get(0).getStartTime();
            JSONArray jsonArray = getEmailTranscriptAsJSON(list,bEndDisposition);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tenantId", tenantId);
            jsonObject.put("socialItemId", interactionId);
            jsonObject.put("messages", jsonArray);

            // Checked after the wrapper is built; when no message could be produced, no file is
            // written.
            if (jsonArray == null || jsonArray.length() == 0) {
                return;
            }

            String jsonData = jsonObject.toString();
            list.clear();

            saveTranscriptToFile(tenantId, creationTime, interactionId, jsonData, TYPE_EMAIL);
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    /**
     * fullData is stored as given, while replyData is encoded on a copy; a null interactionId,
     * fullData or replyData writes nothing.
     */
    public static void saveChatTranscriptToFile(long tenantId, long creationTime, String interactionId, JSONArray fullData, JSONArray replyData) {
        if(null == interactionId || null == fullData || null == replyData) {
            LOGGER.debug("Neither fullData or replyData may be null");
            return;
        }
        // Round-tripping through a string makes a separate array, so the in-place encoding below
        // leaves the caller's replyData untouched.
        JSONArray replyDataTranscript = new JSONArray(replyData.toString());
        // Both the "value" and the "key" field of each reply item are HTML-encoded before storage.
        replyDataTranscript = encodeWithHTML(replyDataTranscript, "value");
        replyDataTranscript = encodeWithHTML(replyDataTranscript, "key");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fullData", fullData);
            jsonObject.put("replyData", replyDataTranscript);
        } catch (JSONException e) {
            LOGGER.error("Error in creating JSON object for Chat transcript", e);
        }
        saveTranscriptToFile(tenantId, creationTime, interactionId, jsonObject.toString(), TYPE_CHAT);
    }
    /**
     * Encodes the named field of every object element in place and returns the same array;
     * non-object elements are skipped. For example, "<b>" becomes "&lt;b&gt;". If any step throws,
     * an empty array is returned instead, so the whole replyData is dropped.
     */
    static JSONArray encodeWithHTML(JSONArray data, String key) {
        try{
            for(int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if(null != item) {
                    // optString yields an empty string for a missing field, so putOpt adds that
                    // field as empty to items that lacked it.
                    String val = item.optString(key);
                    if(null != val) {
                        String encodedValue = Encode.forHtml(val);
                        if(encodedValue != null) {
                            item.putOpt(key, encodedValue);
                        }
                    }
                }
            }
            return data;
        } catch (Exception e){
            LOGGER.error("Error in encoding replyData", e);
            return new JSONArray();
        }
    }

    /**
     * In non-end mode only the first entry is exported and a null result is dropped; at end
     * disposition every entry is converted and put as returned, null results included.
     */
    private static JSONArray getEmailTranscriptAsJSON(List<EmailTranscriptInfo> transcriptList,boolean bEndDisposition) {
        JSONArray jsonList = new JSONArray();
        if (!bEndDisposition) {
        	if (!transcriptList.isEmpty()) {
        		EmailTranscriptInfo ei = transcriptList.get(0);
        		JSONObject jsonObject = getJSONItemFromText(ei);
        		if (jsonObject != null) {
        			jsonList.put(jsonObject);
        		}
        	}
        } else {
            JSONObject jsonObject = null;
        	for (EmailTranscriptInfo ei : transcriptList) {
        		jsonObject = getJSONItemFromText(ei);
        		jsonList.put(jsonObject);
        	}
        }
        return jsonList;
    }

    /**
     * @param type 1: chat, 2: email
     */
    private static void saveTranscriptToFile(long tenantId, long creationTime, String interactionId, String jsonData, int type) {
        // The tenant's domain id forms the "D<domainId>" segment of the folder.
        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);
        long domainId = five9TenantInfo.getFive9domainid();
        String folder = getRelativeNASFolder(domainId, creationTime, interactionId, type);
        String ftpPath = String.format("%s/%s", FTP_PATH, folder);
        Path filePath = Paths.get(ftpPath);
        // A failed directory creation is only logged; the write below is still attempted and then
        // logs its own error.
        if (!Files.exists(filePath)) {
            try {
                Files.createDirectories(filePath);
            } catch (IOException ex) {
                LOGGER.error("Transcript sub directory already exists: {}", ftpPath, ex);
            }
        }

        String fileName = String.format("%s.json", interactionId);
        filePath = filePath.resolve(fileName);
        String pathStr = filePath.toString();
        try {
            // CREATE with TRUNCATE_EXISTING means saving the same interaction again replaces the
            // earlier file rather than appending.
            Files.write(filePath, jsonData.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.debug("Writing file[{}] to NAS success!", pathStr);
        } catch (IOException ex) {
            LOGGER.error("Error in writing file to NAS! Path: {}", pathStr, ex);
        }
    }

    /**
     * Returns the first element whose bodyType is 1 or 2, or null when there is none; later
     * elements are not examined.
     */
    private static JSONObject getBodyTextFromFullData(JSONArray jsonArray) {
        JSONObject json = null;
        int bodyType = -1;

        for (int i = 0, l = jsonArray.length(); i < l; i++) {
            json = JSONUtil.getJSONObjectByIndex(jsonArray, i);
            bodyType = JSONUtil.getInt(json, "bodyType");
            if (bodyType == 1 || bodyType == 2) {
                return json;
            }
        }

        return null;
    }

    /**
     * The body comes from fullData for the first thread and from replyText otherwise. A body that
     * parses as a JSON array contributes its first body part, enriched with the email headers; any
     * other body goes through createJSON. The result is null when the array has no body part or
     * fails to parse.
     */
    private static JSONObject getJSONItemFromText(EmailTranscriptInfo item) {
        JSONObject firstItem = null;
        
        String fullData = null;
        if (item.isFirstThread()) {
        	fullData = item.getFullData();
        } else {
        	fullData = item.getReplyText();
        }

        // Text not starting with "[{" is treated as a plain body with bodyType 2, as is a null
        // body.
        if(fullData == null || !fullData.startsWith("[{")){
            firstItem = createJSON(item);
        }
        else {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(fullData);
                firstItem = getBodyTextFromFullData(jsonArray);
                if(firstItem != null) {
                    firstItem.put("isReply", !item.isFirstThread());
                    firstItem.put("id", item.getId());
                    firstItem.put("title", item.getSubject());
                    firstItem.put("timestamp", item.getStartTime());
                    firstItem.put("from", item.getFrom());
                    firstItem.put("to", item.getToEmail());
                    firstItem.put("cc", item.getCc());
                    firstItem.put("bcc", item.getBcc());
                    firstItem.put("attachments", item.getAttachments());
                }
            } catch (JSONException ex) {
                LOGGER.error("Error in parsing email fullData field for interactionId[{}]", item.getId(), ex);
            }
        }

        return firstItem;
    }
    /**
     * Plain bodies are always tagged bodyType 2, and a null subject is stored as an empty title so
     * the field is always present.
     */
    private static JSONObject createJSON(EmailTranscriptInfo ei){
        JSONObject json = new JSONObject();
        try{
            json.put("bodyType", 2);
            if (ei.isFirstThread()) {
                json.put("textBodyPart", ei.getFullData());
            }  else {
            	json.put("textBodyPart", ei.getReplyText());
            }            
            
            json.put("isReply", !ei.isFirstThread());
            json.put("id", ei.getId());
            json.put("timestamp", ei.getStartTime());
            String title = ei.getSubject();
            json.put("title", title != null ? title : "");
            json.put("from", ei.getFrom());
            json.put("to", ei.getToEmail());
            json.put("cc", ei.getCc());
            json.put("bcc", ei.getBcc());
            json.put("attachments", ei.getAttachments());
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
        return json;
    }

    /**
     * Builds "user/text/transcript/D<domainId>/<chat|email>/<yyyy-MM-dd-HH>" with the hour taken
     * in UTC; for example, domain 42 with type TYPE_CHAT gives "user/text/transcript/D42/chat/"
     * followed by the creation hour.
     */
    protected static String getRelativeNASFolder(long domainId, long creationTime, String interactionId, int type) {
        // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent saves
        // from sharing one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long createTS = creationTime;
        // creationTime is in seconds; zero or a negative value falls back to the current time,
        // which is already in milliseconds and so is not scaled.
        if (createTS <= 0) {
            createTS = System.currentTimeMillis();
        } else {
            createTS = createTS * 1000;
        }

        String datePart = sdf.format(new Date(createTS));
        String mediaName = (type == TYPE_CHAT ? "chat": "email");
        return String.format("user/text/transcript/D%s/%s/%s", domainId,  mediaName, datePart);
    }

    /**
     * endTime is parsed from respondedDate as a number, so a missing date gives 0 and a
     * non-numeric one throws NumberFormatException; previewChat is set only when the interaction
     * reports exactly 1.
     */
    public static ChatTranscriptInfo getChatTranscriptInfo(Long tenantId, Interaction interaction){
        ChatTranscriptInfo info = new ChatTranscriptInfo();
        info.setStartTime(interaction.getStartTime());
        info.setEndTime(Long.valueOf(interaction.getRespondedDate() != null ? interaction.getRespondedDate() : "0"));
        info.setPersonId(interaction.getPersonId());
        info.setTenantId(tenantId);
        if(interaction.getPreviewChat() == 1) {
            info.setPreviewChat(true);
        }
        LOGGER.debug("Retrieved chat transcript:  startTime[{}], endTime[{}]",info.getStartTime(), info.getEndTime());
        return info;
    }

    /**
     * fullData holds comma-separated JSON objects without enclosing brackets, so they are wrapped
     * into an array. The last object with fromType 2 wins: for
     * '{"fromType":2,"a":1},{"fromType":2,"a":2}' the second is returned. Unparseable input gives
     * an empty Optional, and a non-object element fails the cast.
     */
    public static Optional<JSONObject> getLatestUserMessageFromFullData(String fullData) {
        JSONArray jsonArray;
        try {
            // Convert the fullData to a JSONArray
            jsonArray = new JSONArray("[" + fullData + "]");
        } catch (JSONException e) {
            LOGGER.error("Invalid fullData format", e);
            return Optional.empty();
        }

        // Filter, map, and reduce to get the latest user message as a JSONObject
        return StreamSupport.stream(jsonArray.spliterator(), false)
                .map(v -> (JSONObject) v)
                .filter(obj -> obj.has("fromType") && obj.getInt("fromType") == 2)
                .reduce((first, second) -> second); // To get the last element
    }


    /**
     * Resolves StrSubstitutor placeholders from a message bundle; an unknown key is logged and
     * resolves to an empty string, so its placeholder simply disappears from the text.
     */
    private static final class ResourceBundleStrLookup extends StrLookup {
        private final ResourceBundle resourceBundle;

        public ResourceBundleStrLookup(final ResourceBundle resourceBundle) {
            this.resourceBundle = resourceBundle;
        }

        @Override
        public String lookup(final String key) {
            String result = null;
            try {
                result = resourceBundle.getString(key);

            } catch (MissingResourceException e) {
                LOGGER.error("Unknown key: [{}]", key, e);
            }
            return result != null ? result : "";
        }
    }

    /**
     * Rewrites each item's content in place, replacing "${key}" placeholders with messages from
     * the "i18n.messages" bundle loaded for the default locale. A null array is ignored, and
     * non-object elements are skipped.
     */
    public static void processContentTemplate(JSONArray jsonArray) {
        if (jsonArray != null) {
            ResourceBundle messageBundle = ResourceBundle.getBundle(MESSAGE_BUNDLE_NAME);
            ResourceBundleStrLookup resourceBundleStrLookup = new ResourceBundleStrLookup(messageBundle);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = JSONUtil.getJSONObjectByIndex(jsonArray, i);
                if (item != null) {
                    String chatContent = JSONUtil.getString(item, CHAT_CONTENT, "", true);
                    chatContent = new StrSubstitutor(resourceBundleStrLookup).replace(chatContent);
                    // The content field is written back for every object item, including those
                    // whose text contained no placeholder.
                    item.put(CHAT_CONTENT, chatContent);
                }
            }
        }
    }
}
