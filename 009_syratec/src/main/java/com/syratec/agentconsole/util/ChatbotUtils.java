/*
 * Copies an interaction's stored chatbotName field onto the interaction as its chatbot transfer
 * info, fetching the field through SCCDataService by tenant and interaction id.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

import org.apache.commons.lang3.StringUtils;

public class ChatbotUtils {

    private ChatbotUtils() {}

    public static void setChatbotTransferInfo(Long tenantId, Interaction interaction) {
        String chatbotName = SccAppContextUtil.getService(SCCDataService.class).
                getInteractionFieldValue(tenantId, interaction.getId(), "chatbotName");
        // A null or empty value leaves any existing transfer info as it was.
        if (!StringUtils.isEmpty(chatbotName)) {
            interaction.setChatbotTransferInfo(chatbotName);
        }
    }

}
