/*
 * Holds the string keys of three custom fields as constants; the private constructor keeps the
 * class from being instantiated.
 */
package com.syratec.agentconsole.db;

public final class CustomFieldNames {
    public static final String CHATBOT_NAME = "chatbotName";
    public static final String AFTER_TRANSFER_FIRST_RESPONSE_AGENT_IDS = "afterTransferFirstResponseAgentIds";
    public static final String CAMPAIGN_SMS_NUMBER = "campaignSMSNumber";

    private CustomFieldNames() {
        // private constructor
    }
}
