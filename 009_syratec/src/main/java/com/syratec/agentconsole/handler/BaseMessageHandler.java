/*
 * Declares handlers that decide per JSON event whether they apply and then process it, plus a
 * shared default that reads the event's numeric type.
 */
package com.syratec.agentconsole.handler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BaseMessageHandler {
    String HEADER = "header";
    String EVENT_TYPE = "eventType";
    String MSG_TYPE = "msgType";
    String EXCEPTION_MSG = "Error while handling message";
	static final Logger LOGGER = LoggerFactory.getLogger(BaseMessageHandler.class);
    
    boolean canHandleEvent(JSONObject event);

    void handleEvent(JSONObject event);

	/**
	 * Precedence is header.msgType, then top-level msgType, then eventType; a header without
	 * msgType yields null without checking the top-level keys, and unreadable values are logged
	 * and yield null.
	 */
	default Integer getEventType(JSONObject textEvent) {
		try {
			if (textEvent.has(HEADER)) {
				JSONObject header = textEvent.getJSONObject(HEADER);
				if (header.has(MSG_TYPE)) {
					return header.getInt(MSG_TYPE);
				}
			} else if (textEvent.has(MSG_TYPE)) {
				return textEvent.getInt(MSG_TYPE);
			} else if (textEvent.has(EVENT_TYPE)) {
				return textEvent.getInt(EVENT_TYPE);
			}
		} catch (Exception ex) {
			LOGGER.error("Unexpected error", ex);
		}
		return null;
	}


}
