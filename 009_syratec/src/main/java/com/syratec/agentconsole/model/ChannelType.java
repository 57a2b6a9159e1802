/*
 * Maps numeric media and sub-media identifiers onto the channel categories the agent console works
 * with, and gives each category a display string through toString. Several constants share the
 * string "CHAT", so toString cannot tell CHAT, SOCIAL_CHAT and CRM_CHAT apart, while name() and
 * valueOf still can.
 */
package com.syratec.agentconsole.model;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.SubMediaType;

public enum ChannelType {
	UNSPECIFIED ("UNSPECIFIED"),
	PREVIEW_CHAT ("PREVIEW_CHAT"),
	PROACTIVE_CHAT	("PROACTIVE_CHAT"),
	VIDEO ("VIDEO"),
	CHAT ("CHAT"),
	EMAIL ("EMAIL"),
	ONLINE_WORKITEM ("OnlineWorkitem"),
	OFFLINE_WORKITEM ("OfflineWorkitem"),
	CASE ("Case"),
	SMS ("SMS"),
	SOCIAL ("SOCIAL"),
    SOCIAL_CHAT ("CHAT"),
    CRM_CHAT ("CHAT");
	
	/**
	 * Text returned by toString; it is not always equal to the constant's name, for example
	 * ONLINE_WORKITEM gives "OnlineWorkitem".
	 */
	private String typeString;
	
	private ChannelType(String typeString) {
		this.typeString = typeString;
	}
	
	@Override
	public String toString() {
		return typeString;	
	}

	/**
	 * Chat media is resolved first through ConversationType; only when that lookup returns null do
	 * the sub-media checks run, in order, so a Salesforce chat sub-media wins over a video flag.
	 * Any media id matching none of the checks below, including unknown ids, falls through to
	 * SOCIAL.
	 */
	public static ChannelType from(int mediatype, int submediaType, int initialVideo) {
		if (mediatype == MediaType.CHAT.getId()) {
			ConversationType conversationType = ConversationType.getConversationType(mediatype, submediaType);
			if (conversationType != null) {
				return conversationType.getChannelType();
			}
			if (submediaType == SubMediaType.SALESFORCE_CHAT.getId()) {
				return CRM_CHAT;
			} else if (submediaType == SubMediaType.PREVIEW_CHAT.getId()) {
				return PREVIEW_CHAT;
			} else if (submediaType == SubMediaType.PROACTIVE_CHAT.getId()) {
				return PROACTIVE_CHAT;
			} else if (initialVideo == 1) {
				return VIDEO;
			}
			return CHAT;
		} 
		
		if(mediatype == MediaType.EMAIL.getId()) {
			return EMAIL;
		}
		
		if(mediatype == MediaType.ONLINEWORKITEM.getId()) {
			return ONLINE_WORKITEM;
		}
		
		if(mediatype == MediaType.OFFLINEWORKITEM.getId()) {
			return OFFLINE_WORKITEM;
		}
		
		if(mediatype == MediaType.CASE.getId()) {
			return CASE;
		}
		
		if(mediatype == MediaType.SMS.getId()) {
			return SMS;
		}
		
		return SOCIAL;
	}
}
