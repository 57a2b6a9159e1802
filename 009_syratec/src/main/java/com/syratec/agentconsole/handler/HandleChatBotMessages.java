/*
 * Hands chat interactions to a chatbot and takes its results back. sendChatBotNewSessionRequest
 * wraps the chat in a context header and payload, publishes it to the chatbot request queue, and
 * then emits the offered, accepted, assigned and transfer-completed events; if any step throws, it
 * emits a rejection and a failed transfer instead. handleChatBotIvrAction receives the chatbot's
 * result, appends its transcript to the stored item data and posts a timeout message when the
 * reason is TIMEOUT. It then forwards the action to the interaction service over HTTP. The
 * singleton holds no per-call state; only the static TextUtil is shared.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.RejectReason;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.TextUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.foundation.httpclient.HttpService;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.api.chatbot.ChatBotActionBody;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

public final class HandleChatBotMessages {
	private static final Logger LOGGER = LoggerFactory.getLogger(HandleChatBotMessages.class);
	
	/**
	 * Plain-HTTP scheme prefix that sendIvrActionToIs puts in front of the cluster host.
	 */
	private static final String HTTP = "http://";
    public static final String IVA_DATA_KEY = "ivaData";
    public static final String IVR_STATE_KEY = "ivrState";
    public static final String USER_MESSAGE_KEY = "userMessage";

    /**
     * Keys read from the ivaState object; getString throws if one is missing, and scriptId must
     * also parse as a long.
     */
    private static final String IVR_SCRIPT_ID = "scriptId";
    private static final String IVR_MODULE_ID = "moduleId";
    private static final String IVR_MODULE_NAME = "moduleName";

    /**
     * Shared instance used by saveTranscripts to filter transcript text before it is stored.
     */
    public static final TextUtil txtUtil = new TextUtil();
    
    private HandleChatBotMessages() {
    }

    /**
     * Holder idiom: class loading creates INSTANCE lazily and only once, the first time
     * getInstance is called.
     */
    private static class SingletonHolder {
        public static final HandleChatBotMessages INSTANCE = new HandleChatBotMessages();
    }

    public static HandleChatBotMessages getInstance() {
        return SingletonHolder.INSTANCE;
    }
 
    public void sendChatBotNewSessionRequest(Long tenantId, String interactionId, ChatMessage chatMessage, int messageId,
            JSONObject ivaData, JSONObject ivaState, Optional<JSONObject> userMessage)
    {
    	// Looked up outside the try so the catch block can reference it in its failure events; an
    	// exception here leaves the method uncaught.
    	Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
    	try {
			JSONObject customerMessage = new JSONObject();
			JSONObject payLoad = new JSONObject();

			payLoad.putOpt("status", 1);
			payLoad.putOpt("messageId", messageId);
			payLoad.putOpt("interactionId", interactionId);
            payLoad.put("interaction", chatMessage.toJSON());
            payLoad.put(IVA_DATA_KEY, ivaData);
            payLoad.put(IVR_STATE_KEY, ivaState);
            // userMessage is added only when the Optional holds a value; otherwise the key is
            // absent from the payload.
            userMessage.ifPresent(jsonObject -> payLoad.put(USER_MESSAGE_KEY, jsonObject));
			
			ClientMessage customerPayload = new ClientMessage(payLoad);
			customerMessage.put("context", AgentEventsHandler.getHeader( 
					tenantId, EventType.CHAT_CLIENT_EVENTS, messageId, interactionId, "", false, 1, interactionId));
			customerMessage.put("payLoad", customerPayload.toJSON());
			
			OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), interactionId, "five9.CHATBOT_REQUESTS",
					customerMessage.toString(), false);
			MessageServiceHelper.basicSend(obMsg);
			
			// The events follow the queue publish, so a publish failure skips all of them and
			// takes the rejection path.
			KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, interaction, -8000L, false);
			// One Instant is shared so the accepted and assigned events carry the same timestamp.
			Instant sharedTimestamp = Instant.now();
			KafkaEventGenerator.getInstance().sendInteractionAgentAcceptedEvent(tenantId, interaction,
					-8000L, false, sharedTimestamp);			
			KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(tenantId, interaction,
					-8000L, true, false, sharedTimestamp);
			KafkaEventGenerator.getInstance().sendTransferCompletedEventForIVRInitiator(tenantId, interaction,
					Long.parseLong(ivaState.getString(IVR_SCRIPT_ID)), ivaState.getString(IVR_MODULE_ID), ivaState.getString(IVR_MODULE_NAME),
					-8000L, true);

		} catch (Exception e) {
			// Every exception in the block lands here, including one from the event calls after a
			// successful publish, so a rejection can follow a request that was already sent.
			LOGGER.error("Error during send chatbot new session request", e);
			KafkaEventGenerator.getInstance().sendInteractionRejectedEvent(tenantId, interaction,
					-8000L, RejectReason.AGENT.getValue());
			KafkaEventGenerator.getInstance().sendTransferCompletedEventForIVRInitiator(tenantId, interaction,
					Long.parseLong(ivaState.getString(IVR_SCRIPT_ID)), ivaState.getString(IVR_MODULE_ID), ivaState.getString(IVR_MODULE_NAME),
					-8000L, false);
		}

    }
    
    /**
     * Returns false for an empty input or when nothing is left after the outer brackets are
     * stripped. A failed filter is only logged, and the unfiltered text is still stored. For
     * example, "[{a},{b}]" is stored as "{a},{b}", while "[]" becomes "" and nothing is written.
     */
    private boolean saveTranscripts(Long tenantId, String id, String transcriptJson) {
    	    	
    	if (StringUtils.isEmpty(transcriptJson)) {
    		return false;
    	}
    	
    	try {
    		transcriptJson = txtUtil.filterOutSightcallMessages(transcriptJson);
    	} catch (Exception e) {
    		LOGGER.error("Error while trying to filter out Sightcall's system messages", e);
    	} 
    	
    	// need to trim [ ] before saving to DB
    	transcriptJson = transcriptJson.length() > 1 ? transcriptJson.substring(1, transcriptJson.length()-1) : "";
    	if (transcriptJson.trim().isEmpty()) {
    		return false;
    	}

    	// CONCAT_WS skips NULL, so an empty fulldata becomes just the new entries, and existing
    	// data "{a}" plus "{b}" becomes "{a},{b}". The stored value stays a bracket-less,
    	// comma-joined list.
    	String query = "UPDATE socialitemsdata SET fulldata = CONCAT_WS(',', IF(LENGTH(fulldata)>0, fulldata, NULL), ?) WHERE id = ?";
    	return SccAppContextUtil.getService(SCCDataService.class).updateSCCWithQuery(tenantId, query, transcriptJson, id);
    }

    /**
     * Builds a system text message from the tenant profile's chatbot timeout text. It is stored in
     * the chat data before it is pushed to the client, so the history holds it even if the push
     * fails.
     */
    private void sendTimeoutMessage(Long tenantId, String interactionId) {
        Long profileId = SccAppContextUtil.getService(SCCDataService.class).loadProfileId(tenantId, interactionId);
        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);

        ChatMessage chatMessage = new ChatMessage(interactionId, UUID.randomUUID().toString(), "System", ChatMessage.TYPE_TEXT,
                profileOptions.getChatbotTimeoutMessage(), ChatMessage.FROM_SERVER, tenantId, (long) -1, null, null, null);
        HandleChatMessages.updateChatData(tenantId, interactionId, chatMessage);
        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId(),
                null);
    }

    /**
     * Reads transcript, ivrActionState, interactionId and chatBotReason from the body; a missing
     * key or a non-string value throws. Every error is caught and only logged, so the caller gets
     * no failure signal. variables is optional and defaults to an empty map.
     */
    void handleChatBotIvrAction(Long tenantId, JSONObject body)
    {
        try
        {
            String transcript = (String) body.get("transcript");
            String ivrActionState = (String) body.get("ivrActionState");
            JSONObject variablesJson = JSONUtil.getJSONObject(body, "variables");
            Map<String, Object> variables = Collections.emptyMap();
            if (variablesJson != null) {
                variables = variablesJson.toMap();
            }
            LOGGER.debug("reason: {}, transcript len: {}, variables size: {}", body.getString("chatBotReason"), transcript.length(), variables.size());
            
            String interactionId = body.getString("interactionId");       
            // The transcript is saved before the reason is parsed, so it is stored even when
            // valueOf rejects an unknown reason; the boolean result is ignored.
            saveTranscripts(tenantId, interactionId, transcript);
            
            ChatBotActionBody.ChatBotReason reason = ChatBotActionBody.ChatBotReason.valueOf(body.getString("chatBotReason"));
            // The timeout message goes to the customer before the action is forwarded to the
            // interaction service.
            if (reason == ChatBotActionBody.ChatBotReason.TIMEOUT) {
            	sendTimeoutMessage(tenantId, interactionId);
            }
            ChatBotActionBody chatBotActionBody = new ChatBotActionBody();
            chatBotActionBody.setIvrActionState(ivrActionState);
            chatBotActionBody.setReason(reason);
            chatBotActionBody.setVariables(variables);
            sendIvrActionToIs(tenantId, interactionId, chatBotActionBody);
        }
        catch(Exception e)
        {
            LOGGER.error("Error while processing chatbot IVR action", e);
        }
    }

    /**
     * Returns true only when the POST returns a non-empty body. A missing service URL, an empty
     * response or any exception gives false. The service URL only serves as a presence check; the
     * request URL is built from the cluster host.
     */
    private boolean sendIvrActionToIs(Long tenantId, String interactionId, ChatBotActionBody chatBotActionBody)
    {
        try
        {
            String baseIntrxSvcUrl = Utilities.getIntrxSvcUrl(tenantId);
            if( baseIntrxSvcUrl == null || baseIntrxSvcUrl.trim().isEmpty())
            {
                LOGGER.error("No cluster endpoint found for Interaction Service for tenantId[{}] interactionId[{}]", tenantId, interactionId);
                return false;
            }

            final String intrxUrl = HTTP + 
                  Utilities.getClusterHost(tenantId, "SIS") +
                  String.format("/interaction/orgs/%s/workitems/%s/ivr/action", 
                        IDConvertor.getInstance().getVCCTenantId(tenantId), interactionId);

            LOGGER.debug("Send to IVR: action[{}], tenantId[{}], chatId[{}], intrxUrl[{}]",
                    chatBotActionBody.getReason(), tenantId, interactionId, intrxUrl);

            final HttpService httpSvc = SccAppContextUtil.getHttpService();
            final HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The JSON content type tells the HTTP service to serialize the ChatBotActionBody as
            // the request body.
            final HttpEntity<ChatBotActionBody> siEntity = new HttpEntity<>(chatBotActionBody, headers);
            String result = httpSvc.<String>invokePost(new HttpConfig(intrxUrl, null, null),
                    String.class, siEntity, (Object[])null).getBody();

            if (result == null || result.isEmpty())
                return false;

            LOGGER.trace("IS IVR call result: {}", result);
            return true;
        }
        catch(Exception e)
        {
            LOGGER.error("Exception in handling for tenantId[{}] interactionId[{}]", tenantId, interactionId, e);
            return false;
        }
    }

}
