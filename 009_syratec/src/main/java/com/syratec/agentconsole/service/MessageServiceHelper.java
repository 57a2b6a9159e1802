package com.syratec.agentconsole.service;

import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.foundation.SccAppContextUtil;

/**
 * The wrapper class which provides access to Message Service via handler
 * classes.
 *
 */
public final class MessageServiceHelper {

    /** The Constant USERAGENT_EXCHANGE. */
    public static final String USERAGENT_EXCHANGE = "TO_USER_TENANT.%s";

    /** The Constant USERSUPERVISOR_EXCHANGE. */
    public static final String USERSUPERVISOR_EXCHANGE = "TO_SUPERVISOR_TENANT.%s";

    /** The Constant AGENT_STATUSES_EXCHANGE. */
    public static final String AGENT_STATUSES_EXCHANGE = "five9.AGENT_STATUSES";

    /** The Constant AGENT_STATUSES_EXCHANGE_DIRECT. */
    public static final String AGENT_STATUSES_EXCHANGE_DIRECT = "five9.AGENT_STATUSES_DIRECT";

    /**
     * Instantiates a new message service helper.
     */
    private MessageServiceHelper() {
	}

    /**
     * Basic send.
     *
     * @param obMessage the ob message
     */
    public static void basicSend(final OutBoundMessage obMessage) {
    		SccAppContextUtil.getService(MessageService.class).basicSend(obMessage);
    }

    /**
     * Basic send (same as basicSend).
     *
     * @param obMessage the ob message
     */
    public static void basicSendNoLogs(final OutBoundMessage obMessage) {

    		SccAppContextUtil.getService(MessageService.class).basicSend(obMessage);
    }

    /**
     * Basic send with incoming routing key and exchange
     *
     * @param obMessage the ob message
     * @throws Exception the exception
     */
    public static void basicSendWithRoutingKey(final OutBoundMessage obMessage) throws Exception {

    		SccAppContextUtil.getService(MessageService.class).basicSendWithRoutingKey(obMessage);
    }

    /**
     * Basic send with incoming routing key and exchange (same as
     * basicSendWithRoutingKey).
     *
     * @param obMessage the ob message
     * @throws Exception the exception
     */
    public static void basicSendWithRoutingKeyNoLogs(final OutBoundMessage obMessage) throws Exception {

    		SccAppContextUtil.getService(MessageService.class).basicSendWithRoutingKey(obMessage);
    }

}
