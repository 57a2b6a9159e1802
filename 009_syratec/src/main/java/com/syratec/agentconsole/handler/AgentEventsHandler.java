package com.syratec.agentconsole.handler;
import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.service.InteractionDataCacheService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageFlowTimerUtil;
import com.syratec.agentconsole.util.PrivacyTools;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles agent queue messages: routes each message type to its handler.
 */
public final class AgentEventsHandler implements BaseMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);
    private static final Agent[] EMPTY_AGENTS_ARRAY = new Agent[]{};
    private static final String AGENT_CONSOLE = "agentconsole";
    private static final String MSG_SOURCE = "msgSource";
    private static final String IVR_STATE = "ivrState";
    private static final String IVR_SCRIPT_ID = "scriptId";
    private static final String IVR_MODULE_ID = "moduleId";
    private static final String IVR_MODULE_NAME = "moduleName";
    private static final String IVR_AGENT_TRANSFER = "ivrAgentTransfer";
    private static final String JSON = "application/json";
    private static final String STATUS_ID = "statusId";
    private static final int PAGE_START_DEFAULT = 0;
    private static final int PAGE_SIZE_DEFAULT = 50;
    private static final int DEFAULT_CHUNK_SIXE = 65536;
    public static final String KEY = "key";

    /**
     * A message type is accepted by canHandleEvent only if it is listed here, so each case added
     * to the switch in handleEvent needs its type added to this set as well.
     */
    static final Set<MessageType> eventTypes = Stream.of(
            MessageType.INTERACTION_PRIORITY_REQUEUE_TASK,
            MessageType.MSG_AGENT_LOGIN,
            MessageType.MSG_AGENT_LOGOUT,
            MessageType.MSG_AGENT_REMOVE_SKILL,
            MessageType.MSG_AGENT_GET_ITEMS,
            MessageType.MSG_AGENT_GET_ITEMS_NON_PAGED,
            MessageType.MSG_AGENT_LOCK_INTERACTION,
            MessageType.MSG_PREVIEW_ASSIGN_ITEM,
            MessageType.MSG_AGENT_CHANGE_STATUS,
            MessageType.MSG_AGENT_REJECT_AID_ITEM,
            MessageType.MSG_PREVIEW_REJECT_ITEM,
            MessageType.MSG_AGENT_TRX_TO_GROUP,
            MessageType.MSG_AGENT_TRX_TO_AGENT,
            MessageType.MSG_SUPERVISOR_TRX_TO_GROUP,
            MessageType.MSG_SUPERVISOR_TRX_TO_AGENT,
            MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL,
            MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY,
            MessageType.MSG_CHAT_CLIENT_REQUEST,
            MessageType.MSG_CHAT_CLIENT_MESSAGE,
            MessageType.MSG_CHAT_CLIENT_MESSAGE_RECEIVED,
            MessageType.MSG_CHAT_CLIENT_TYPING,
            MessageType.MSG_CHAT_CLIENT_TERMINATE,
            MessageType.MSG_CHAT_BOT_IVR_ACTION,
            MessageType.MSG_CHAT_AGENT_MESSAGE,
            MessageType.MSG_CHAT_AGENT_MESSAGE_RECEIVED,
            MessageType.MSG_CHAT_AGENT_TERMINATE,
            MessageType.MSG_CHAT_AGENT_TYPING,
            MessageType.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT,
            MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT,
            MessageType.MSG_CHAT_CLIENT_BIND,
            MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING,
            MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING,
            MessageType.MSG_OFFER_CHERRY_PICKING_INTERACTION,
            MessageType.MSG_OFFER_CHERRY_PICKING_ONLINE,
            MessageType.MSG_OFFER_CHERRY_PICKING_OFFLINE,
            MessageType.MSG_OFFER_CHERRY_PICKING_SOCIAL_INTERACTION,
            MessageType.MSG_AGENT_START_STATUS_FLOW,
            MessageType.MSG_AGENT_STOP_STATUS_FLOW,
            MessageType.MSG_AGENT_SET_SETTINGS,
            MessageType.MSG_AGENT_SET_EXTERNAL_USERID,
            MessageType.MSG_AGENT_VCC_REFUSE_INTERACTION,
            MessageType.MSG_AGENT_VCC_STATUS,
            MessageType.MSG_AGENT_CREATED_DRAFT,
            MessageType.MSG_AGENT_UPDATED_DRAFT,
            MessageType.MSG_AGENT_DELETED_DRAFT,
            MessageType.MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT,
            MessageType.MSG_INTERACTION_DETAILS_UPDATED,
            MessageType.MSG_CHAT_BOT_ACCEPT,
            MessageType.MSG_CHAT_BOT_RESPONSE,
            MessageType.MSG_CHAT_CLIENT_REQUEST_TRANSCRIPT_AFTER_TERMINATION
    ).collect(Collectors.toCollection(HashSet::new));

    private static PendingRequestStorage pendingVccStateRequestStorage = new PendingRequestStorage();
    private static PendingRequestStorage pendingReadyStateRequestStorage = new PendingRequestStorage();

    /**
     * Class implements the Bill Pugh Singleton design pattern.
     * This is done to make it as lazy as it can be by using inner static holder class
     * used to hold the singleton object.
     */
    private AgentEventsHandler() {
    }

    private static class SingletonHolder {
        public static final AgentEventsHandler INSTANCE = new AgentEventsHandler();
    }

    public static AgentEventsHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public boolean canHandleEvent(JSONObject textEvent) {
        return eventTypes.contains(MessageType.fromMsgId(getEventType(textEvent)));
    }

    @Override
    public void handleEvent(JSONObject textEvent) {
        long start = System.currentTimeMillis();
        try {
            // extract data from the message
            JSONObject header = JSONUtil.getJSONObject(textEvent, "header", false);
            // A message without a header is dropped silently. Returning inside the try still runs
            // the finally block, so elapsed time is still recorded and the flow timer stop is
            // still called.
            if (header == null) {
                return;
            }
            Integer msgId = getEventType(textEvent);
            JSONObject body = JSONUtil.getJSONObject(textEvent, "body");

            String interactionId = JSONUtil.getString(body, "interactionId");

            String fromEmail = JSONUtil.getString(header, "email", null, true);
            // A missing tenantId or userId becomes -1 rather than null, so the handlers below
            // always receive a non-null Long.
            Long tenantId = JSONUtil.getLong(header, "tenantId", -1L, true);
            Long userId = JSONUtil.getLong(header, "userId", -1L, true);

            MessageType msgType = MessageType.fromMsgId(msgId);

            // add data to the context that is used in logging
            msgType.addLoggingContext();
            LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);

            MessageFlowTimerUtil.startMsgFlowTimer(msgType);
            LOGGER.debug("Starting to process message from Agent queue: {}",
                    PrivacyTools.maskSensitiveData(msgId, textEvent.toString()));

            switch (msgType) {
                case INTERACTION_PRIORITY_REQUEUE_TASK:
                    systemInteractionReQueue(textEvent);
                    break;
                case MSG_AGENT_LOGIN:
                    handleAgentLogin(tenantId, fromEmail, userId, body);

                    TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
                    // For a VCC tenant, login also starts the agent state flow (true). Logout
                    // below ends it by passing false.
                    if (tenantsService.tenantIsVCC(tenantId)) {
                        handleAgentStateFlow(tenantId, fromEmail, userId, true, MessageType.MSG_AGENT_START_STATUS_FLOW.getMsgId());
                    }
                    break;
                case MSG_AGENT_LOGOUT:
                    handleLogout(tenantId, fromEmail, userId);

                    // Every case of a switch shares one scope. The variable declared in the login
                    // case is visible here but not initialized on this path, so it has to be
                    // assigned again.
                    tenantsService = SccAppContextUtil.getService(TenantsService.class);
                    if (tenantsService.tenantIsVCC(tenantId)) {
                        handleAgentStateFlow(tenantId, fromEmail, userId, false, MessageType.MSG_AGENT_START_STATUS_FLOW.getMsgId());
                    }
                    break;
                case MSG_AGENT_REMOVE_SKILL:
                    handleAgentRemoveSkill(tenantId, body);
                    break;
                case MSG_AGENT_GET_ITEMS:
                case MSG_AGENT_GET_ITEMS_NON_PAGED:
                    processGetItems(msgType, tenantId, fromEmail, userId, body);
                    break;
                case MSG_AGENT_LOCK_INTERACTION:
                case MSG_PREVIEW_ASSIGN_ITEM:
                    handleAcceptInteraction(tenantId, userId, header, body);
                    break;
                case MSG_AGENT_CHANGE_STATUS:
                    handleChangeStatus(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_AGENT_REJECT_AID_ITEM:
                case MSG_PREVIEW_REJECT_ITEM:
                    handleRejectAIDInteraction(tenantId, userId, header, body, msgId);
                    break;
                case MSG_AGENT_TRX_TO_GROUP:
                    (new AgentTransferToSkillAction(tenantId, userId, fromEmail, null)).execute(body);
                    break;
                case MSG_AGENT_TRX_TO_AGENT:
                    (new AgentTransferToAgentAction(tenantId, userId, fromEmail, null)).execute(body);
                    break;
                case MSG_SUPERVISOR_TRX_TO_GROUP:
                    (new SupervisorTransferToSkillAction(tenantId, userId, fromEmail, null)).execute(body);
                    break;
                case MSG_SUPERVISOR_TRX_TO_AGENT:
                    (new SupervisorTransferToAgentAction(tenantId, userId, fromEmail, null)).execute(body);
                    break;
                case MSG_AGENT_ITEM_REPLY_TO_SOCIAL:
                    //send reply to social
                    handleAgentReplyToSocial(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_AGENT_SAVE_REPLY_TO_HISTORY:
                    handleSaveReplyToHistory(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_CHAT_CLIENT_REQUEST:
                    HandleChatMessages.handleNewChatRequest(tenantId, fromEmail, interactionId, header, body);
                    break;
                case MSG_CHAT_CLIENT_MESSAGE:
                    HandleChatMessages.handleNewChatClientMessage(tenantId, fromEmail, interactionId, header, body);
                    break;
                case MSG_CHAT_CLIENT_MESSAGE_RECEIVED:
                    HandleChatMessages.handleChatClientMessageReceived(tenantId, fromEmail, interactionId, header, body);
                    break;
                case MSG_CHAT_CLIENT_TYPING:
                    HandleChatMessages.handleChatClientMessageTyping(tenantId, fromEmail, interactionId, header, body);
                    break;
                case MSG_CHAT_CLIENT_TERMINATE:
                    HandleChatMessages.handleChatClientMessageTerminate(tenantId, header, body);
                    break;
                case MSG_CHAT_BOT_IVR_ACTION:
                    HandleChatBotMessages.getInstance().handleChatBotIvrAction(tenantId, body);
                    break;
                case MSG_CHAT_AGENT_MESSAGE:
                    handleGenericChatMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId(), "handleNewChatMessage");
                    break;
                case MSG_CHAT_AGENT_MESSAGE_RECEIVED:
                    handleGenericChatMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_MESSAGE_RECEIVED.getMsgId(), "handleGenericChatMessage");
                    break;
                case MSG_CHAT_AGENT_TERMINATE:
                    handleAgentChatTerminateMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId(), "handleChatTerminate");
                    break;
                case MSG_CHAT_AGENT_TYPING:
                    handleGenericChatMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_TYPING.getMsgId(), "handleChatAgentTyping");
                    break;
                case MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT:
                    handleAddAgentToChat(tenantId, fromEmail, userId, interactionId, body, MessageType.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT.getMsgId(), "handleAddAgentToChat");
                    break;
                case MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT:
                    handleGenericChatMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT.getMsgId(), "handleRemoveAgentFromChat");
                    break;
                case MSG_CHAT_CLIENT_BIND:
                    handleBindChatMessage(tenantId, interactionId, header, body);
                    break;
                case MSG_SUPERVISOR_START_INTERACTION_MONITORING:
                    HandleSupervisorMessages.handleStartMonitoring(tenantId, userId, interactionId, JSONUtil.getLong(body, "ownerId"));
                    break;
                case MSG_SUPERVISOR_STOP_INTERACTION_MONITORING:
                    HandleSupervisorMessages.handleStopMonitoring(tenantId, userId, body);
                    break;
                case MSG_OFFER_CHERRY_PICKING_INTERACTION:
                    offerInteractionToCherryPickingUsers(
                            tenantId,
                            body.getString("interactionId"),
                            JSONUtil.getLong(body, "groupId", -1L),
                            header,
                            body);
                    break;
                case MSG_OFFER_CHERRY_PICKING_SOCIAL_INTERACTION:
                    offerSocialInteractionToCherryPickingUsers(
                            tenantId,
                            body.getString("interactionId"),
                            JSONUtil.getLong(body, "groupId", -1L));
                    break;
                case MSG_AGENT_START_STATUS_FLOW:
                    handleAgentStateFlow(tenantId, fromEmail, userId, true, MessageType.MSG_AGENT_START_STATUS_FLOW.getMsgId());
                    break;
                case MSG_AGENT_STOP_STATUS_FLOW:
                    handleAgentStateFlow(tenantId, fromEmail, userId, false, MessageType.MSG_AGENT_STOP_STATUS_FLOW.getMsgId());
                    break;
                case MSG_AGENT_SET_SETTINGS:
                    handleSetSettings(tenantId, fromEmail, userId, body);
                    break;
                case MSG_AGENT_SET_EXTERNAL_USERID:
                    handleSetRNChatId(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_AGENT_VCC_REFUSE_INTERACTION:
                    handleVCCRefuseInteraction(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_AGENT_VCC_STATUS:
                    handleVCCChangeStatus(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_AGENT_FULL_VCC_STATE:
                    handleVCCFullState(tenantId, fromEmail, userId, header, body);
                    break;
                case MSG_AGENT_CREATED_DRAFT:
                    handleCreatedDraft(tenantId, userId, interactionId, body);
                    break;
                case MSG_AGENT_UPDATED_DRAFT:
                    handleUpdatedDraft(tenantId, userId, body);
                    break;
                case MSG_AGENT_DELETED_DRAFT:
                    handleDeletedDraft(tenantId, userId, body);
                    break;
                case MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT:
                    handleCreatedOrUpdatedDraftContent(tenantId, userId, body);
                    break;
                case MSG_INTERACTION_DETAILS_UPDATED:
                    handleInteractionDetailsUpdated(tenantId, userId, body);
                    break;
                case MSG_CHAT_BOT_ACCEPT:
                    handleChatBotAccepted(tenantId, body);
                    break;
                case MSG_CHAT_BOT_RESPONSE:
                    handleChatBotMessage(tenantId, body);
                    break;
                case MSG_CHAT_CLIENT_REQUEST_TRANSCRIPT_AFTER_TERMINATION:
                    handleTranscriptRequestAfterTermination(tenantId, interactionId, body);
                    break;
                // Reached for any type that has no case above, including types listed in
                // eventTypes that have no handler.
                default:
                    LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, msgId);
                    LOGGER.warn("Unknown Msg Type: {}", msgId);
            }

        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        } finally {
            // Runs on every path: normal completion, the early return and exceptions.
            long elapsedTime =  System.currentTimeMillis() - start;
            LoggingContext.setLogContext(LoggingContext.Field.ELAPSED_TIME, elapsedTime);
            MessageFlowTimerUtil.stopMsgFlowTimer();
            LOGGER.debug("Finished handling event");
        }
    }

    /**
     * Send transcript to customer email after chat termination
     *
     * @param tenantId      - tenant id
     * @param interactionId - interaction id
     */
    private void handleTranscriptRequestAfterTermination(Long tenantId, String interactionId, JSONObject json) {
        try {
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            // Transcripts are emailed only for chats that Utilities.isRNChat does not match. For
            // those chats this method does nothing.
            if (!Utilities.isRNChat(interaction.getId())) {
                LOGGER.debug("Send transcript to customer email");
                HandleChatMessages.processCustomerChatTranscript(tenantId, interaction, true);
            }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * The method will handle saving new custom fields and the reply callbackUrl
     */
    private static void handleBindChatMessage(Long tenantId, String interactionId, JSONObject header,
                                              JSONObject body) {
        try {
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            // New custom fields take precedence. A saved field is kept only if its key is not
            // present in the incoming list. For example, incoming [{key:a},{key:b}] merged with
            // saved [{key:b},{key:c}] gives [{a},{b from incoming},{c}].
            JSONArray customFields = JSONUtil.getJSONArrayFromString(body, "customFields");
            if (customFields != null) {
                JSONArray savedData = interaction.getChatCustomFields();
                // Incoming entries that do not convert to a Map add no key, so they cannot shadow
                // any saved field.
                Set<String> keys = customFields.toList().stream()
                        .filter(o -> o instanceof Map).map(m -> ((Map) m).get(KEY))
                        .map(k -> (String) k).collect(Collectors.toSet());

                for (Object o : savedData) {
                    // getString throws if a saved entry has no key. The exception aborts the whole
                    // bind, and nothing is persisted.
                    if (o instanceof JSONObject && !keys.contains(((JSONObject) o).getString(KEY))) {
                        customFields.put(o);
                    }
                }
                interaction.setChatCustomFields(customFields);
                // The merged list is stored twice: as the structured custom fields and as the
                // reply data string.
                interaction.setReplyData(customFields.toString());
            }
            // A missing callbackUrl throws here, after the custom fields were changed only on the
            // in-memory object and before updateItem. In that case nothing is saved.
            String callbackUrl = body.getString("callbackUrl");
            interaction.setUrl(callbackUrl);
            // The profile and worked-by ids are set from their SCC counterparts before the item is
            // written back.
            interaction.setProfileId(interaction.getSCCProfileId());
            interaction.setWorkedById(interaction.getWorkedBySCCId());
            Interaction.updateItem(interaction);
            // The cache entry is invalidated after the update is written, so later reads reload
            // the bound interaction instead of the cached one.
            InteractionDataCacheService.invalidate(tenantId, interactionId);
            // The webhook fires only after the interaction is saved and the cache is cleared, so
            // it sees the bound state.
            WebhookInvokerFactory.create(interaction).invokeBind(interactionId);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Logs the VCC skill id of a remove-skill event.
     */
    private static void handleAgentRemoveSkill(Long tenantId, JSONObject body) {
        try {
            // get throws JSONException when skillId is absent, and the catch below logs it.
            String skillId = (String) body.get("skillId");
            LOGGER.debug("VCC Skill ID: {}", skillId);

        } catch (JSONException ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Builds a draft from the message fields. A missing long or string field becomes null, and a
     * missing includeOriginalAttachments becomes false. The tenant, interaction and agent ids come
     * from the arguments, not from the draft JSON.
     */
    private static InteractionDraft toDraft(Long tenantId, String interactionId, Long agentId, JSONObject draft) {
        InteractionDraft result = new InteractionDraft();
        result.setCreationTime(JSONUtil.getLong(draft, "creationTime", null));
        result.setUpdateTime(JSONUtil.getLong(draft, "updateTime", null));
        result.setTenantId(tenantId);
        result.setInteractionId(interactionId);
        result.setAgentId(agentId);
        result.setSubject(draft.optString("subject", null));
        result.setToAddresses(draft.optString("toAddresses", null));
        result.setCcAddresses(draft.optString("ccAddresses", null));
        result.setBccAddresses(draft.optString("bccAddresses", null));
        result.setIncludeOriginalAttachments(draft.optBoolean("includeOriginalAttachments", false));
        result.setAttachmentsString(draft.optString("attachments", null));
        result.setProfileId(JSONUtil.getLong(draft, "profileId", null));
        result.setDispositionId(JSONUtil.getLong(draft, "dispositionId", null));

        return result;
    }

    /**
     * Publishes a created-draft event and notifies the conference users. This happens only while
     * the sending user is still the one working the interaction.
     */
    public static void handleCreatedDraft(Long tenantId, Long userId, String interactionId, JSONObject draft) {
        try {
            // The VCC user id is used only for the Kafka event. The draft and the client message
            // keep the header userId.
            Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);

            // Compares the header userId with the worked-by id. If the interaction has moved to
            // another agent since the draft was made, nothing is sent.
            if (userId.equals(interaction.getWorkedById())) {
                KafkaEventGenerator.getInstance().sendInteractionCreatedEmailDraftEvent(tenantId, interaction, agentId);
                ClientMessage clientMessage = ToClientConverter.draft(MessageType.MSG_AGENT_CREATED_DRAFT.getMsgId(), interactionId, 1, toDraft(tenantId, interactionId, userId, draft));

                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_CREATED_DRAFT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending CreatedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

}
