/*
 * Names a fixed set of chat custom variables and reads or writes them under their prefixed keys,
 * either in a caller's variables map or from an interaction's chat custom fields.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.model.Interaction;

import java.util.Map;

public enum CustomVariable {
    SUBMEDIA_TYPE("submedia_type"),
    EXTERNAL_ID("externalId"),
    NO_SERVICE_MESSAGE("no_service_message"),
    WAIT_MESSAGE("wait_message"),
    DYNAMIC_WAIT_MESSAGE("dynamic_wait_message"),
    DISABLE_COMFORT_MESSAGE("disableComfortMessage"),
    DISABLE_AUTO_CLOSE("disableAutoClose"),
    CAMPAIGN_SMS_NUMBER("campaign_sms_number");

    private final String variableName;

    CustomVariable(String name) {
        // The prefix is added once per constant, so SUBMEDIA_TYPE uses the key
        // Custom.submedia_type.
        variableName = "Custom." + name;
    }

    public void remove(Map<String, Object> variablesMap) {
        variablesMap.remove(variableName);
    }

    public void set(Map<String, Object> variablesMap, Object value) {
        variablesMap.put(variableName, value);
    }

    public String get(Interaction interaction) {
        return interaction.getChatCustomField(variableName);
    }
}
