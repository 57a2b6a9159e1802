package com.syratec.agentconsole.handler;
import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionListWithTotals;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.SubMediaType;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and sends agent-facing messages on the tenant's exchanges: item lists in chunks, errors,
 * login replies and broadcasts. All methods are static, and most catch and log their own failures
 * rather than throwing.
 */
public final class AgentEventsHandler implements BaseMessageHandler  {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);

    /**
     * Get Agent Items.  Sends one page of the agent's interactions, split into chunks.
     * @param tenantId
     * @param userEmail
     * @param userId
     * @param jsonObj
     */
    public static void handleGetItems(Long tenantId, String userEmail, Long userId, JSONObject jsonObj ) {
        // Chunk limit in bytes of the serialized interaction array. It is 64*1024 = 65536 when the
        // setting is absent.
        long maxInteractionChunkSize = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getLong("maxInteractionChunkSize", 64*1024); // 64 KB
        // Default media type
        int mediaType = 0;
        int pageSize = 50;
        int pageStart = 0;

        // Each field falls back to its own default independently. A missing or non-integer value
        // only logs and keeps the default. A null body uses all three defaults.
        if (jsonObj != null) {
            try {
                mediaType = jsonObj.getInt("mediaType");
            } catch (Exception ex) {
                LOGGER.error("Using default media type", ex);
            }
            try {
                pageSize = jsonObj.getInt("pageSize");
            } catch (Exception ex) {
                LOGGER.error("Using default page size", ex);
            }
            try {
                pageStart = jsonObj.getInt("pageStart");
            } catch (Exception ex) {
                LOGGER.error("Using default page start", ex);
            }

        }

        try {
            Agent agent = Agents.getInstance().getAgent(tenantId, userId, userEmail,
                    MessageType.MSG_AGENT_GET_ITEMS.getMsgId(), EventType.INTERACTION_EVENTS);
            // No reply is sent here when the agent lookup returns null.
            if (null == agent) {
                return;
            }

            // Get the page of interactions
            InteractionListWithTotals interactionListWithTotals = agent.getInteractions(pageStart, pageSize, null, mediaType, true);
            List<Interaction> listOfInteractions = interactionListWithTotals.getInteractionList();
            LOGGER.debug("Total interaction list size: {}", listOfInteractions.size());

            // Handle the case where no interactions are returned.
            if( listOfInteractions.isEmpty() ) {
                // An empty page still gets one message with first, number and last all 1, so the
                // client sees a complete sequence.
                JSONObject items = agent.itemsListJSON( new JSONArray(), interactionListWithTotals, mediaType, pageSize, pageStart );
                String successMsg = String.valueOf(sendInteractionsToAgent(tenantId, userId, userEmail, false, 1, items, 1, 1, 1, (mediaType == 0)?MessageType.MSG_AGENT_GET_ITEMS_MANUAL.getMsgId():MessageType.MSG_AGENT_GET_ITEMS_DELTA.getMsgId(), agent.wasFiltered()));
                sendMessageToAgent(tenantId, userId, successMsg);
            // Handle the case where interactions are returned.
            } else {
                // Loop through all interactions and send 
                int chunkCounter = 0;
                boolean bLast = false;
                JSONArray currentIntxList = new JSONArray();
                for (Iterator<Interaction> it = listOfInteractions.iterator(); it.hasNext(); ) {
                    Interaction interaction = it.next();
                    // bLast is read before the size check, so the final interaction always flushes
                    // what remains, even when it is far below the limit.
                    bLast = !it.hasNext();
                    JSONObject interactionAsJson = interaction.toLightJSON();
                    // An interaction whose light JSON is null is skipped but still counts toward
                    // the end. If the last one is skipped, the final chunk can be empty and is
                    // still sent with last=1.
                    if( interactionAsJson != null ) {
                        currentIntxList.put(interactionAsJson);
                    }

                    // Due to byte encoding, it is much more efficient to encode a chunk of interactions than individually and
                    //   take the full total length.
                    Charset cset = Charset.defaultCharset();
                    // Send the chunk once it reaches the chunk size, or when it holds the last interaction.
                    if( currentIntxList.toString().getBytes( cset ).length >= maxInteractionChunkSize || bLast ) {
                        // The size is checked after adding, so a chunk can pass the limit by up to
                        // one interaction. With the 65536-byte default, a 65000-byte array plus a
                        // 2000-byte interaction goes out as one 67000-byte chunk.
                        ++chunkCounter;
                        sendInteractionChunkMessage(tenantId, userEmail, userId, agent, currentIntxList, chunkCounter, bLast?1:0, mediaType, interactionListWithTotals, pageSize, pageStart);
                        // Starting a fresh array keeps interactions already sent out of the next
                        // chunk.
                        currentIntxList = new JSONArray();
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure after the agent lookup sends a single error reply, including one midway
            // through chunking. Chunks already sent stay sent.
            LOGGER.error(" Unknown exception encountered [{}]", ex.getLocalizedMessage(), ex);
            sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(),
                    userId, userEmail, false, 0, null);
        }
    }

    /**
     * Non-paged variant: fetches from start id -1 up to the max_refresh_items setting, which is 50
     * by default. It can exclude given interaction ids, and it sends the result in the same
     * chunked form as handleGetItems.
     */
    public static void handleGetItemsNonPaged(Long pvTenantId, String pvUserEmail,
            Long pvUserId, JSONObject pvJSONBody) {
        // Defaults
        int lvMediaType = 0;
        int lvStartId = -1;
        int lvStopId = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getInt("max_refresh_items", 50);
        long maxInteractionChunkSize = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getLong("maxInteractionChunkSize", 64*1024); // 64 KB

        boolean minimalData = false;

        try {
            JSONArray excludedInteractionIds = new JSONArray();

            // Get the parameters.
            if (null != pvJSONBody) {
                // Unlike the optional fields below, mediaType is required when a body is present.
                // A missing value throws and ends in the error reply.
                lvMediaType = pvJSONBody.getInt("mediaType");
                try {
                    excludedInteractionIds = pvJSONBody.getJSONArray("excludedInteractionIds");
                } catch (Exception ex) {
                    LOGGER.debug("Ignoring unexpected error while parsing excludedInteractionIds", ex); // not an error - may not be present
                }
                try {
                    minimalData = pvJSONBody.getBoolean("minimalData");
                } catch (Exception ex) {
                    // Ignoring - may not be present
                    LOGGER.debug("Ignoring unexpected error while parsing minimalData", ex);
                }
            }

            // Get the agent.
            Agent lvAgent = Agents.getInstance().getAgent(pvTenantId, pvUserId, pvUserEmail,
                    MessageType.MSG_AGENT_GET_ITEMS.getMsgId(), EventType.INTERACTION_EVENTS);
            if (null == lvAgent) {
                return;
            }

            // Get the interactions.
            InteractionListWithTotals interactionListWithTotals =
                    lvAgent.getInteractions(lvStartId, lvStopId, excludedInteractionIds, lvMediaType, minimalData);
            List<Interaction> listOfInteractions = interactionListWithTotals.getInteractionList();
            LOGGER.debug("Total interaction list size: {}", listOfInteractions.size());

            // Handle the case where no interactions are returned.
            if( listOfInteractions.isEmpty() ) {
                // The stop and start ids fill the page size and page start positions of
                // itemsListJSON.
                JSONObject lvItems = lvAgent.itemsListJSON( new JSONArray(), interactionListWithTotals, lvMediaType, lvStopId, lvStartId );
                String lvSuccessMsg = String.valueOf(sendInteractionsToAgent(pvTenantId, pvUserId, pvUserEmail, false, 1, lvItems, 1, 1, 1,
                        (lvMediaType == 0)?MessageType.MSG_AGENT_GET_ITEMS_MANUAL.getMsgId():MessageType.MSG_AGENT_GET_ITEMS_DELTA.getMsgId(),
                        lvAgent.wasFiltered()));
                sendMessageToAgent(pvTenantId, pvUserId, lvSuccessMsg);
            // Handle the case where interactions are returned.
            } else {
                // Loop through all interactions and send
                int chunkCounter = 0;
                boolean bLast = false;
                JSONArray currentIntxList = new JSONArray();
                for (Iterator<Interaction> it = listOfInteractions.iterator(); it.hasNext(); ) {
                    Interaction interaction = it.next();
                    // Same flush rule as the paged variant. getBytes() there and
                    // Charset.defaultCharset() above both measure in the platform default charset.
                    bLast = !it.hasNext();
                    JSONObject interactionAsJson = interaction.toLightJSON();
                    if( interactionAsJson != null ) {
                        currentIntxList.put(interactionAsJson);
                    }

                    // Due to byte encoding, it is much more efficient to encode a chunk of interactions than individually and
                    //   take the full total length.  The condition requires the chunksize.
                    if( currentIntxList.toString().getBytes().length >= maxInteractionChunkSize || bLast ) {
                        ++chunkCounter;
                        sendInteractionChunkMessage(pvTenantId, pvUserEmail, pvUserId, lvAgent, currentIntxList, chunkCounter, bLast?1:0, lvMediaType, interactionListWithTotals, lvStopId, lvStartId);
                        currentIntxList = new JSONArray();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
            sendMsgError(pvTenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(),
                    pvUserId, pvUserEmail, false, 0, null);
        }
    }      
    /**
     * Asks the ACD for the items currently offered to this agent. A send failure is reported to
     * the agent as a get-items error.
     */
    private static void requestOfferedItemsFromACD(Long tenantId, String userEmail, Long userId) {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("msgType", MessageType.ACD_RECV_GET_OFFER_ITEMS.getMsgId());
            lvJSON.put("userEmail", userEmail);
            lvJSON.put("tenantId", tenantId);
            lvJSON.put("userId", Utilities.convertToJSONString(userId));
            Messaging.getInstance().sendACDMessage(tenantId, lvJSON.toString());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
            sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(),
                    userId, userEmail, false, 0, null);
        }
    }    
    /**
     * Resends each offered item to the agent. For tenants with external routing, it then reports
     * offered SALESFORCE_CHAT items with status 1 and all assigned items with status 2. A missing
     * itemId or timeElapsed throws partway, after earlier items were already resent, and ends in a
     * get-items error.
     */
    public static void handleGetOfferedItems(Long tenantId, String userEmail, Long userId, JSONArray itemsList, boolean minimalData) {
        try {

            for (int i = 0; i < itemsList.length(); i++) {
                ACDEventsHandler.resendOfferedItemToAgent(tenantId, itemsList.getJSONObject(i).getString("itemId"), userEmail, userId, itemsList.getJSONObject(i).getInt("timeElapsed"));
            }
            // If tenant is External Routing enabled, send the status of the
            // offered and assigned interactions to the Interaction Service
            if (Tenants.isExternalRoutingEnabled(tenantId)) {
                JSONArray allItems = new JSONArray();
                for (int i = 0; i < itemsList.length(); i++) {
                    // only interactions with SubMediaType = SALESFORCE_CHAT should be processed
                    if (itemsList.getJSONObject(i).getInt("subMediaType") == SubMediaType.SALESFORCE_CHAT.getId()){
                        JSONObject item = new JSONObject();
                        item.put("interactionId", itemsList.getJSONObject(i).getString("itemId"));
                        item.put("status", 1);
                        allItems.put(item);
                    }
                }

                // Get list of assigned items and add them to the allItems JSONArray as assigned
                List<String> assignedItemIds = InteractionSearch.getAssignedItems(tenantId, userId);
                for( String itemId : assignedItemIds) {
                        JSONObject item = new JSONObject();
                        item.put("interactionId", itemId);
                        item.put("status", 2);
                        allItems.put(item);
                }
                // Nothing is sent when there are neither qualifying offered items nor assigned
                // items.
                if (allItems.length() > 0)
                    sendCheckStatus2InteractionService(tenantId, allItems, userId);
          
            }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
            sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(),
                    userId, userEmail, false, 0, null);
        }
    }


    // NOTE: Passing jsonListOfInteractions (JSONArray) and wrapping it in a JSONObject before sending it to the agent.
    private static int sendInteractionChunkMessage(Long tenantId, String userEmail, Long userId, Agent lvAgent, JSONArray jsonListOfInteractions, int chunkCounter, int last, int mediaType, InteractionListWithTotals interactionListWithTotals, int pageSize, int pageStart) {
            // Only the first chunk is flagged first. The last flag comes from the caller.
            int first = (chunkCounter == 1)?1:0;

        // Always wrap it in an object.
        JSONObject lvItems = lvAgent.itemsListJSON( jsonListOfInteractions, interactionListWithTotals, mediaType, pageSize, pageStart);
        // The counter becomes the packet number, so chunks go out numbered 1, 2, 3 and so on.
        String lvSuccessMsg = String.valueOf(sendInteractionsToAgent(tenantId, userId, userEmail, false, 1, lvItems, first, chunkCounter, last,
                (mediaType == 0)?MessageType.MSG_AGENT_GET_ITEMS_MANUAL.getMsgId():MessageType.MSG_AGENT_GET_ITEMS_DELTA.getMsgId(),
                lvAgent.wasFiltered()));
        LOGGER.debug("Sending [{}] items: first[{}], count[{}], last[{}]", lvItems.length(), first, chunkCounter, last);
        sendMessageToAgent(tenantId, userId, lvSuccessMsg);

        return chunkCounter;
    }

    /**
     * Builds the envelope for an items message. first, number, last and filtered go into the
     * context only when a header was built. Returns null if building fails.
     */
    public static JSONObject sendInteractionsToAgent(Long tenantId, Long userId, String userName, boolean broadcast, int eventReason, JSONObject pItemsList, int first, int packNumber, int last, int messageType, boolean filtered) {
        try {
            JSONObject message = new JSONObject();
            ClientMessage body = ToClientConverter.sendItems(pItemsList, messageType);
            JSONObject context = getHeader(tenantId, EventType.INTERACTION_EVENTS, messageType, userId, userName, broadcast, eventReason, "");
            if (context != null) {
                context.put("first", first);
                context.put("number", packNumber);
                context.put("last", last);
                context.put("filtered", filtered);
            }
            message.put("context", context);
            message.put("payLoad", body.toJSON());
            return message;

        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
            return null;
        }
    }

    public static void sendReplyToEmailError(Long tenantId, EventType eventId, int messageId, Long userId, String userName,
            boolean broadcast, int eventReason, String interactionId, JSONObject replyInfo) {
        try {
            ClientMessage body = ToClientConverter.error(messageId, interactionId);
            JSONObject json = body.toJSON();
            json.put("replyInfo", replyInfo);
            sendMsgError(tenantId, eventId, messageId, userId, userName, broadcast, eventReason, interactionId, json);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Build an error message and send it to the agent
     *
     * @param tenantId
     * @param eventId
     * @param messageId
     * @param userId
     * @param userName
     * @param broadcast
     * @param eventReason
     * @param interactionId
     */
    public static void sendMsgError(Long tenantId, EventType eventId, int messageId,
            Long userId, String userName, boolean broadcast, int eventReason,
            String interactionId) {
        try {
            ClientMessage body = ToClientConverter.error(messageId, interactionId);
            sendMsgError(tenantId, eventId, messageId, userId, userName, broadcast,
                    eventReason, interactionId, body.toJSON());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * userId must be non-null. Its toString() throws inside the try, the exception is only logged,
     * and no error reaches the agent.
     */
    public static void sendMsgError(Long tenantId, EventType eventId, int messageId,
            Long userId, String userName, boolean broadcast, int eventReason,
            String interactionId, JSONObject body) {
        try {
            JSONObject message = new JSONObject();
            message.put("context", getHeader(tenantId, eventId, messageId, userId.toString(), userName, broadcast, eventReason, interactionId));
            message.put("payLoad", body);
            sendMessageToAgent(tenantId, userId, message.toString());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    public static void sendTransferError(Long tenantId, EventType eventId, int messageId,
            Long userId, String userName, boolean broadcast, int eventReason,
            String interactionId, Long toUserId) {
        try {
            JSONObject message = new JSONObject();
            JSONObject payLoad = new JSONObject();
            // The payload status repeats the eventReason given to the header.
            payLoad.put("status", eventReason);
            payLoad.put("messageId", messageId);
            payLoad.put("agentId", toUserId!=null?String.valueOf(toUserId):"-1"); // "-1" when there is no target agent
            if(interactionId!=null){
                payLoad.put("interactionId", interactionId); // to correlate the transfer to the interaction 
            }
            message.put("context", getHeader(tenantId, eventId, messageId, userId.toString(), userName, broadcast, eventReason, interactionId));                  
            message.put("payLoad", payLoad);
            sendMessageToAgent(tenantId, userId, message.toString());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Build an error message and send it to all groups and agents.
     *
     * @param tenantId
     * @param eventId
     * @param messageId
     * @param eventReason
     * @param interactionId
     */
    public static void sendMsgErrorToAll(Long tenantId, EventType eventId, int messageId,
            int eventReason, String interactionId) {
        try {
            JSONObject message = new JSONObject();
            ClientMessage body = ToClientConverter.error(messageId, interactionId);
            // User id -1, an empty user name and broadcast true address the header to no single
            // agent.
            message.put("context", getHeader(tenantId, eventId, messageId, "-1", "", true, eventReason, interactionId));

            message.put("payLoad", body.toJSON());
            sendMessageToAll(tenantId, message.toString());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Handles an agent login. When isNewSession is not 1, only the active skills are updated.
     * Otherwise the agent is logged in, marked as not an ACD login, and sent a login confirmation.
     */
    public static void handleAgentLogin(Long tenantId, String userEmail, Long userId, JSONObject jsonObj) {

        int lvResult;
        JSONArray lvSCCGroups = new JSONArray();
        String lvExternalUserId;
        int isNewSession = 0;

        try
        {         
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId))
            {
                // Convert list of groups from VCC groups to SCC skills
                JSONArray lvVCCGroups = jsonObj.getJSONArray("groups");
                for ( int i=0; i<lvVCCGroups.length(); i++)
                {
                    // Each VCC group id is mapped to its SCC group id. An entry that cannot be
                    // read as a long is looked up as -1.
                    lvSCCGroups.put(Tenants.getSCCGroupId(tenantId, JSONUtil.getLongByIndex(lvVCCGroups, i, -1L)));
                }
            }
            else
            {
                lvSCCGroups = jsonObj.getJSONArray("groups");
            }
	        if(jsonObj.has("isNewSession")){
	        	isNewSession = jsonObj.getInt("isNewSession");
	        }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
        // Only need to login for a new session
        if (isNewSession != 1) {
            // A parse failure above leaves isNewSession at 0 and the groups partial or empty. A
            // null body does the same. Such a request lands here and updates skills instead of
            // logging in.
            Agents.getInstance().updateAgentActiveSkills(tenantId, userId, lvSCCGroups);
            return;
        } 

        lvExternalUserId = null;
        try {
            if (jsonObj.has("externalUserId") && jsonObj.get("externalUserId")!=null){
                lvExternalUserId = jsonObj.getString("externalUserId");
            }

        } catch (Exception ex) {
            LOGGER.error("Unable to get external user id", ex);
        }

        LOGGER.debug("fromEmail[{}], userId[{}], ExternalUserId[{}], isNewSession[{}], Groups[{}]", userEmail, userId, lvExternalUserId, isNewSession, lvSCCGroups);        
        // Log the agent in and check for error conditions
        lvResult = Agents.getInstance().loginAgentv_2(tenantId, userId, lvExternalUserId, lvSCCGroups);
        // Any result other than 1 is a failure and goes to the agent as the error's event reason.
        if (lvResult != 1) {
            sendMsgError(tenantId, EventType.AGENT_EVENTS, MessageType.MSG_AGENT_LOGIN.getMsgId(), userId, userEmail, false, lvResult, null);
            return;
        }

        Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, userEmail,
                MessageType.MSG_AGENT_LOGIN.getMsgId(), EventType.AGENT_EVENTS);
        if (null == lvAgent)
            return;

        // Make sure an ACD Login does not clobber this one
        lvAgent.setAcdLogin(false);
        
        // Tell agent we're good to go
        try {
            JSONObject message = new JSONObject();
            message.put("context", getHeader(tenantId, EventType.AGENT_EVENTS, MessageType.MSG_AGENT_LOGIN.getMsgId(),
                    userId, userEmail, false, 1, ""));
            ClientMessage payLoad = ToClientConverter.login();
            message.put("payLoad", payLoad.toJSON());

            sendMessageToAgent(tenantId, userId, message.toString());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    public static void sendMessageToAgent(Long tenantId, Long userId, String message) {
        try {
            // Routes on the per-tenant exchange with the user id as the routing key, e.g. tenant
            // 42 gives TO_USER_TENANT.42. A null tenantId or userId throws inside the try and is
            // only logged.
            String exchange = String.format("TO_USER_TENANT.%s", tenantId);
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), userId.toString(),
                    exchange, message);
            MessageServiceHelper.basicSendWithRoutingKey(obMsg);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    // Sends an interaction event with the given payload to the agent
    public static void sendInteractionEventToAgent(int messageId, Long tenantId, Long userId, String interactionId, ClientMessage payload) {
        // There is no try/catch here, unlike the other senders, so a failure propagates to the
        // caller.
        JSONObject message = new JSONObject();
        message.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, messageId, userId, "", false, 1, interactionId));
        message.put("payLoad", payload.toJSON());
        sendMessageToAgent(tenantId, userId, message.toString());
    }

    public static void sendMessageToAgentNoLogs(Long tenantId, Long userId, String message) {
        String exchange = String.format("TO_USER_TENANT.%s", tenantId);
        try {
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(),
                    userId.toString(), exchange, message);
            MessageServiceHelper.basicSendWithRoutingKeyNoLogs(obMsg);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /*
     * This method used for chat client reply, which have chatId and it's not same as agent userId
     */
    public static void sendMessageToChatClient(Long tenantId, String chatId, String message) {
        // The chat id takes the place of the user id as routing key.
        String exchange = String.format("TO_USER_TENANT.%s", tenantId);
        try {
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(),
                    chatId, exchange, message);
            MessageServiceHelper.basicSendWithRoutingKey(obMsg);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    static void sendMessageToAll(Long tenantId, String message) {       
        // Tenant-wide exchange with an empty routing key, the path used for messages meant for all
        // groups and agents of the tenant.
        String tenantRequestExchange = "five9.TenantRequests." + tenantId;
        try {
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "", tenantRequestExchange, message);
            // Sent to the tenant's root TenantRequests exchange
            MessageServiceHelper.basicSend(obMsg);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    public static void sendMessageToAllNoLogs(Long tenantId, String message) {
        String tenantRequestExchange = "five9.TenantRequests." + tenantId;
        try {
            OutBoundMessage ob = new OutBoundMessage(tenantId.toString(), "", tenantRequestExchange, message);
            // Sent to the tenant's root TenantRequests exchange
            MessageServiceHelper.basicSendNoLogs(ob);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    
    /**
     * Broadcasts a transfer-to-group message for an abandoned interaction to the whole tenant,
     * with the user id converted to its VCC id. Always returns null, and failures are only logged.
     */
    public static JSONObject sendWorkByAbandonSuccess(Long tenantId, Long userId, String userEmail, String interactionId,
                                                      Long vccSkillId, int mediaType){
        try {
            JSONObject message = new JSONObject();
            ClientMessage payLoad = ToClientConverter.agentTransferToGroup(interactionId, null, false, vccSkillId, mediaType,
                    IDConvertor.getInstance().getVCCUserId(tenantId, userId), null);                    

            message.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(), userId.toString(), userEmail, true, 1, interactionId));
            message.put("payLoad", payLoad.toJSON());

            AgentEventsHandler.sendMessageToAll(tenantId, message.toString());
                    
                   
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }        
        return null;
    }     

}
