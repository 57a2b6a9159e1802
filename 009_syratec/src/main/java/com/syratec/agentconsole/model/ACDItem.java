/*
 * Holds the routing state of one queued item and turns it into a JSON status message whose msgType
 * is the ACD_RECV_ITEM_STATUS id. The constructor fixes most fields and clamps the priority. Start
 * time, initial video and last agent id can be changed later through their setters. The static
 * getACDMediaType maps a MediaType id onto this class's own MEDIA_TYPE_ codes.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.util.Utilities;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACDItem {
	private static final Logger LOGGER = LoggerFactory.getLogger(ACDItem.class);
	public static int MEDIA_TYPE_CHAT = 1;
	public static int MEDIA_TYPE_EMAIL = 2;
	public static int MEDIA_TYPE_SOCIAL = 3;
	public static int MEDIA_TYPE_ONLINE_WORKITEM = 4;
	public static int MEDIA_TYPE_OFFLINE_WORKITEM = 5;
	public static int MEDIA_TYPE_CASE = 6;
	public static int MEDIA_TYPE_SMS = 7;

	public static int STATUS_NEW = 1;
	public static int STATUS_ASSIGNED = 2;
	public static int STATUS_TERMINATED = 3;

	String itemId;
	Long startTime;
	int mediaType;
	long groupId;
	long profileId;
	int status;
	String socialItemId;
	int priority;
	int subMediaType;
	int initialVideo;
	long lastAgentId;

	public ACDItem(String strItemId, Long lStartTime, int iMediaType, long lGroupId, int iStatus, String strSocialItemId,
			long lProfileId, int iPriority, int iSubMediaType) {
		itemId = strItemId;
		startTime = lStartTime;
		mediaType = iMediaType;
		groupId = lGroupId;
		status = iStatus;
		socialItemId = strSocialItemId;
		profileId = lProfileId;
		// Priorities below 1 fall back to 2: an input of 0 or -3 is stored as 2, while 1 or 5 is
		// kept as given.
		priority = iPriority < 1 ? 2 : iPriority;
		subMediaType = iSubMediaType;
		// Initial video and last agent id always start at 0 and change only through their setters.
		initialVideo = 0;
		lastAgentId = 0;
	}
	public void setStartTime (Long p_StartTime){
		startTime = p_StartTime;
	}
	public void setInitialVideo(int p_initialVideo) {
		initialVideo = p_initialVideo;
	}
	public void setLastAgentId(long agentid) {
		lastAgentId = agentid;
	}

	/**
	 * Every field is written under its own name, with the message id added as msgType.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();

		try {
			lvJSON.put("msgType", MessageType.ACD_RECV_ITEM_STATUS.getMsgId());
			lvJSON.put("itemId", itemId);
			lvJSON.put("startTime", startTime);
			lvJSON.put("mediaType", mediaType);
			// Group and profile ids pass through Utilities.convertToJSONString, whereas
			// lastAgentId below is written as a raw long.
			lvJSON.put("groupId", Utilities.convertToJSONString(groupId));
			lvJSON.put("status", status);
			lvJSON.put("socialItemId", socialItemId);
			lvJSON.put("profileId", Utilities.convertToJSONString(profileId));
			lvJSON.put("priority", priority);
			lvJSON.put("subMediaType", subMediaType);
			lvJSON.put("initialVideo", initialVideo);
			lvJSON.put("lastAgentId", lastAgentId);

		} catch (Exception ex) {
			// The error is logged and the object is still returned, holding whatever keys were
			// added before the failure.
			LOGGER.error("Unexpected error", ex);
		}

		return lvJSON;
	}


    public static int getACDMediaType( int mediaType ) {
			// Any id below the CHAT id counts as social; ids at or above it are matched one by
			// one, and an unmatched id falls through to chat.
			if ( mediaType <  MediaType.CHAT.getId() ) {
				return MEDIA_TYPE_SOCIAL;
			} else {
				if ( mediaType == MediaType.EMAIL.getId() ) {
					return MEDIA_TYPE_EMAIL;
				} else if ( mediaType == MediaType.ONLINEWORKITEM.getId() ) {
					return MEDIA_TYPE_ONLINE_WORKITEM;
				} else if ( mediaType == MediaType.OFFLINEWORKITEM.getId() ) {
					return MEDIA_TYPE_OFFLINE_WORKITEM;
				} else if ( mediaType == MediaType.CASE.getId() ) {
					return MEDIA_TYPE_CASE;
				} else if ( mediaType == MediaType.SMS.getId() ) {
					return MEDIA_TYPE_SMS;
				} else {
					return MEDIA_TYPE_CHAT;
				}
			}
	}
}
