package com.syratec.agentconsole.handler;
import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.ChatbotUtils;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import java.util.List;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build client envelopes (a "context" header plus a "payLoad") and notify
 * agents, queues and Interaction Services. Every public method except the third getHeader catches
 * and logs its own exceptions, so callers never see a failure.
 */
public final class AgentEventsHandler implements BaseMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);

    /**
     * Header with a text eventReason. tenantId and userId go through
     * Utilities.convertToJSONString. On any exception this logs and returns null, so callers may
     * end up putting a null "context".
     */
    public static JSONObject getHeader(Long tenantId, EventType eventId,
                                       int messageId, Long userId,
                                       String userName, boolean broadcast,
                                       String eventReason, String interactionId) {
        try {
            JSONObject header = new JSONObject();
            header.put("tenantId", Utilities.convertToJSONString(tenantId));
            header.put("eventId", eventId.getId());
            header.put("eventReason", eventReason);
            header.put("messageId", messageId);
            header.put("userId", Utilities.convertToJSONString(userId));
            header.put("userName", userName);
            header.put("timeStamp", System.currentTimeMillis());
            // A null interactionId becomes an empty correlationId, so the key is always present.
            header.put("correlationId", (interactionId == null) ? "" : interactionId);
            header.put("broadCast", broadcast);
            return header;
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
        return null;
    }

    /**
     * Same header as above, but eventReason is numeric. It also returns null on failure.
     */
    public static JSONObject getHeader(Long tenantId, EventType eventId,
                                       int messageId, Long userId,
                                       String userName, boolean broadcast,
                                       int eventReason, String interactionId) {
        try {
            JSONObject header = new JSONObject();
            header.put("tenantId", Utilities.convertToJSONString(tenantId));
            header.put("eventId", eventId.getId());
            header.put("messageId", messageId);
            header.put("userId", Utilities.convertToJSONString(userId));
            header.put("userName", userName);
            header.put("timeStamp", System.currentTimeMillis());
            header.put("eventReason", eventReason);
            header.put("correlationId", (interactionId == null) ? "" : interactionId);
            header.put("broadCast", broadcast);
            return header;
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }

        return null;
    }

    /**
     * Here userId is a String and is put as given, without Utilities.convertToJSONString. Unlike
     * the other overloads, this one logs and rethrows, so the caller's own catch decides what
     * happens.
     */
    public static JSONObject getHeader(Long tenantId, EventType eventId,
                                       int messageId, String userId,
                                       String userName, boolean broadcast,
                                       int eventReason, String interactionId) {
        try {
            JSONObject header = new JSONObject();
            header.put("tenantId", Utilities.convertToJSONString(tenantId));
            header.put("eventId", eventId.getId());
            header.put("messageId", messageId);
            header.put("userId", userId);
            header.put("userName", userName);
            header.put("timeStamp", System.currentTimeMillis());
            header.put("eventReason", eventReason);
            header.put("correlationId", (interactionId == null) ? "" : interactionId);
            header.put("broadCast", broadcast);
            return header;
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            throw e;
        }
    }

    /**
     * Sends two lock messages. First a broadcast to every agent of the tenant (broadCast true,
     * lockInteractionBroadcast payload), then a direct message to the locking agent (broadCast
     * false, full lockInteraction payload). If the broadcast throws, the agent message is never
     * sent.
     */
    public static void lockInteractionSuccess(Long tenantId, String interactionId,
                                              Long agentId, String agentName, String agentEmail,
                                              Interaction interaction) {
        try {
            String workById;
            // VCC tenants report the agent by VCC user id; other tenants use agentId itself.
            if (((TenantsService) SccAppContextUtil.getService(TenantsService.class)).tenantIsVCC(tenantId)) {
                workById = Utilities.convertToJSONString
                        (IDConvertor.getInstance().getVCCUserId(tenantId, agentId));
            } else {
                workById = Utilities.convertToJSONString(agentId);
            }

            JSONObject broadcastMessage = new JSONObject();
            broadcastMessage.put("context",
                    getHeader(tenantId, EventType.INTERACTION_EVENTS,
                            MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), agentId.toString(),
                            agentEmail, true, 1, interactionId));
            broadcastMessage.put("payLoad", ToClientConverter.lockInteractionBroadcast
                    (interactionId, workById, agentName,
                            interaction.getMediatype(), interaction.getVccGroupId()).toJSON());
            sendMessageToAll(tenantId, broadcastMessage.toString());


            JSONObject message = new JSONObject();
            message.put("context",
                    getHeader(tenantId, EventType.INTERACTION_EVENTS,
                            MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), agentId.toString(),
                            agentEmail, false, 1, interactionId));
            ClientMessage payLoad = ToClientConverter.lockInteraction
                    (interactionId, workById, agentName, interaction);
            message.put("payLoad", payLoad.toJSON());
            sendMessageToAgent(tenantId, agentId, message.toString());
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    public static void sendAssignedInteractionToAgent(Long tenantId, Interaction interaction,
                                                      Long userId, String userEmail) {
        try {
            // Runs before directAssignItem builds the payload, so whatever it sets on interaction
            // is already there.
            ChatbotUtils.setChatbotTransferInfo(tenantId, interaction);

            JSONObject customerMessage = new JSONObject();
            ClientMessage customerPayload = ToClientConverter.directAssignItem(interaction);
            customerMessage.put("context",
                    getHeader(tenantId, EventType.INTERACTION_EVENTS,
                            MessageType.MSG_DIRECT_ASSIGN_ITEM.getMsgId(), interaction.getId(),
                            userEmail, false, 1, interaction.getId()));
            customerMessage.put("payLoad", customerPayload.toJSON());
            sendMessageToAgent(tenantId, userId, customerMessage.toString());
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Only raises the queued totals of the group's users that pass filterBySetting. If
     * getUsersFromGroup returns null, this returns without logging.
     */
    public static void sendTransferedInteractionToCherryPickingUsers
            (Long tenantId, String interactionId, Long groupId, int mediatype) {
        try {
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (lvInteraction == null) {
                LOGGER.error("Interaction not found");
                return;
            }
            List<Long> lvUsersInGroup = HandleChatMessages.getUsersFromGroup(tenantId, groupId);
            if (lvUsersInGroup == null) {
                return;
            }

            lvUsersInGroup = Agents.getInstance().filterBySetting
                    (tenantId, lvUsersInGroup, lvInteraction);
            if (lvUsersInGroup == null) {
                LOGGER.error("Group not found: {}", groupId);
                return;
            }
            Agents.getInstance().incrementQueuedTotalForCherryPickUsers
                    (tenantId, lvUsersInGroup, mediatype);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Publishes a new interaction to its queue. The order is fixed: worked-by reset,
     * created/search events, optional IVR transfer-initiated event, ACD message, enter-queue
     * event, optional IVR transfer-completed event, then the cherry-pick counters.
     */
    public static void offerInteractionToCherryPickingUsers(Long tenantId, String interactionId,
                                                            Long groupId, JSONObject header,
                                                            JSONObject body) {
        try {
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (lvInteraction == null) {
                LOGGER.error("Interaction not found");
                return;
            }

            ((SCCDataService) SccAppContextUtil.getService(SCCDataService.class)).updateSIWorkedById
                    (tenantId, lvInteraction, -2000L, 0L);
            // The stored record is updated with -2000. The in-memory copy is set back to 0 only
            // when it holds -2000, so the events below carry 0.
            if (lvInteraction.getWorkedById().longValue() == -2000L) {
                lvInteraction.setWorkedById(0L);
            }

            KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, lvInteraction);
            VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, lvInteraction);
            if (lvInteraction.getMediatype() == MediaType.EMAIL.getId()) {
                VCCAnalyticsEventGenerator.getInstance().submitDatePublished(tenantId, lvInteraction);
            }
            SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, lvInteraction);
            // Looked up here but checked only after the ACD message is sent. A null group
            // therefore still queues the item and sends all events.
            List<Long> lvUsersInGroup = HandleChatMessages.getUsersFromGroup(tenantId, groupId);
            // Case-insensitive match, so "intrxsvc" also counts as coming from Interaction
            // Services.
            boolean fromIS = "IntrxSvc"
                    .equalsIgnoreCase(JSONUtil.getString(body, "msgSource"));

            if (fromIS) {
                JSONObject ivrState = null;
                if (!body.isNull("ivrState")) {
                    ivrState = body.getJSONObject("ivrState");
                    // When the header has ivrAgentTransfer and assignInteractionToAgent returns
                    // true, this returns early. No ACD item is sent, no enter-queue event fires
                    // and no counters change.
                    if (!header.isNull("ivrAgentTransfer") &&
                            assignInteractionToAgent(header, tenantId, lvInteraction, ivrState)) {
                        return;
                    }

                    // A non-numeric scriptId makes Long.parseLong throw. The outer catch then
                    // skips everything after this, including the ACD message.
                    KafkaEventGenerator.getInstance()
                            .sendTransferInitiatedByIVREvent(tenantId, lvInteraction,
                                    Long.parseLong(ivrState.getString("scriptId")),
                                    ivrState.getString("moduleId"),
                                    ivrState.getString("moduleName"),
                                    null, IDConvertor.getInstance().getVCCSkillId(tenantId, groupId));
                } else {
                    LOGGER.warn("IVRState was not packaged as part of the message from Interaction Services");
                }
            }

            ACDItem lvACDItem = new ACDItem(lvInteraction.getId(),
                    lvInteraction.getDatePublished(),
                    ACDItem.getACDMediaType(lvInteraction.getMediatype()),
                    groupId, ACDItem.STATUS_NEW, lvInteraction.getId(),
                    lvInteraction.getSCCProfileId(), (int) lvInteraction.getRelevancy(),
                    lvInteraction.getSubmediaType());
            lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
            Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction);

            // ivrState is read again because the completed event must follow the enter-queue
            // event.
            if (fromIS) {
                JSONObject ivrState = null;
                if (!body.isNull("ivrState")) {
                    ivrState = body.getJSONObject("ivrState");
                    KafkaEventGenerator.getInstance().sendTransferCompletedEventForIVRInitiator
                            (tenantId, lvInteraction,
                                    Long.parseLong(ivrState.getString("scriptId")),
                                    ivrState.getString("moduleId"),
                                    ivrState.getString("moduleName"), null, true);
                } else {
                    LOGGER.warn("IVRState was not packaged as part of the message from Interaction Services");
                }
            }

            if (lvUsersInGroup == null) {
                return;
            }
            lvUsersInGroup = Agents.getInstance().filterBySetting
                    (tenantId, lvUsersInGroup, lvInteraction);
            if (lvUsersInGroup == null) {
                LOGGER.error("Group not found [{}]", groupId);
                return;
            }
            Agents.getInstance().incrementQueuedTotalForCherryPickUsers
                    (tenantId, lvUsersInGroup, 3);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * ts is in seconds: 12,345 ms becomes 12. The path uses VCC ids, giving
     * <base>/interaction/orgs/<vccTenant>/users/<vccUser>/workitems/<interactionId>/offer. The
     * request goes through executeTask with the given mediaType.
     */
    public static void sendOfferInteraction2InteractionService
            (Long tenantId, String interactionId, Long userId,
             Long groupId, Long profileId, int mediaType) {
        try {
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis() / 1000L);
            String intrxSvcUrl = Utilities.getIntrxSvcUrl(tenantId);
            String url = intrxSvcUrl + "/interaction/orgs/"
                    + IDConvertor.getInstance().getVCCTenantId(tenantId) + "/users/"
                    + IDConvertor.getInstance().getVCCUserId(tenantId, userId) + "/workitems/"
                    + interactionId + "/offer";
            executeTask(newIntSvcsTask(json, url), mediaType);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    public static void sendCheckStatus2InteractionService
            (Long tenantId, JSONArray items, Long userId) {
        try {
            // An empty list sends nothing. A null items array throws here and is only logged.
            if (items.length() == 0) {
                LOGGER.error("No items to check status");
                return;
            }
            JSONObject json = new JSONObject();
            json.put("userId", IDConvertor.getInstance().getVCCUserId(tenantId, userId));
            json.put("interactionStatusList", items);
            String intrxSvcUrl = Utilities.getIntrxSvcUrl(tenantId);
            String url = intrxSvcUrl + "/interaction/orgs/"
                    + IDConvertor.getInstance().getVCCTenantId(tenantId) + "/users/"
                    + IDConvertor.getInstance().getVCCUserId(tenantId, userId)
                    + "/workitems/statuscheck";
            // Always runs with the EMAIL media type, whatever the items are.
            executeTask(newIntSvcsTask(json, url), MediaType.EMAIL.getId());
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Unlike the offer call, this PATCH runs synchronously on the calling thread.
     */
    public static void sendAssignInteraction2InteractionService
            (Long tenantId, String interactionId, Long userId,
             Long groupId, Long profileId, int mediaType) {
        try {
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis() / 1000L);
            String intrxSvcUrl = Utilities.getIntrxSvcUrl(tenantId);
            String url = intrxSvcUrl + "/interaction/orgs/"
                    + IDConvertor.getInstance().getVCCTenantId(tenantId) + "/users/"
                    + IDConvertor.getInstance().getVCCUserId(tenantId, userId) + "/workitems/"
                    + interactionId + "/assign";
            HttpPatch httpPatch = new HttpPatch(url);
            httpPatch.setEntity(new StringEntity(json.toString()));
            httpPatch.setHeader("accept", "application/json");
            httpPatch.setHeader("content-type", "application/json");
            HttpClient client = HttpClientBuilder.create().build();
            // Any status code is accepted and only logged at debug. Only an exception from execute
            // reaches the error log.
            int lvStatusCode = client.execute(httpPatch).getStatusLine().getStatusCode();
            LOGGER.debug("IS assign interaction lvStatusCode: {}", lvStatusCode);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Social items send created and enter-queue events back to back, with no ACD message. A
     * missing group here is logged as an error, unlike the transfer path.
     */
    public static void offerSocialInteractionToCherryPickingUsers
            (Long tenantId, String interactionId, Long groupId) {
        try {
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (lvInteraction == null) {
                LOGGER.error("Interaction not found");
                return;
            }
            KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, lvInteraction);
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction);
            VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, lvInteraction);
            SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, lvInteraction);
            List<Long> lvUsersInGroup = HandleChatMessages.getUsersFromGroup(tenantId, groupId);
            if (lvUsersInGroup == null) {
                LOGGER.error("Group not found [{}]", groupId);
                return;
            }
            lvUsersInGroup = Agents.getInstance().filterBySetting
                    (tenantId, lvUsersInGroup, lvInteraction);
            if (lvUsersInGroup == null) {
                LOGGER.error("Group not found [{}]", groupId);
                return;
            }
            Agents.getInstance().incrementQueuedTotalForCherryPickUsers
                    (tenantId, lvUsersInGroup, 1);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

}
