package com.syratec.agentconsole.service;

import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messaging for WebAgent
 *
 */
public final class Messaging {

    /**
     * Private logger to print to the server journal.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Messaging.class);

    /**
     * Same prefix as in MessageService, e.g. tenant 42 sends to "five9.ACDRequests_42".
     */
    private static String ACD_MESSAGES_PRODUCE = "five9.ACDRequests_";

	private Messaging() {}

	/**
	 * Singleton holder, implements LazyHolder pattern
	 */
    private static class SingletonHolder {
		/**
		 * Created on the first getInstance call; JVM class initialization makes this thread safe.
		 */
		public static final Messaging INSTANCE = new Messaging();
	}
    
    /**
     * @return the Singleton instance
     */
    public static Messaging getInstance() {
		return SingletonHolder.INSTANCE;
	}

    /**
     * Send a message to the ACD exchange of the tenant.
     *
     * @param tenantId the tenant identifier
     * @param message the message
     */
    public void sendACDMessage(final Long tenantId, final String message) {

        if (message == null) {
            return;
        }
        try {
            // Failures, including a null tenantId, are logged and not passed to the caller.
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "", ACD_MESSAGES_PRODUCE + tenantId, message);
            SccAppContextUtil.getService(MessageService.class).basicSend(obMsg);

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }


    /**
     * Finish all background threads via ACServiceHelper.cleanUp().
     */
    public void cleanUpServices() {

        try {
            // Failures are only logged.
            ACServiceHelper.cleanUp();
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }
}
