// Stand-in for the text library's chatbot IVR action request, posted as JSON to the interaction service.
package com.syratec.text.api.chatbot;

import java.util.Map;

public class ChatBotActionBody {

    public enum ChatBotReason {
        TIMEOUT
    }

    private String ivrActionState;
    private ChatBotReason reason;
    private Map<String, Object> variables;

    public String getIvrActionState() {
        return ivrActionState;
    }

    public void setIvrActionState(String ivrActionState) {
        this.ivrActionState = ivrActionState;
    }

    public ChatBotReason getReason() {
        return reason;
    }

    public void setReason(ChatBotReason reason) {
        this.reason = reason;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
