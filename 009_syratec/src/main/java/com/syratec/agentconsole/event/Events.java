package com.syratec.agentconsole.event;

import com.syratec.foundation.SccAppContextUtil;

import org.springframework.context.ApplicationEvent;

/**
 * Helper for publishing application events.
 */
public final class Events {

	private Events() {
	}

	/**
	 * Sends event.
	 * 
	 * @param event the event message
	 */
	public static void send(ApplicationEvent event) {
		// send event using application context
		SccAppContextUtil.getApplicationContext().publishEvent(event);
	}

}
