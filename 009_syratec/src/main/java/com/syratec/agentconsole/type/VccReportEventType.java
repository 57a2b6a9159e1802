/*
 * Maps MediaType values to report event types, each carrying a fixed int id; the ids do not follow
 * declaration order, so only getId, not ordinal(), yields them.
 */
package com.syratec.agentconsole.type;

import com.syratec.text.common.MediaType;

public enum VccReportEventType {
	ON_CHAT (40),
	ON_EMAIL (41),
	ON_ONLINEWORKITEM (45),
	ON_OFFLINEWORKITEM (46),
	ON_CASE (44),
	ON_SMS (42),
	ON_SOCIAL (43),
	UNKNOWN (47);
	
	private final int id;
	
	VccReportEventType(int id) { this.id = id;}
	
	public int getId() {
		return id;
	}
	
	
	/**
	 * Media types without a case here map to UNKNOWN; a null argument throws NullPointerException,
	 * as switching on a null enum does.
	 */
	public static VccReportEventType getEventType(MediaType mediaType) {
		switch(mediaType) {
			
		case SOCIAL:
			return ON_SOCIAL;
			
		case SMS:
			return ON_SMS;
			
		case CASE:
			return ON_CASE;
			
		case OFFLINEWORKITEM:
			return ON_OFFLINEWORKITEM;
			
		case ONLINEWORKITEM:
			return ON_ONLINEWORKITEM;
			
		case EMAIL:
			return ON_EMAIL;
			
		case CHAT: 
			return ON_CHAT;
			
		default:
			return UNKNOWN;
		}
	}
}
