/*
 * Dispatches JSON messages from the agent queue, each with a header and a body, to per-type
 * handlers, and sends out the replies, broadcasts and side events those handlers produce.
 * handleEvent reads the tenant, user and email from the header, fills the logging context, starts
 * the message-flow timer and switches on the message type. Most handlers are static methods that
 * catch their own exceptions and report failure to the requesting agent through sendMsgError.
 * Every outbound message is a JSON object with a "context" from getHeader and a "payLoad", sent by
 * sendMessageToAgent, sendMessageToChatClient or sendMessageToAll. Two static
 * PendingRequestStorage caches tie requestAgentsVccState to handleVCCFullState, so a full-state
 * reply is applied only to agents with an outstanding request.
 */
package com.syratec.agentconsole.handler;
import static com.syratec.agentconsole.util.Utilities.convertToJSONString;
import static com.syratec.text.common.DispositionType.DISPOSITION_NOT_DEFINED;
import static com.syratec.text.common.DispositionType.DISPOSITION_NO_DISPOSITION;
import static com.syratec.text.common.MessageType.MSG_AGENT_CHANGE_STATUS;
import static com.syratec.text.common.MessageType.MSG_AGENT_FULL_VCC_STATE;
import static com.syratec.text.common.MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL;
import static com.syratec.text.common.MessageType.MSG_AGENT_LOGOUT;
import static com.syratec.text.common.MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY;
import static com.syratec.text.common.MessageType.MSG_AGENT_SET_DISPOSITION;
import static com.syratec.text.common.MessageType.MSG_AGENT_VCC_REFUSE_INTERACTION;
import static com.syratec.text.common.MessageType.MSG_CHAT_AGENT_TERMINATE;
import static com.syratec.text.common.MessageType.MSG_INTERACTION_TERMINATE;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mysql.cj.util.StringUtils;
import com.syratec.agentconsole.converters.ACDMessage;
import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToACDConverter;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.event.AgentsAssignmentCountChangeEvent;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.event.model.AssignedToAgentMode;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.AgentSettings;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.ConferenceParticipantRole;
import com.syratec.agentconsole.model.FirstResponseState;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.InteractionListWithTotals;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.RejectReason;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.task.Five9InteractionDeferredComfortMessageTask;
import com.syratec.agentconsole.model.task.Five9InteractionRequeueTask;
import com.syratec.agentconsole.model.task.Five9Task;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.FirstResponseService;
import com.syratec.agentconsole.service.InteractionDataCacheService;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TaskServiceIntrx;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.agentconsole.util.ChatbotUtils;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageFlowTimerUtil;
import com.syratec.agentconsole.util.PrivacyTools;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.SubMediaType;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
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
     * Message types this handler accepts; canHandleEvent only tests membership in this set. A type
     * listed here but without a case in handleEvent's switch reaches the default branch, which
     * records the id in the logging context and logs a warning without replying.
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
            MessageType.MSG_AGENT_FULL_VCC_STATE,
            MessageType.MSG_AGENT_CREATED_DRAFT,
            MessageType.MSG_AGENT_UPDATED_DRAFT,
            MessageType.MSG_AGENT_DELETED_DRAFT,
            MessageType.MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT,
            MessageType.MSG_INTERACTION_DETAILS_UPDATED,
            MessageType.MSG_CHAT_BOT_ACCEPT,
            MessageType.MSG_CHAT_BOT_RESPONSE,
            MessageType.MSG_CHAT_CLIENT_REQUEST_TRANSCRIPT_AFTER_TERMINATION
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Agents whose on-call (voice) part of a full state request is still outstanding.
     * requestAgentsVccState registers an agent here, and doHandleVCCChangeStatus removes the
     * entry. Entries also expire 30 seconds after they are written. The field is static, so every
     * thread shares one cache.
     */
    private static PendingRequestStorage pendingVccStateRequestStorage = new PendingRequestStorage();
    /**
     * Counterpart of the store above for the status part of a full state request.
     * doHandleChangeStatus removes the entry, so a status that an agent sets explicitly also
     * cancels a pending full-state update of that status.
     */
    private static PendingRequestStorage pendingReadyStateRequestStorage = new PendingRequestStorage();

    /**
     * Class implements the Bill Pugh Singleton design pattern.
     * This is done to make it as lazy as it can be by using inner static holder class
     * used to hold the singleton object.
     */
    private AgentEventsHandler() {
    }

    /**
     * The JVM initialises this holder class only when getInstance first reads INSTANCE. The
     * handler is therefore created lazily, and class initialisation makes that single creation
     * thread-safe without explicit locking.
     */
    private static class SingletonHolder {
        public static final AgentEventsHandler INSTANCE = new AgentEventsHandler();
    }

    /**
     * Returns the one shared handler; the constructor is private, so this is the only way to
     * obtain it.
     */
    public static AgentEventsHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public boolean canHandleEvent(JSONObject textEvent) {
        // Maps the numeric id from getEventType to a MessageType with fromMsgId, then tests it
        // against eventTypes. Messages outside the set are left to other handlers.
        return eventTypes.contains(MessageType.fromMsgId(getEventType(textEvent)));
    }

    @Override
    public void handleEvent(JSONObject textEvent) {
        // Start time in milliseconds; the finally block subtracts it to store the elapsed time in
        // the logging context for every message, including failed ones.
        long start = System.currentTimeMillis();
        try {
            // extract data from the message
            JSONObject header = JSONUtil.getJSONObject(textEvent, "header", false);
            // A message without a "header" object is dropped silently. No reply goes to anyone,
            // and no logging context is filled for it.
            if (header == null) {
                return;
            }
            // The body is read with JSONUtil.getJSONObject(textEvent, "body") and the interaction
            // id from it. Handlers that need the id read it again from the body or take it from
            // here.
            Integer msgId = getEventType(textEvent);
            JSONObject body = JSONUtil.getJSONObject(textEvent, "body");

            String interactionId = JSONUtil.getString(body, "interactionId");

            // The header fields are read with defaults: a null email, and -1 for the tenant and
            // user ids. Handlers can therefore receive -1 rather than null when the header leaves
            // a field out.
            String fromEmail = JSONUtil.getString(header, "email", null, true);
            Long tenantId = JSONUtil.getLong(header, "tenantId", -1L, true);
            Long userId = JSONUtil.getLong(header, "userId", -1L, true);

            MessageType msgType = MessageType.fromMsgId(msgId);

            // add data to the context that is used in logging
            msgType.addLoggingContext();
            LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);

            // The flow timer starts here and is stopped in the finally block. The debug line logs
            // the raw message only after PrivacyTools.maskSensitiveData has processed it for this
            // message id.
            MessageFlowTimerUtil.startMsgFlowTimer(msgType);
            LOGGER.debug("Starting to process message from Agent queue: {}",
                    PrivacyTools.maskSensitiveData(msgId, textEvent.toString()));

            // Each case hands the already-parsed tenant, user, email, header and body to one
            // handler. Exceptions that a handler does not catch itself end in the catch below,
            // which only logs.
            switch (msgType) {
                case INTERACTION_PRIORITY_REQUEUE_TASK:
                    systemInteractionReQueue(textEvent);
                    break;
                case MSG_AGENT_LOGIN:
                    // On login, a tenant for which tenantIsVCC is true also runs the
                    // start-status-flow step, which adds the agent to the online agents map and
                    // updates the ACD. handleAgentStateFlow does nothing when no Agent object
                    // exists after login.
                    handleAgentLogin(tenantId, fromEmail, userId, body);

                    TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
                    if (tenantsService.tenantIsVCC(tenantId)) {
                        handleAgentStateFlow(tenantId, fromEmail, userId, true, MessageType.MSG_AGENT_START_STATUS_FLOW.getMsgId());
                    }
                    break;
                case MSG_AGENT_LOGOUT:
                    // After a logout, a tenant for which tenantIsVCC is true calls
                    // handleAgentStateFlow with added=false, which removes the agent from the
                    // online agents map. The message id passed there is used only to label an
                    // error reply.
                    handleLogout(tenantId, fromEmail, userId);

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
                    // Both get-items types go through processGetItems. It chooses the paged or the
                    // non-paged variant and always asks the ACD for the agent's offered items
                    // afterwards.
                    processGetItems(msgType, tenantId, fromEmail, userId, body);
                    break;
                case MSG_AGENT_LOCK_INTERACTION:
                case MSG_PREVIEW_ASSIGN_ITEM:
                    // Locking an interaction and accepting a previewed item share one path. The
                    // "type" field of the payload, or else the agent's distribution type for the
                    // interaction's media, decides which ACD message is sent.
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
                    // Messages coming from the chat client are delegated to HandleChatMessages,
                    // together with the interaction id read from the body above.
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
                    // Agent chat messages, receipts, typing notices and removals share
                    // handleGenericChatMessage. The message-type id selects the branch inside it,
                    // and the last string is only written to the log when parsing fails.
                    handleGenericChatMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId(), "handleNewChatMessage");
                    break;
                case MSG_CHAT_AGENT_MESSAGE_RECEIVED:
                    handleGenericChatMessage(tenantId, fromEmail, userId, header, body, MessageType.MSG_CHAT_AGENT_MESSAGE_RECEIVED.getMsgId(), "handleGenericChatMessage");
                    break;
                case MSG_CHAT_AGENT_TERMINATE:
                    // Agent-side termination has its own path, handleAgentChatTerminateMessage,
                    // which parses the message and then runs agentTerminatedChat.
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
                    // body.getString throws when "interactionId" is missing. The exception reaches
                    // the catch below, so no offer is made. groupId falls back to -1 when absent.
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
                default:
                    // Reached only for accepted types that have no case in this switch. The
                    // message id is added to the logging context and a warning is logged; no reply
                    // is sent.
                    LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, msgId);
                    LOGGER.warn("Unknown Msg Type: {}", msgId);
            }

        } catch (Exception ex) {
            // Catches anything a handler or the parsing above throws. The error is only logged, so
            // the sender receives no reply from this level.
            LOGGER.error("Error while handling message", ex);
        } finally {
            // Runs for every message that got past the header check: it stores the elapsed
            // milliseconds and stops the flow timer started before the switch.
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
            // A transcript is emailed only when Utilities.isRNChat reports false for the
            // interaction's id. A missing interaction throws a NullPointerException here, which
            // the catch logs.
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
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
            // Merges the custom fields sent by the chat client with the stored ones, stores the
            // callback URL, saves the interaction, then tells the webhook the chat is bound.
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            JSONArray customFields = JSONUtil.getJSONArrayFromString(body, "customFields");
            if (customFields != null) {
                JSONArray savedData = interaction.getChatCustomFields();
                // Collects the "key" of every incoming field. Only entries that toList turned into
                // maps are read; other entries are skipped when the keys are collected.
                Set<String> keys = customFields.toList().stream()
                        .filter(o -> o instanceof Map).map(m -> ((Map) m).get(KEY))
                        .map(k -> (String) k).collect(Collectors.toSet());

                // Stored fields whose key was not sent are appended to the incoming array, so on a
                // duplicate key the incoming value wins. Example: incoming [{key:a},{key:b}] and
                // stored [{key:b},{key:c}] give [{a},{b from the client},{c}]. Stored entries that
                // are not JSONObjects are dropped.
                for (Object o : savedData) {
                    if (o instanceof JSONObject && !keys.contains(((JSONObject) o).getString(KEY))) {
                        customFields.put(o);
                    }
                }
                // The merged array is kept both as structured custom fields and, serialized, as
                // the reply data that the SQL update below writes.
                interaction.setChatCustomFields(customFields);
                interaction.setReplyData(customFields.toString());
            }
            // getString throws when "callbackUrl" is missing. The update below is then skipped, so
            // nothing is saved and no webhook is called.
            String callbackUrl = body.getString("callbackUrl");
            interaction.setUrl(callbackUrl);
            // Before updateItem, the profile and worked-by ids are set from their SCC variants, so
            // the saved row carries the SCC ids.
            interaction.setProfileId(interaction.getSCCProfileId());
            interaction.setWorkedById(interaction.getWorkedBySCCId());
            Interaction.updateItem(interaction);
            // updateItem keeps an existing data row as it was, so the merged reply data is written here.
            if (customFields != null) {
                SccAppContextUtil.getService(SCCDataService.class).updateSCCWithQuery(tenantId,
                        "UPDATE socialitemsdata SET replydata = ? WHERE id = ?", interaction.getReplyData(), interactionId);
            }
            // The cached interaction data is dropped so later reads, such as the comfort-message
            // settings, load the new values.
            InteractionDataCacheService.invalidate(tenantId, interactionId);
            // The webhook for this interaction's bind event fires only after the database work
            // above has finished.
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
            // The skill id is only logged; agent state is not changed by this message.
            String skillId = (String) body.get("skillId");
            LOGGER.debug("VCC Skill ID: {}", skillId);

        } catch (JSONException ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Builds the draft the agent console receives. Fields missing from the JSON become null, and
     * includeOriginalAttachments becomes false. The tenant, interaction and agent come from the
     * caller, not from the draft JSON.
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
     * Announces a new email draft, but only while the sender still works the interaction. The
     * analytics event gets the VCC user id from IDConvertor, while the draft payload records the
     * caller's SCC user id. Both go to every conference participant.
     */
    public static void handleCreatedDraft(Long tenantId, Long userId, String interactionId, JSONObject draft) {
        try {
            Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);

            // Long.equals compares values. A null worked-by id fails the check, and the draft is
            // then only logged as reassigned.
            if (userId.equals(interaction.getWorkedById())) {
                KafkaEventGenerator.getInstance().sendInteractionCreatedEmailDraftEvent(tenantId, interaction, agentId);
                // The number 1 is passed with every created or updated draft notice, and the
                // payload is built with toDraft from the incoming JSON.
                ClientMessage clientMessage = ToClientConverter.draft(MessageType.MSG_AGENT_CREATED_DRAFT.getMsgId(), interactionId, 1, toDraft(tenantId, interactionId, userId, draft));

                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_CREATED_DRAFT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending CreatedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Same ownership check as for created drafts, but no analytics event is produced; only the
     * conference participants get the updated draft.
     */
    public static void handleUpdatedDraft(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");

            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (userId.equals(interaction.getWorkedById())) {
                ClientMessage clientMessage = ToClientConverter.draft(MessageType.MSG_AGENT_UPDATED_DRAFT.getMsgId(), interactionId, 1, toDraft(tenantId, interactionId, userId, body));
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_UPDATED_DRAFT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending UpdatedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * The VCC agent id is looked up first because both the analytics event and the delete payload
     * carry it rather than the SCC id.
     */
    public static void handleDeletedDraft(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");
            Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);

            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (userId.equals(interaction.getWorkedById())) {
                KafkaEventGenerator.getInstance().sendInteractionDeletedEmailDraftEvent(tenantId, interaction, agentId);

                ClientMessage clientMessage = ToClientConverter.draftDelete(interactionId, agentId);
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_DELETED_DRAFT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending DeletedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("handleDeletedDraft::EXCEPTION Handling Message", e);
        }
    }

    /**
     * Tells the conference that draft content changed. Only the interaction and the VCC agent id
     * are sent, and only when the sender still works the interaction.
     */
    public static void handleCreatedOrUpdatedDraftContent(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");
            Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (userId.equals(interaction.getWorkedById())) {
                ClientMessage clientMessage = ToClientConverter.draftContentCreateOrUpdate(interactionId, agentId);
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT.getMsgId());
            } else {
                LOGGER.debug("Interaction has been reassigned to another agent, not sending DeletedDraft event");
            }
        } catch (Exception e) {
            LOGGER.error("handleDeletedDraft::EXCEPTION Handling Message", e);
        }
    }

    /**
     * Unlike the draft handlers, this uses getItem rather than getItemAlone and has no ownership
     * check. A null interaction sends nothing. Otherwise the participants get the full details and
     * a search index event follows.
     */
    public static void handleInteractionDetailsUpdated(Long tenantId, Long userId, JSONObject body) {
        try {
            String interactionId = JSONUtil.getString(body, "interactionId");
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (interaction != null) {
                ClientMessage clientMessage = ToClientConverter.interactionDetails(interaction, true);
                sendClientMessageToConferenceUsers(tenantId, interactionId, userId, clientMessage, MessageType.MSG_INTERACTION_DETAILS_UPDATED.getMsgId());
                SearchKafkaProducer.getInstance().sendInteractionDetailsUpdatedEvent(tenantId, interaction);
            }
        } catch (Exception e) {
            LOGGER.error("handleInteractionDetailsUpdated::EXCEPTION Handling Message", e);
        }
    }

    /**
     * Sends one message to the sending agent and to every participant loaded for the interaction.
     * Each recipient gets its own context header carrying its own user id. A null message sends
     * nothing.
     */
    public static void sendClientMessageToConferenceUsers(Long tenantId, String interactionId, Long agentId, ClientMessage clientMessage, int msgId) {
        try {
            if (clientMessage == null) {
                return;
            }
            SCCDataService sCCDataService = SccAppContextUtil.getService(SCCDataService.class);
            List<ConferenceParticipant> participants = sCCDataService.loadUsersConferencesByItem(tenantId, interactionId, null);
            // The sender is always added as an AGENT. The list returned by
            // loadUsersConferencesByItem must accept add; otherwise the exception is caught and
            // logged and no one is notified.
            participants.add(new ConferenceParticipant(agentId, ConferenceParticipantRole.AGENT));

            // distinct() removes duplicates as ConferenceParticipant.equals defines them, so the
            // sender gets a single copy when it is already a participant. Participants that are
            // neither agents nor supervisors are skipped.
            participants.stream().distinct().forEach(participant -> {
                JSONObject message = new JSONObject();
                message.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, msgId,
                        participant.getUserId(), "", false, 1, interactionId));
                message.put("payLoad", clientMessage.toJSON());

                if (participant.isAgent()) {
                    sendMessageToAgent(tenantId, participant.getUserId(), message.toString());
                } else if (participant.isSupervisor()) {
                    HandleSupervisorMessages.sendMessageToSupervisor(tenantId, participant.getUserId(), message);
                }

            });
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Adds the agent to the online agents map and updates the ACD when added is true, otherwise
     * removes it from the map. Without a known Agent object nothing happens. On an exception an
     * AGENT_EVENTS error carrying messageType goes back to the user.
     */
    public static void handleAgentStateFlow(Long tenantId, String fromEmail, Long userId, boolean added, int messageType) {
        try {
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId);
            if (lvAgent == null) {
                return;
            }
            if (added) {
                Agents.getInstance().addAgentAndUpdateACD(tenantId, userId);
            } else {
                Agents.getInstance().removeAgentFromOnlineAgentsMap(tenantId, userId);
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            sendMsgError(tenantId, EventType.AGENT_EVENTS, messageType, userId, fromEmail, false, 0, "");

        }

    }

    /**
     * Adds the agents listed in the chat message to a chat conference. Requested agents that are
     * unknown or not ready for chat are refused. The requester gets included ids, excluded ids and
     * reasons, and every added agent gets the new-conference notice.
     */
    public static void handleAddAgentToChat(Long tenantId, String fromEmail, Long userId, String interactionId, JSONObject body, int messageType, String messageDisplay) {
        ChatMessage chatMessage = null;
        try {
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail, messageType, EventType.INTERACTION_EVENTS);
            if (lvAgent != null) {
                // The sender's chat name is written into the body before parsing, so the parsed
                // message shows it as the author.
                body.put("displayName", lvAgent.getChatName());
            }
            // Three arrays filled in step: excludedUsersId and excludedReasons are aligned index
            // by index, and includedUsersId lists the accepted VCC ids. All three are sent back
            // with both the success and the error replies.
            JSONArray excludedUsersId = new JSONArray();
            JSONArray includedUsersId = new JSONArray();
            JSONArray excludedReasons = new JSONArray();
            chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_AGENT);
            // A message that cannot be parsed gets two error replies: a chat error of this message
            // type and a conference error.
            if (chatMessage == null) {
                LOGGER.error("Failed to parse chat message");
                sendChatMessageErrorToAgent(tenantId, userId, interactionId, null, messageType, excludedUsersId, includedUsersId, excludedReasons);
                sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), excludedUsersId, includedUsersId, excludedReasons);
                return;
            }

            JSONArray listOfAddedUsers = chatMessage.getAddUsers();
            if (listOfAddedUsers == null) {
                sendChatMessageErrorToAgent(tenantId, userId, interactionId, null, messageType, excludedUsersId, includedUsersId, excludedReasons);
                sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), excludedUsersId, includedUsersId, excludedReasons);
                return;
            }
            LOGGER.debug("Sending to users[{}]", listOfAddedUsers.length());

            Map<Long, Agent> mapListOfUsersToAdd = new HashMap<>();
            // Each requested id is a VCC id with -1 as default. It is mapped to the SCC id, and
            // the agent is accepted only if it exists and isReady4MediaType reports it ready for
            // chat.
            for (int i = 0; i < listOfAddedUsers.length(); i++) {
                Long lvUserIdToAdd = JSONUtil.getLongByIndex(listOfAddedUsers, i, -1L);
                Long lvSCCUserIdToAdd = Tenants.getSCCUserId(tenantId, lvUserIdToAdd);
                LOGGER.debug("Adding userId[{}]", lvSCCUserIdToAdd);
                Agent agent = Agents.getInstance().getAgent(tenantId, lvSCCUserIdToAdd);
                if (agent != null && agent.isReady4MediaType(MediaType.CHAT.getId(), true)) {
                    mapListOfUsersToAdd.put(lvUserIdToAdd, agent);
                    // The agent joins the chat session as soon as it is accepted, before the
                    // requester is told of success.
                    ChatSessionsManager.getInstance().addSessionToAgent(tenantId, lvSCCUserIdToAdd, chatMessage.getId());
                    LOGGER.debug("Adding SCCuserId[{}] VCCuserId[{}] - user added", lvSCCUserIdToAdd, lvUserIdToAdd);
                    includedUsersId.put(String.valueOf(lvUserIdToAdd));
                } else {
                    excludedUsersId.put(String.valueOf(lvUserIdToAdd));
                    // -3: agent not found, -5: agent not ready for chat
                    if (agent == null) {
                        excludedReasons.put(-3);
                    } else {
                        excludedReasons.put(-5);
                    }
                }
            }

            // When no requested agent could be added, both error replies carry the full excluded
            // list and reasons so the console can show why each agent was refused.
            if (mapListOfUsersToAdd.isEmpty()) {
                LOGGER.debug("No users added to conference");
                sendChatMessageErrorToAgent(tenantId, userId, interactionId, null, messageType, excludedUsersId, includedUsersId, excludedReasons);
                sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), excludedUsersId, includedUsersId, excludedReasons);
                return;
            }

            // Only the users actually added join the chat: the refused ids, and their names, leave the message.
            for (int i = listOfAddedUsers.length() - 1; i >= 0; i--) {
                // Walking backwards keeps the indices of entries not yet visited stable. Example:
                // [10, 20, 30] with 20 refused: i=2 keeps 30, i=1 removes 20, giving [10, 30]. The
                // name at the same index is removed too, so names stay aligned with ids.
                if (!mapListOfUsersToAdd.containsKey(JSONUtil.getLongByIndex(listOfAddedUsers, i, -1L))) {
                    listOfAddedUsers.remove(i);
                    if (chatMessage.getAddUserNames() != null && i < chatMessage.getAddUserNames().length()) {
                        chatMessage.getAddUserNames().remove(i);
                    }
                }
            }

            // For tenants where tenantIsVCC is true, the chat owner's id is mapped to its SCC id.
            // HandleChatMessages receives both the original and the mapped id.
            Long sccMainUserId = chatMessage.getMainUserId();
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            }
            // The requester is told first, with the three arrays; then the chat message goes to
            // every conference user.
            HandleChatMessages.sendChatConferenceSuccessMessageToAgent(tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, messageType, sccMainUserId, excludedUsersId, includedUsersId, excludedReasons);
            HandleChatMessages.sendChatMessageToConferenceUsers(tenantId, interactionId, chatMessage, messageType);

            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            // Only with a stored interaction are the auto-close timer started for the reduced list
            // of added users and the add-participants webhook called. The webhook gets the added
            // Agent objects and the active user ids.
            if (lvInteraction != null) {
                HandleChatMessages.scheduleChatAutoCloseTimer(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), interactionId, chatMessage.getMainUserId(), sccMainUserId, listOfAddedUsers);

                Long[] activeUserIds = JSONUtil.convertToLongsArray(chatMessage.getActiveUsersList());
                WebhookInvokerFactory.create(lvInteraction).invokeAddParticipants(interactionId, mapListOfUsersToAdd.values().toArray(EMPTY_AGENTS_ARRAY), activeUserIds);
                if (lvAgent != null) {
                    // Conference info records the current worker, the sender's name and email, and
                    // the author's full name and email.
                    lvInteraction.setConferenceInfo(lvInteraction.getWorkedById(), lvAgent.getName(), lvAgent.getEmail(), lvInteraction.getmAuthor().getFname() + " " + lvInteraction.getmAuthor().getLname(), lvInteraction.getmAuthor().getEmail());
                }
            }
            // The chat client is notified after the agents, with the sender as the acting user.
            HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, messageType, userId);

            JSONObject customerMessage;
            ClientMessage customerPayload;
            customerMessage = new JSONObject();
            // Builds the new-conference notice for each added agent. The interaction may be null
            // here when it was not found above; excludedUsersId is included.
            customerPayload = ToClientConverter.addAgentToChat(MessageType.MSG_CHAT_NEW_CONFERENCE_INTERACTION.getMsgId(), interactionId, lvInteraction, chatMessage, excludedUsersId);
            customerMessage.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_CHAT_NEW_CONFERENCE_INTERACTION.getMsgId(), userId, "", false, 1, interactionId));
            customerMessage.put("payLoad", customerPayload.toJSON());
            // The map keys are VCC ids. They are converted to SCC ids when the tenant is VCC and
            // used unchanged otherwise, because sendMessageToAgent routes by the id it receives.
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                for (Long lvCurrentUsertoAdd : mapListOfUsersToAdd.keySet()) {
                    sendMessageToAgent(tenantId, Tenants.getSCCUserId(tenantId, lvCurrentUsertoAdd), customerMessage.toString());
                }
            } else {
                for (Long lvCurrentUsertoAdd : mapListOfUsersToAdd.keySet()) {
                    sendMessageToAgent(tenantId, lvCurrentUsertoAdd, customerMessage.toString());
                }
            }
            // Stores the active users with state 0, then the chat data. Both writes happen only
            // after all notices were sent.
            HandleChatMessages.updateChatSpecificData(Long.valueOf(chatMessage.getTenantId()), chatMessage.getId(), 0, chatMessage.getActiveUsersList());

            HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);
        } catch (Exception e) {
            // Any failure sends both error replies without the arrays. The chat error carries the
            // parsed message if parsing had succeeded.
            LOGGER.error("Error while handling message", e);
            sendChatMessageErrorToAgent(tenantId, userId, interactionId, chatMessage, messageType, null, null, null);
            sendConferenceMessageErrorToAgent(tenantId, userId, interactionId, null, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT.getMsgId(), null, null, null);
        }
    }

    /**
     * Shared path for agent chat messages, read receipts, typing notices and removals. The message
     * is parsed, forwarded to the client, the owning agent and the conference, and then handled by
     * the branch matching messageType.
     */
    public static void handleGenericChatMessage(Long tenantId, String fromEmail, Long userId, JSONObject header, JSONObject body, int messageType, String messageDisplay) {
        String lvInteractionId = null;
        ChatMessage chatMessage = null;
        try {
            // getString throws when "interactionId" is missing. lvInteractionId then stays null,
            // and sendChatMessageErrorToAgent returns without replying.
            lvInteractionId = body.getString("interactionId");
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail, messageType, EventType.INTERACTION_EVENTS);
            if (lvAgent != null) {
                body.put("displayName", lvAgent.getChatName());
            }

            chatMessage = ChatMessage.parseChatMessage(tenantId, lvInteractionId, body, ChatMessage.FROM_AGENT);
            if (chatMessage == null) {
                LOGGER.error("Invalid Message: {}", messageDisplay);
                sendChatMessageErrorToAgent(tenantId, userId, lvInteractionId, null, messageType, null, null, null);
                return;
            }

            // Termination is not forwarded to the client here. The terminate branch below sends
            // its own notice through sendChatTerminateToChatClient.
            if (messageType != MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId()) {
                HandleChatMessages.sendChatMessageToClient(tenantId, lvInteractionId, chatMessage, messageType, userId);
            }
            Long sccMainUserId = chatMessage.getMainUserId();
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            }
            // The owner receives the message using both the original owner id and the SCC id
            // mapped for VCC tenants, then all conference users receive it.
            HandleChatMessages.sendChatMessageToAgent(tenantId, chatMessage.getMainUserId(), lvInteractionId, chatMessage, messageType, sccMainUserId);
            HandleChatMessages.sendChatMessageToConferenceUsers(tenantId, lvInteractionId, chatMessage, messageType);

            // Only real agent messages are stored in the chat data, restart the comfort-message
            // timer and may record a first response.
            if (messageType == MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId()) {
                HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);
                if (lvAgent != null) {
                    Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
                    if (lvInteraction != null) {
                        // Each agent message schedules the comfort-message timer anew for the SCC
                        // profile and the current active users. Long.parseLong throws on a
                        // non-numeric profile id, and the catch then replies with an error.
                        scheduleChatComfortMessageTimer(tenantId, Long.parseLong(lvInteraction.getSCCProfileId()), lvInteractionId, chatMessage.getMainUserId(), sccMainUserId, chatMessage.getActiveUsersList());
                        FirstResponseService firstResponseService = SccAppContextUtil.getService(FirstResponseService.class);
                        // Three of the returned states produce first-response events: first
                        // interaction response, first agent response, and first agent response
                        // after transfer. The last argument is true only for
                        // FIRST_INTERACTION_RESPONSE.
                        FirstResponseState firstResponseState = firstResponseService.checkAndInsertFirstResponse(lvInteractionId, tenantId, lvAgent.getId());
                        if (firstResponseState == FirstResponseState.FIRST_INTERACTION_RESPONSE || firstResponseState == FirstResponseState.FIRST_AGENT_RESPONSE || firstResponseState == FirstResponseState.FIRST_AGENT_RESPONSE_AFTER_TRANSFER) {
                            KafkaEventGenerator.getInstance().sendInteractionFirstResponseEvents(tenantId, lvInteraction, IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId()), firstResponseState == FirstResponseState.FIRST_INTERACTION_RESPONSE);
                        }
                    }
                }
            }

            if (messageType == MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT.getMsgId()) {
                // A removal without a remove list returns here, so neither the active users nor
                // the chat data are updated.
                JSONArray listOfRemovedUsers = chatMessage.getRemoveUsers();
                if (listOfRemovedUsers == null) {
                    return;
                }

                LOGGER.debug("Removing [{}] users", listOfRemovedUsers.length());
                List<Agent> listOfUsersToRemove = new ArrayList<>();
                for (int i = 0; i < listOfRemovedUsers.length(); i++) {
                    // Ids are VCC ids, -1 when missing, mapped to SCC ids. The session is removed
                    // even when no Agent object exists; only existing agents go to the webhook
                    // list.
                    Long lvUserIdToRemove = JSONUtil.getLongByIndex(listOfRemovedUsers, i, -1L);
                    Long lvSCCUserIdToRemove = Tenants.getSCCUserId(tenantId, lvUserIdToRemove);
                    LOGGER.debug("Removing userId: {}", lvSCCUserIdToRemove);
                    Agent agent = Agents.getInstance().getAgent(tenantId, lvSCCUserIdToRemove);
                    if (agent != null) {
                        listOfUsersToRemove.add(agent);
                    }

                    ChatSessionsManager.getInstance().removeSessionFromAgent(tenantId, Tenants.getSCCUserId(tenantId, lvUserIdToRemove), chatMessage.getId());
                }

                if (!listOfUsersToRemove.isEmpty()) {
                    Long[] activeUserIds = JSONUtil.convertToLongsArray(chatMessage.getActiveUsersList());
                    WebhookInvokerFactory.create(tenantId, lvInteractionId).invokeRemoveParticipants(lvInteractionId, listOfUsersToRemove.toArray(EMPTY_AGENTS_ARRAY), activeUserIds);

                    // ownerId is read as a string and parsed with NumberUtils.toLong. A value that
                    // is not a number becomes -1, which is not found among the active ids, so the
                    // comfort timer is cancelled.
                    Long ownerId = NumberUtils.toLong(body.getString("ownerId"), NumberUtils.LONG_MINUS_ONE);
                    if (ArrayUtils.indexOf(activeUserIds, ownerId) < 0) {
                        // the owner is no longer among the active participants: stop the comfort message timer
                        Five9TimerInteractionHelper.cancelTimer(lvInteractionId, "Five9InteractionDeferredComfortMessageTask");
                    }
                }
                // The new active user list and the chat data are stored after the removal notices,
                // with no state value passed.
                HandleChatMessages.updateChatSpecificData(tenantId, chatMessage.getId(), chatMessage.getActiveUsersList());
                HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);

            }

            if (messageType == MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId()) {
                // The comfort timer is cancelled for every termination, before the agent check, so
                // it stops even when the sender is unknown.
                Five9TimerInteractionHelper.cancelTimer(lvInteractionId, "Five9InteractionDeferredComfortMessageTask");
                if (lvAgent == null) {
                    return;
                }
                // The profile id starts at -1 and is mapped for VCC tenants. When the lookup
                // throws, the value read from the body is kept and only the error is logged.
                Long lvProfileId = -1L;
                try {
                    lvProfileId = JSONUtil.getLong(body, "profileId", -1L);
                    if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                        lvProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);
                    }
                } catch (Exception ex) {
                    LOGGER.error("Could not retrieve profileId", ex);
                }
                // Sessions are removed before the already-terminated check, so they are cleared
                // even when another path ended the chat first.
                ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, lvInteractionId);
                if (!HandleChatMessages.isChatAlreadyTerminated(tenantId, lvInteractionId)) {
                    Interaction lvInteraction = InteractionSearch.getItem(tenantId, lvInteractionId, false);
                    if (lvInteraction != null) {
                        // 1: terminated by the agent
                        sendChatTerminateToChatClient(tenantId, lvProfileId, lvInteraction, lvAgent, 1);
                        ConnectorProcessor.processConnectors4TerminatedChat(tenantId, lvAgent, lvInteractionId, lvInteraction);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            sendChatMessageErrorToAgent(tenantId, userId, lvInteractionId, chatMessage, messageType, null, null, null);
        }
    }

    /**
     * Parses the terminate message and hands it to agentTerminatedChat. A parse failure gives a
     * null chat message, which agentTerminatedChat answers with an error reply. A missing
     * interaction id is caught here instead.
     */
    public static void handleAgentChatTerminateMessage(Long tenantId, String fromEmail, Long userId, JSONObject header, JSONObject body, int messageType, String messageDisplay) {
        String interactionId = null;
        ChatMessage chatMessage = null;
        try {
            interactionId = body.getString("interactionId");
            chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_AGENT);
            Long profileId = JSONUtil.getLong(body, "profileId", -1L);
            agentTerminatedChat(tenantId, profileId, userId, interactionId, chatMessage,fromEmail);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
            sendChatMessageErrorToAgent(tenantId, userId, interactionId, chatMessage, messageType, null, null, null);

        }
    }

  /**
   * Ends a chat on the agent's side. The owner and the conference are notified first; then, if the
   * sender is a known agent, sessions are cleared and, unless the chat already ended, the social
   * items are updated, the client is notified and the connectors run.
   */
  public static void agentTerminatedChat(
      Long lvTenantId,
      Long lvProfileId,
      Long lvSccUserId,
      String lvInteractionId,
      ChatMessage chatMessage,
      String fromEmail
  ) {

    // The terminate type is fixed here, so errors and notices always use MSG_CHAT_AGENT_TERMINATE
    // whatever message led to this call.
    int messageType = MSG_CHAT_AGENT_TERMINATE.getMsgId();

    // if chat message parsing was unsuccessful
    if (chatMessage == null) {

      LOGGER.error("Failed to parse chat message");
      // send error message to agent
      sendChatMessageErrorToAgent(lvTenantId, lvSccUserId, lvInteractionId, null, messageType,
          null, null, null);
      return;
    }

    // map the main user id to the SCC user id for VCC tenants
    Long sccMainUserId = chatMessage.getMainUserId();
    if (SccAppContextUtil.getService(TenantsService.class)
        .tenantIsVCC(lvTenantId)) {
      sccMainUserId = Tenants.getSCCUserId(lvTenantId, chatMessage.getMainUserId());
    }

    // The owner and conference are notified even when the agent lookup below fails, so a terminate
    // from an unknown user still reaches the other participants.
    HandleChatMessages.sendChatMessageToAgent(lvTenantId, chatMessage.getMainUserId(), lvInteractionId,
        chatMessage, messageType, sccMainUserId);
    HandleChatMessages.sendChatMessageToConferenceUsers(lvTenantId, lvInteractionId, chatMessage,
        messageType);

    Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
        messageType, EventType.INTERACTION_EVENTS);
    if (lvAgent == null) {
      return;
    }

    // For VCC tenants the profile id is mapped to the SCC profile. If that throws, the original id
    // is used for the terminate message lookup.
    try {
      if (SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(lvTenantId)) {
        lvProfileId = Tenants.getSCCProfileId(lvTenantId, lvProfileId);
      }

    } catch (Exception e) {
      LOGGER.error("Could not retrieve profileId", e);
    }

    /*
     * - update ChatSessionsManager to remove all sessions for this interactionId
     * - if chat is not already terminated
     * - update chat social items
     * - send terminated chat to the chat client
     * - Connectors: process connectors 4 terminated chat
     */

    ChatSessionsManager.getInstance().removeAllAgentSessions(lvTenantId, lvInteractionId);

    // Sessions are already gone at this point; an already-terminated chat stops here so the client
    // and the connectors are not told twice.
    if (HandleChatMessages.isChatAlreadyTerminated(lvTenantId, lvInteractionId)) {
      return;
    }

    // Only this terminate path updates the chat's social items before notifying the client; the
    // terminate branch of handleGenericChatMessage does not.
    HandleChatMessages.updateChatSocialItems(lvTenantId, lvInteractionId);

    Interaction lvInteraction = InteractionSearch.getItem(lvTenantId, lvInteractionId, false);
    if (lvInteraction != null) {
      sendChatTerminateToChatClient(lvTenantId, lvProfileId, lvInteraction, lvAgent, 1);

      ConnectorProcessor.processConnectors4TerminatedChat(lvTenantId, lvAgent, lvInteractionId,
          lvInteraction);
    }
  }

  /**
   * Sends a chat error to one agent with an AGENT_EVENTS header and event reason 0. Without an
   * interaction id nothing is sent, so callers may pass null safely. The three arrays are copied
   * into the error payload.
   */
  private static void sendChatMessageErrorToAgent(
      Long lvTenantId,
      Long lvSccUserId,
      String lvInteractionId,
      ChatMessage chatMessage,
      int msgType,
      JSONArray excludedUsersId,
      JSONArray includedUsersId,
      JSONArray excludedReasons
  ) {
    try {
      if (lvInteractionId == null) {
        return;
      }

      ClientMessage customerPayload = ToClientConverter.chatError(msgType, lvInteractionId, chatMessage,
          excludedUsersId, includedUsersId, excludedReasons);

      JSONObject customerMessage = new JSONObject();
      customerMessage.put("context",
          getHeader(lvTenantId, EventType.AGENT_EVENTS, msgType, lvSccUserId, "", false, 0,
              lvInteractionId));
      customerMessage.put("payLoad", customerPayload.toJSON());

      sendMessageToAgent(lvTenantId, lvSccUserId, customerMessage.toString());
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
    }
  }

  /**
   * Same as the chat error, but the header uses INTERACTION_EVENTS, so the console receives it on
   * the interaction channel under the conference message id.
   */
  private static void sendConferenceMessageErrorToAgent(
      Long lvTenantId,
      Long lvSccUserId,
      String lvInteractionId,
      ChatMessage chatMessage,
      int msgType,
      JSONArray excludedUsersId,
      JSONArray includedUsersId,
      JSONArray excludedReasons
  ) {
    try {
      if (lvInteractionId == null) {
        return;
      }

      ClientMessage customerPayload = ToClientConverter.chatError(msgType, lvInteractionId, chatMessage, excludedUsersId,
          includedUsersId,
          excludedReasons);

      JSONObject customerMessage = new JSONObject();
      customerMessage.put("context",
          getHeader(lvTenantId, EventType.INTERACTION_EVENTS, msgType, lvSccUserId, "", false, 0,
              lvInteractionId));
      customerMessage.put("payLoad", customerPayload.toJSON());

      sendMessageToAgent(lvTenantId, lvSccUserId, customerMessage.toString());
    } catch (Exception e) {
      LOGGER.error("Error while handling message", e);
    }
  }

  /**
   * Stores an agent's reply text in the interaction history. A result of 1 counts as success and
   * gets a reply notice; any other result, or an exception, gets an error carrying the interaction
   * id.
   */
  public static void handleSaveReplyToHistory(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body
  ) {
    String lvInteractionId = null;
    try {
      lvInteractionId = body.getString("interactionId");
      String lvReplyMsg = body.getString("replyMsg");
      // profileId defaults to -1 and is mapped to the SCC profile for VCC tenants before it is
      // stored.
      Long lvSccVccProfileId = JSONUtil.getLong(body, "profileId", -1L);

      Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
          MSG_AGENT_SAVE_REPLY_TO_HISTORY.getMsgId(), EventType.INTERACTION_EVENTS);
      if (lvAgent == null) {
        return;
      }

      Long sccProfileId = lvSccVccProfileId;
      if (SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(lvTenantId)) {
        sccProfileId = Tenants.getSCCProfileId(lvTenantId, lvSccVccProfileId);
      }
      // The history title is derived from the reply content by Utilities.getTitleFromcontent.
      String lvTitle = Utilities.getTitleFromcontent(lvReplyMsg);

      // A new id from IdGenerator identifies the history entry. The three empty strings and the
      // trailing null fill the remaining parameters of saveReplyToHistory.
      int lvResult = lvAgent.saveReplyToHistory(IdGenerator.generate(),
          lvInteractionId,
          lvReplyMsg,
          sccProfileId,
          lvTitle,
          "",
          "",
          "",
          null);

      if (lvResult == 1) {
        LOGGER.debug("Save reply to history was SUCCESSFUL");
        JSONObject replyMessage = new JSONObject();
        ClientMessage replyMessageBody = ToClientConverter.
            reply(MSG_AGENT_SAVE_REPLY_TO_HISTORY.getMsgId(), lvInteractionId);

        replyMessage.put("context",
            getHeader(lvTenantId, EventType.INTERACTION_EVENTS,
                MSG_AGENT_SAVE_REPLY_TO_HISTORY.getMsgId(), lvSccUserId, fromEmail, false, 1,
                lvInteractionId));
        replyMessage.put("payLoad", replyMessageBody.toJSON());
        sendMessageToAgent(lvTenantId, lvSccUserId, replyMessage.toString());
      } else {
        sendMsgError(lvTenantId, EventType.INTERACTION_EVENTS,
            MSG_AGENT_SAVE_REPLY_TO_HISTORY.getMsgId(), lvSccUserId, fromEmail, false, 0,
            lvInteractionId);
      }
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.INTERACTION_EVENTS,
          MSG_AGENT_SAVE_REPLY_TO_HISTORY.getMsgId(), lvSccUserId, fromEmail, false, 0,
          lvInteractionId);
    }
  }

  /**
   * Posts an agent's reply to a social item. All fields except "parentId" are required: getString
   * or getInt throws when one is missing, and the outer catch sends an error.
   */
  public static void handleAgentReplyToSocial(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body
  ) {
    String lvInteractionId = null;
    try {
      // extract client side parameter values
      lvInteractionId = body.getString("interactionId");
      String lvReplyMsg = body.getString("replyMsg");
      Long lvSccVccProfileId = JSONUtil.getLong(body, "profileId", -1L);
      String lvAuthorName = body.getString("authorName");
      int lvMediaType = body.getInt("mediaType");
      String lvSocialItemId = body.getString("socialItemId");
      String lvParentId;
      try {
        // parentId is optional; a missing value becomes null and only an error line is logged, so
        // replies without a parent still go out.
        lvParentId = body.getString("parentId");
      } catch (Exception e) {
        lvParentId = null;
        LOGGER.error("Could not get parentId", e);
      }

      String lvAuthorId = body.getString("authorId");
      String lvURL = body.getString("url");

      // obtain agent object, if null, return
      Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
          MSG_AGENT_ITEM_REPLY_TO_SOCIAL.getMsgId(), EventType.INTERACTION_EVENTS);
      if (lvAgent == null) {
        return;
      }

      Long sccProfileId = lvSccVccProfileId;
      if (SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(lvTenantId)) {
        sccProfileId = Tenants.getSCCProfileId(lvTenantId, lvSccVccProfileId);
      }

      // replyToSocial returns 1 on success. Any other value sends an INTERACTION_EVENTS error for
      // the interaction instead of the reply notice.
      int lvResult = lvAgent.replyToSocial(lvInteractionId, lvReplyMsg, lvMediaType, sccProfileId,
          lvSocialItemId, lvURL, lvAuthorName, lvParentId, lvAuthorId);
      if (lvResult == 1) {
        LOGGER.debug("reply SUCCESS for interactionId[{}] ", lvInteractionId);
        JSONObject replyMessage = new JSONObject();
        ClientMessage replyMessageBody = ToClientConverter.
            reply(MSG_AGENT_ITEM_REPLY_TO_SOCIAL.getMsgId(), lvInteractionId);

        replyMessage.put("context",
            getHeader(lvTenantId, EventType.INTERACTION_EVENTS,
                MSG_AGENT_ITEM_REPLY_TO_SOCIAL.getMsgId(), lvSccUserId, fromEmail, false, 1,
                lvInteractionId));
        replyMessage.put("payLoad", replyMessageBody.toJSON());
        sendMessageToAgent(lvTenantId, lvSccUserId, replyMessage.toString());
      } else {
        sendMsgError(lvTenantId, EventType.INTERACTION_EVENTS,
            MSG_AGENT_ITEM_REPLY_TO_SOCIAL.getMsgId(), lvSccUserId, fromEmail, false, 0,
            lvInteractionId);

      }
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.INTERACTION_EVENTS,
          MSG_AGENT_ITEM_REPLY_TO_SOCIAL.getMsgId(), lvSccUserId, fromEmail, false, 0,
          lvInteractionId);
    }
  }

  /**
   * Broadcasts an interaction's termination to the whole tenant. The header carries the sender's
   * VCC user id and is marked as a broadcast.
   */
  public static void sendTerminateInteractionToAll(
      Long lvTenantId,
      Long lvSccUserId,
      String userEmail,
      String interactionId,
      Long id
  ) {
    try {
      String sDispositionId;
      // Ids at or above DISPOSITION_NO_DISPOSITION's id are sent as given; any lower id, for
      // example -1, is replaced by DISPOSITION_NOT_DEFINED's id.
      if (id >= DISPOSITION_NO_DISPOSITION.getId()) {
        sDispositionId = convertToJSONString(id);
      } else {
        sDispositionId = String.valueOf(DISPOSITION_NOT_DEFINED.getId());
      }

      JSONObject message = new JSONObject();
      ClientMessage payLoad = ToClientConverter.interactionTerminate(interactionId, sDispositionId);

      message.put("context",
          getHeader(lvTenantId, EventType.INTERACTION_EVENTS,
              MSG_INTERACTION_TERMINATE.getMsgId(), IDConvertor.getInstance().getVCCUserId(lvTenantId, lvSccUserId), userEmail, true, 1,
              interactionId));
      message.put("payLoad", payLoad.toJSON());

      sendMessageToAll(lvTenantId, message.toString());
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
    }
  }

  /**
   * Broadcasts a disposition change with the same id rule as sendTerminateInteractionToAll. Here
   * the header carries the SCC user id as a string, not the VCC id.
   */
  public static void sendDispositionToAll(
      Long lvTenantId,
      Long lvSccUserId,
      String userEmail,
      String lvInteractionId,
      Long dispositionId
  ) {
    try {
      String sDispositionId;
      if (dispositionId >= DISPOSITION_NO_DISPOSITION.getId()) {
        sDispositionId = convertToJSONString(dispositionId);
      } else {
        sDispositionId = String.valueOf(DISPOSITION_NOT_DEFINED.getId());
      }

      JSONObject message = new JSONObject();
      ClientMessage payLoad = ToClientConverter
          .setDisposition(lvInteractionId, sDispositionId);

      message.put("context",
          getHeader(lvTenantId, EventType.INTERACTION_EVENTS, MSG_AGENT_SET_DISPOSITION.getMsgId(), lvSccUserId.toString(),
              userEmail, true, 1, lvInteractionId));
      message.put("payLoad", payLoad.toJSON());

      sendMessageToAll(lvTenantId, message.toString());
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
    }
  }

  /**
   * Logs the agent out, reports an empty list of ready channels for its VCC id, and sends the
   * logout notice. Any exception gives an AGENT_EVENTS logout error instead.
   */
  public static void handleLogout(Long lvTenantId, String fromEmail, Long lvSccUserId) {
    try {
      Agents.getInstance().logoutAgent(lvTenantId, lvSccUserId);

      // send an empty ready channels update event
      KafkaEventGenerator.getInstance()
          .sendAgentReadyChannelsUpdateEvent(lvTenantId, IDConvertor.getInstance().getVCCUserId(lvTenantId, lvSccUserId),
              Collections.emptyList());

      // The logout notice is sent last and carries an empty message.
      sendLogoutMessageToAgent(lvTenantId, lvSccUserId, fromEmail, "");
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_LOGOUT.getMsgId(), lvSccUserId,
          fromEmail, false, 0, null);
    }
  }

  /**
   * Builds the logout notice with ToClientConverter.logout and an empty correlation id, and sends
   * it only to this user.
   */
  private static void sendLogoutMessageToAgent(
      Long lvTenantId,
      Long userId,
      String userEmail,
      String logoutMessage
  ) {
    try {
      JSONObject message = new JSONObject();
      ClientMessage messageBody = ToClientConverter.logout(logoutMessage);

      message
          .put("context", getHeader(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_LOGOUT.getMsgId(),
              userId, userEmail, false, 1, ""));
      message.put("payLoad", messageBody.toJSON());

      sendMessageToAgent(lvTenantId, userId, message.toString());

    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
    }
  }

  /**
   * Applies one agent's entry from a full state reply. Only the parts still registered as pending
   * are applied. Unknown agents are logged and skipped.
   */
  private static void doUpdateAgentState(Long lvTenantId, String fromEmail, Long lvSccUserId,
      boolean isOnCall,
      Long statusId) {
    try {

      Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId);
      if (lvAgent == null) {
        LOGGER.error("Agent Not Found: {}", lvSccUserId);
        return;
      }

      // doHandleVCCChangeStatus and doHandleChangeStatus lock the same Agent object again. Java
      // monitors are re-entrant, so the nested synchronized blocks do not block this thread.
      synchronized (lvAgent) {

        // Each part applies only while its pending entry exists, and the called method removes it.
        // Example: a reply 10 seconds after the request applies both parts, and a second reply
        // then changes nothing. A reply after 30 seconds finds both entries expired and changes
        // nothing.
        if (pendingVccStateRequestStorage.isValid(lvTenantId, lvSccUserId)) {
          doHandleVCCChangeStatus(lvTenantId, fromEmail, lvSccUserId, isOnCall);
        }

        if (pendingReadyStateRequestStorage.isValid(lvTenantId, lvSccUserId)) {
          doHandleChangeStatus(lvTenantId, fromEmail, lvSccUserId, statusId);
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
    }
  }

  /**
   * Walks the "states" array of a full state reply. Each entry has sccUserId, onVoice and
   * statusId, and is passed to doUpdateAgentState.
   */
  public static void handleVCCFullState(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body
  ) {
    Long sccUserId = -1L;
    try {
      JSONArray states = body.getJSONArray("states");
      for (int i = 0; i < states.length(); i++) {
        JSONObject agentState = states.getJSONObject(i);

        // sccUserId is kept outside the loop, so an error reply goes to the last user parsed: -1
        // if "states" itself was missing, otherwise the entry being read when the exception
        // occurred.
        sccUserId = agentState.getLong("sccUserId");
        boolean isOnCall = agentState.getBoolean("onVoice");
        Long statusId = agentState.getLong("statusId");

        doUpdateAgentState(lvTenantId, fromEmail, sccUserId, isOnCall, statusId);
      }
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_FULL_VCC_STATE.getMsgId(),
          sccUserId, fromEmail, false, 0, null);
    }
  }

  public static void handleChangeStatus(
      Long lvTenantId,
      String fromEmail,
      Long userId,
      JSONObject header,
      JSONObject body
  ) {
    try {
      // getLong throws when "statusId" is missing, and an AGENT_EVENTS change-status error is sent
      // instead.
      Long lvStatusId = body.getLong("statusId");
      doHandleChangeStatus(lvTenantId, fromEmail, userId, lvStatusId);
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_CHANGE_STATUS.getMsgId(), userId,
          fromEmail, false, 0, null);
    }
  }

  public static void handleVCCRefuseInteraction(
      Long lvTenantId,
      String fromEmail,
      Long userId,
      JSONObject header,
      JSONObject body
  ) {
    try {
      // A refused interaction sets status 1, with the same handling as any explicit status change.
      doHandleChangeStatus(lvTenantId, fromEmail, userId, 1L);
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_VCC_REFUSE_INTERACTION.getMsgId(),
          userId, fromEmail, false, 0, null);
    }
  }

  /**
   * Sets an agent's status explicitly. Under the agent lock it cancels a pending full-state status
   * update, stores the manual status and changes the status. For external routing it then asks the
   * ACD for offered items, outside the lock.
   */
  private static void doHandleChangeStatus(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      final Long lvStatusId
  ) {
    Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
        MSG_AGENT_CHANGE_STATUS.getMsgId(), EventType.AGENT_EVENTS);
    if (lvAgent == null) {
      return;
    }

    synchronized (lvAgent) {

      // Removing the pending entry first keeps a later full state reply from overwriting a status
      // the agent has just chosen.
      pendingReadyStateRequestStorage.invalidate(lvTenantId, lvSccUserId);

      lvAgent.setManualStatus(lvStatusId);
      // acdLogin is true only for status 0. Example: status 0 sets acdLogin true and status 5 sets
      // it false.
      lvAgent.setAcdLogin(lvStatusId == 0);
      lvAgent.changeStatus(lvStatusId, true);
    }

    if (Tenants.isExternalRoutingEnabled(lvTenantId)) {
      requestOfferedItemsFromACD(lvTenantId, fromEmail, lvSccUserId);
    }
  }

  public static void handleVCCChangeStatus(Long lvTenantId, String fromEmail, Long lvSccUserId,
      JSONObject header,
      JSONObject body) {
    Long lvStatusId = 1L;
    try {
      lvStatusId = body.getLong("statusId");

      // Any nonzero status counts as on a call. Example: statusId 0 makes the agent available on
      // voice, while 3 marks it busy.
      doHandleVCCChangeStatus(lvTenantId, fromEmail, lvSccUserId, lvStatusId != 0);

    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_CHANGE_STATUS.getMsgId(),
          lvSccUserId, fromEmail, false, 0, null);
    }
  }

  /**
   * Sets the agent's voice state under the agent lock. The pending VCC state entry is removed
   * first, so a later full state reply does not reapply the voice state.
   */
  private static void doHandleVCCChangeStatus(Long lvTenantId, String fromEmail, Long lvSccUserId,
      boolean isOnCall) {
    Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
        MSG_AGENT_CHANGE_STATUS.getMsgId(), EventType.AGENT_EVENTS);
    if (lvAgent == null) {
      return;
    }

    synchronized (lvAgent) {
      pendingVccStateRequestStorage.invalidate(lvTenantId, lvSccUserId);

      if (isOnCall) {
        lvAgent.vccBusyOnCallStatus();
      } else {
        lvAgent.vccAvailableOnCallStatus();
      }
    }
  }

  /**
   * Handles an agent or system rejection of an offered item. The agent's status may change, the
   * ACD receives the rejection with its reason, and the rejection is submitted to analytics.
   */
  public static void handleRejectAIDInteraction(
      Long lvTenantId,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body,
      int msgType
  ) {
    String lvInteractionId = null;
    // The reason defaults to RejectReason.AGENT, so a body without "reason" counts as an agent
    // rejection. A parse failure is only logged, and processing continues.
    int reason = RejectReason.AGENT.getValue();

    try {
      lvInteractionId = body.getString("interactionId");
      reason = body.getInt("reason");
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
    }

    try {
      Interaction lvInteraction = InteractionSearch.getItem(lvTenantId, lvInteractionId, false);
      if (lvInteraction == null) {
        LOGGER.error("Interaction Not Found");
        return;
      }

      Long sccUserId = lvSccUserId;
      // For interactions that are not legacy, the incoming id is mapped to the SCC user id before
      // the agent is looked up.
      if (!lvInteraction.isLegacy()) {
        sccUserId = Tenants.getSCCUserId(lvTenantId, lvSccUserId);
      }

      Agent lvAgent = Agents.getInstance()
          .getAgent(lvTenantId, sccUserId, "", msgType, EventType.INTERACTION_EVENTS);

      if (lvAgent == null) {
        LOGGER.error("Agent Not Found: {}", sccUserId);
        return;
      }

      boolean isOnCall = lvAgent.isBusyOnCall();
      LOGGER.debug("isOnCall[{}], reason[{}]", isOnCall, reason);

      Long previousStatusId = lvAgent.getCurrentStatus();
      // System rejections leave the agent's status unchanged but still notify the ACD and
      // analytics below.
      if (reason != RejectReason.SYSTEM.getValue()) {
        // set the manual status to 1 if on call
        if (isOnCall) {
          // An agent on a call gets manual status 1 before the refused handling below.
          lvAgent.setManualStatus(1L);
        }

        // send to refused if not on call or not Oracle
        if (isOnCall && !StringUtils.isNullOrEmpty(lvAgent.getExternalUserId()) && Utilities.isRNChat(lvInteraction.getId())) {
          LOGGER.debug("Do not send Refused status for Oracle agent:[{}] and Oracle interaction:[{}] when on a call", lvAgent.getExternalUserId(), lvInteraction.getId());
        } else {
          // The agent moves to status -5000. previousStatusId was read before this call, so the
          // refuse notice goes out only when the agent enters -5000, not when it was already
          // there.
          lvAgent.changeStatus(-5000L, true);

          //notify user of status change, send VCCrefuseInteractionMessage only if status was not refused before
          if (previousStatusId != -5000L) {
            HandleChatMessages.sendVCCrefuseInteractionMessage(lvTenantId, lvAgent.getId());
          }
        }
      }

      // The ACD receives the rejection with the agent's SCC id, email and reason, whichever branch
      // ran above.
      Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), ACDEventsHandler
          .toJSONAgentOfferReject(lvAgent.getTenantId(), lvInteractionId, lvAgent.getId(),
              lvAgent.getEmail(), reason)
          .toString());

      // submit agent rejected event
      VCCAnalyticsEventGenerator
          .getInstance()
          .submitAgentRejected(lvTenantId, lvInteractionId,
              IDConvertor.getInstance().getVCCUserId(lvTenantId, sccUserId),
              lvInteraction.getVccGroupId());
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.INTERACTION_EVENTS, msgType, lvSccUserId, "", false, 0,
          lvInteractionId);
    }
  }

	/**
	 * Sends the lock error for a failed cherry pick. Unless the failure was internal, the error
	 * reason depends on the interaction's worked-by id.
	 */
	public static void handleCherryPickItemFailed(Long p_TenantId,String p_InteractionId,Long p_UserId,String p_Email,boolean p_InternalError,Long p_SCCUserID) {
		// Reason 0 is the default; it is sent for internal errors, for a missing interaction, and
		// for worked-by ids of 0 or below.
		ClientMessage body = ToClientConverter.error(MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_InteractionId, 0L);
		try {
			if (!p_InternalError) {
				Interaction lvInteraction = InteractionSearch.getItemAlone(p_TenantId,p_InteractionId,true);
				if (lvInteraction != null) {
					long lvWorkedById = lvInteraction.getWorkedById().longValue();

					// A worked-by id of exactly 1 yields reason -8 and any larger id yields -9.
					// Both replies also carry p_SCCUserID.
					if (lvWorkedById == 1L) { 
						body = ToClientConverter.error(MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_InteractionId, -8L,p_SCCUserID);
					} else 	if (lvWorkedById > 1L) { 
						body = ToClientConverter.error(MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_InteractionId, -9L,p_SCCUserID);
					}  
				}
			}
			// The error carries the prepared body in place of the generic error payload built by
			// the eight-argument sendMsgError.
			sendMsgError(p_TenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_UserId, p_Email, false , 0, p_InteractionId,body.toJSON());    
		} catch (Exception ex) {
			LOGGER.error("Error while handling message", ex);
			sendMsgError(p_TenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_UserId, p_Email, false , 0, p_InteractionId,body.toJSON());    
		}
	}

	/**
	 * Completes a successful cherry pick. The interaction is locked to the agent, counts and ready
	 * channels are updated, the assignment events are sent, and media-specific follow-ups run
	 * before the agent's current status is refreshed.
	 */
	public static void handleCherryPickItemSuccess(Long p_TenantId,String p_InteractionId, Long p_UserId, int p_MediaType, String p_Email, Long p_SCCProfileId) {

		try {
			Agent lvAgent = Agents.getInstance().getAgent(p_TenantId,p_UserId, p_Email,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(),EventType.INTERACTION_EVENTS);
			if (lvAgent == null) {
				LOGGER.error("Agent not found");
				return;
			}
			Interaction lvInteraction = InteractionSearch.getItem(p_TenantId,p_InteractionId,false);
			if (lvInteraction == null) {
				LOGGER.error("Interaction not found");
				return;
			}
			// Chatbot transfer info is set on the interaction before lockInteractionSuccess builds
			// its payload from it.
			ChatbotUtils.setChatbotTransferInfo(p_TenantId, lvInteraction);
			lockInteractionSuccess(p_TenantId,p_InteractionId,lvAgent.getId(),lvAgent.getName(),p_Email,lvInteraction);
			// The agent's assigned count for this media grows, and the interaction's initial-video
			// flag is passed in; the ready-channel event after it reflects the new load.
			lvAgent.increaseAssignedByMediatype(p_MediaType,lvInteraction.getInitialVideo());
			Long agentVccId = IDConvertor.getInstance().getVCCUserId(lvAgent.getTenantId(), lvAgent.getId());
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(lvAgent.getTenantId(),agentVccId,lvAgent.getReadyChannel(null));	
			KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(p_TenantId,lvInteraction,agentVccId,true);
			// One Instant is shared by the accepted, exit-queue and assigned events so downstream
			// consumers see them at the same moment.
			Instant sharedTimestamp = Instant.now();
			KafkaEventGenerator.getInstance().sendInteractionAgentAcceptedEvent(p_TenantId,lvInteraction,agentVccId,true,sharedTimestamp);
			KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(p_TenantId,lvInteraction,sharedTimestamp);
			KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(p_TenantId,lvInteraction,agentVccId,false,true,sharedTimestamp);
			Events.send(new InteractionAssignedToAgentEvent(lvInteraction,p_TenantId,agentVccId,AssignedToAgentMode.CHERRY_PICK));
			VCCAnalyticsEventGenerator.getInstance().submitAssignedToAgent(p_TenantId,p_InteractionId,agentVccId,System.currentTimeMillis());
			SearchKafkaProducer.getInstance().sendInteractionAssignedEvent(p_TenantId,lvInteraction,agentVccId);
			if(p_MediaType==MediaType.CHAT.getId())
			{
				// The video count is the agent's initial-video count plus 1 when the interaction's
				// flag is 1. Example: an agent with 2 and an interaction with 1 gives 3.
				int videoCount = lvAgent.getInitialVideo()+((lvInteraction.getInitialVideo()==1)?1:0);
				HandleChatMessages.sendVCCStatusMessage(p_TenantId,lvAgent.getId(),1,videoCount);
				TenantsService tenantService = SccAppContextUtil.getService(TenantsService.class);
				if(tenantService.tenantIsVCC(p_TenantId))
				{
					// For VCC tenants the profile is mapped to its SCC id. When the mapping
					// returns null, the id passed in is used as it is.
					Long lvSCCProfileId = Tenants.getSCCProfileId(p_TenantId, p_SCCProfileId);
					if(lvSCCProfileId!=null)
					{
						sendChatAcceptToChatClient(p_TenantId,lvSCCProfileId,p_InteractionId,lvAgent,lvInteraction);
					}
					else
					{
						sendChatAcceptToChatClient(p_TenantId,p_SCCProfileId,p_InteractionId,lvAgent,lvInteraction);
					}
				}
				else
				{
					sendChatAcceptToChatClient(p_TenantId,p_SCCProfileId,p_InteractionId,lvAgent,lvInteraction);
				}
			}
			else if(p_MediaType==MediaType.EMAIL.getId())
			{
				// Accepted emails run the email connectors and start the auto-pushback timer for
				// the interaction.
				ConnectorProcessor.processConnectors4AcceptedEmail(p_TenantId, lvAgent, p_InteractionId, lvInteraction);
				Utilities.startAutoPushbackTimer4EmailInteraction(lvInteraction);
			}
			else{
				// Every media type other than chat and email is handled as social.
				ConnectorProcessor.processConnectors4AcceptedSocial(p_TenantId, lvAgent, p_InteractionId, lvInteraction);
			}
			// The agent's current status is recalculated last, after counts and timers were
			// updated.
			Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
		}
		catch(Exception ex)
		{
			LOGGER.error("Error while handling message", ex);
			sendMsgError(p_TenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_UserId, p_Email, false , 0, p_InteractionId);
		}

	}
	/**
	 * Forwards an agent's accept or lock request to the ACD. The message depends on the
	 * distribution type, taken from the payload or from the agent's settings.
	 */
	public static void handleAcceptInteraction(Long p_TenantId, Long p_AgentId, JSONObject p_JsonHeader, JSONObject p_PayLoad)
	{
		// Defaults used only until the values are read. Failures are only logged, and the agent
		// gets no error reply from this method.
		String lvInteractionId = "";
		String lvAgentEmail = "";
		int lvMediaType = -1;
		int lvType = 1;
		Long lvProfileId =-1L;
		try {
			lvInteractionId = p_PayLoad.getString("interactionId");
			Interaction lvInteraction = InteractionSearch.getItem(p_TenantId,lvInteractionId,false);
			if (lvInteraction == null) {
				LOGGER.error("Interaction Not Found");
				return;
			}
			Long sccUserId = p_AgentId;
			// Interactions that are not legacy receive a VCC id, which is mapped to the SCC user
			// id.
			if(!lvInteraction.isLegacy())
				sccUserId = Tenants.getSCCUserId(p_TenantId,p_AgentId);
			// The email passed to getAgent is always empty here, because the header's email is not
			// forwarded to this method.
			Agent lvAgent = Agents.getInstance().getAgent(p_TenantId, sccUserId, lvAgentEmail,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(),EventType.INTERACTION_EVENTS);
			if (lvAgent == null) {
				LOGGER.error("Agent Not Found [{}]", sccUserId);
				return;
			}
			lvMediaType = lvInteraction.getMediatype();
			// "type" in the payload wins; otherwise the agent's distribution type for the
			// interaction's media is used.
			lvType = JSONUtil.getInt(p_PayLoad,"type", lvAgent.getDistributionType(lvMediaType),true);
			lvProfileId = Long.parseLong(lvInteraction.getSCCProfileId());
			ACDMessage payLoad;
			// ACD queue mode sends an offer-accept. Type 3 and every other value send the same
			// cherry-pick message with media and SCC profile; only the log line differs.
			if (lvType == AgentSettings.ACD_ACD_QUEUE) {
				LOGGER.debug("AID mode user: {}", sccUserId);
				payLoad = ToACDConverter.acdOfferItemAccept(lvAgent.getTenantId(),lvInteractionId, lvAgent.getId(), lvAgent.getEmail());
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), payLoad.toJSON().toString());
			} else if (lvType == 3) {
				LOGGER.debug("ACD Agent Locking Item mode: {}", sccUserId);
				payLoad = ToACDConverter.cherryPickItem(lvAgent.getTenantId(),lvInteractionId, lvAgent.getId(), lvAgent.getEmail(), lvMediaType, lvProfileId);
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), payLoad.toJSON().toString());
			} else {
				LOGGER.debug("Cherry picking mode: {}", sccUserId);
				payLoad = ToACDConverter.cherryPickItem(lvAgent.getTenantId(),lvInteractionId, lvAgent.getId(), lvAgent.getEmail(), lvMediaType, lvProfileId);
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), payLoad.toJSON().toString());
			}

		} catch(Exception ex){
			LOGGER.error("Error while handling message", ex);
		}

	}
	
	/**
	 * Tells the ACD that the interaction ended. The item carries the current time in seconds, the
	 * ACD media type, group -1 and STATUS_TERMINATED; failures are only logged.
	 */
	public static void sendInteractionTerminateToACD(Long p_TenantID, String p_InteractionId, int p_MediaType) {
		try {
			ACDItem lvACDItem = new ACDItem(p_InteractionId, System.currentTimeMillis()/1000L, ACDItem.getACDMediaType(p_MediaType), -1L, ACDItem.STATUS_TERMINATED, "", -1L, 1, 0);
			Messaging.getInstance().sendACDMessage(p_TenantID,lvACDItem.toJSON().toString());
		}catch(Exception ex){
				LOGGER.error("Error while sending intx terminate to ACD", ex);
		}
	
	}

	/**
	 * Requeues an interaction that an agent left idle. All values are read from the top level of
	 * the message, the layout sendChatAcceptToChatClient builds for its requeue timer. Chats and
	 * other media are taken from the agent, the client is told of the transfer and the ACD gets a
	 * new item. Emails that are unanswered go back through a separate branch.
	 */
	public static void systemInteractionReQueue(JSONObject p_Params)
	{
		String lvInteractionId="";
		int lvMediaType = MediaType.CHAT.getId();
		Long lvGroupId =-1L;
		Long lvUserId =-1L;
		Long lvTenantId =-1L;
		Long lvProfileId =-1L;
		Interaction lvInteraction = null;
		try {
			// getString, getInt and getLong throw when a key is missing. org.json getLong also
			// parses the numeric strings that convertToJSONString stored.
			lvInteractionId=p_Params.getString("interactionId");
			lvMediaType=p_Params.getInt("mediaType");
			lvUserId=p_Params.getLong("userId");
			lvTenantId=p_Params.getLong("tenantId");
			lvProfileId = JSONUtil.getLong(p_Params, "profileId", Long.valueOf(-1L));
			lvInteraction = InteractionSearch.getItemAlone(lvTenantId,lvInteractionId,false);
			if(lvInteraction==null)
			{
				LOGGER.error("Interaction not found");
				return;
			}
			lvGroupId = lvInteraction.getGroupId();
			// A chat no longer active with this agent is left alone. Otherwise the comfort and
			// auto-close timers are cancelled before requeueing.
			if(lvMediaType==MediaType.CHAT.getId())
			{
				if(!HandleChatMessages.isChatStillActiveWithAgent(lvTenantId,lvInteractionId, lvUserId))
				{
					LOGGER.info("Chat is not active with agent[{}]",lvUserId);
					return;
				}
				Utilities.cancelComfortMessageTimer4ChatInteraction(lvInteraction);
				Utilities.cancelAutoCloseMessageTimer4ChatInteraction(lvInteraction);
			}
			// An email is requeued only while it is still active with the agent.
			if (lvMediaType==MediaType.EMAIL.getId()) {
				if(!Utilities.isItemActiveWithAgent(lvTenantId, lvInteractionId, lvUserId))
				{
					LOGGER.info("Item is not active with agent[{}]", lvUserId);
					return;
				}
			}
			if (lvMediaType==MediaType.EMAIL.getId()) {
					// An email the agent has replied to since its assigned time is not requeued.
					if (Utilities.isItemRepliedByAgent(lvTenantId,lvInteractionId, lvInteraction.getAssignedTime())) {
						LOGGER.info("Item is replied by agent");
						return;
					}
					Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvUserId);
					// With the Agent object loaded, the item is abandoned through the agent, which
					// then gets a terminate notice and status -5000. Without it, the email is
					// removed from the stored assignments and a count-change event is sent.
					if(lvAgent !=null) {
						lvAgent.setWorkByAbandon(lvInteractionId, lvMediaType, 0L, lvInteraction.getInitialVideo());
						sendWorkByAbandonSuccess(lvTenantId, lvUserId, lvAgent.getEmail(), lvInteractionId, IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvGroupId), lvMediaType);
						JSONObject lvMessage = new JSONObject();
						ClientMessage lvMsgPayLoad = ToClientConverter.interactionTerminate(lvInteractionId,null);
						lvMessage.put("context",getHeader(lvTenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_INTERACTION_TERMINATE.getMsgId(),
								IDConvertor.getInstance().getVCCUserId(lvTenantId, lvUserId),"",false,1,lvInteractionId));
						lvMessage.put("payLoad",lvMsgPayLoad.toJSON());
						sendMessageToAgent(lvTenantId,lvUserId,lvMessage.toString());
						Long lvOldStatusId = lvAgent.getCurrentStatus();
						// The second argument of changeStatus is true unless the agent's chat ACD
						// type is cherry picking.
						lvAgent.changeStatus(-5000L,(lvAgent.getAgentSettings().getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING));
						if(lvOldStatusId!=-5000L )
							HandleChatMessages.sendVCCrefuseInteractionMessage(lvTenantId,lvAgent.getId());
					}
					else
					{
						Agents.removeEmailInteractionFromAgent(lvTenantId,lvUserId, lvInteractionId);
						Events.send(new AgentsAssignmentCountChangeEvent(Agents.getInstance().getAgent(lvTenantId, lvUserId,true),
								MediaType.getMediaTypeFromInt(lvMediaType),AgentsAssignmentCountChangeEvent.Change.INTERACTION_REMOVED)); 
						sendWorkByAbandonSuccess(lvTenantId, lvUserId, "", lvInteractionId, IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvGroupId), lvMediaType);
					}
					// The new ACD item reuses the original publish date, group, SCC profile and
					// relevancy, and carries the last agent and the initial-video flag.
					ACDItem lvACDItem = new ACDItem(lvInteraction.getId(), Long.valueOf(lvInteraction.getDatePublished()), ACDItem.getACDMediaType(lvInteraction.getMediatype()),
						     lvGroupId, ACDItem.STATUS_NEW, lvInteraction.getId(), Long.valueOf(lvInteraction.getSCCProfileId()), (int)lvInteraction.getRelevancy(), lvInteraction.getSubmediaType());
					lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
					lvACDItem.setInitialVideo(lvInteraction.getInitialVideo());
					Messaging.getInstance().sendACDMessage(lvTenantId, lvACDItem.toJSON().toString());
					// Cherry-picking agents in the group get their queued email total increased,
					// and the requeue is recorded.
					sendTransferedInteractionToCherryPickingUsers(lvTenantId, lvInteractionId,lvGroupId,Agents.MEDIA_TYPE_EMAIL);
					Utilities.saveItemRequeue(lvTenantId, lvInteractionId, lvUserId, lvGroupId, lvMediaType,lvProfileId,lvInteraction.getVccGroupId());
					if (lvInteraction != null) {
						Long vccUserId = IDConvertor.getInstance().getVCCUserId(lvTenantId, lvUserId);
						KafkaEventGenerator.getInstance().sendInteractionStoppedRequeueTimerEvent(lvTenantId,lvInteraction);
						KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(lvTenantId,lvInteraction,vccUserId,lvInteraction.getVccGroupId());
						Events.send(new InteractionTransferredToSkillEvent(lvInteraction, lvTenantId, vccUserId, lvInteraction.getVccGroupId()));
						KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(lvTenantId,lvInteraction);
						KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(lvTenantId, lvInteraction, vccUserId, true);
						KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(lvTenantId, lvInteraction, vccUserId);
						KafkaEventGenerator.getInstance().sendInteractionAutoRequeueEvent(lvTenantId,lvInteraction,vccUserId);
						SearchKafkaProducer.getInstance().sendInteractionTransferedToSkillEvent(lvTenantId,lvInteraction,lvInteraction.getVccGroupId());
					}
				// The email branch ends here; the code below handles chats and other media.
				return;
			}
			// The lookup passes true as its third argument. Without an Agent object, nothing is
			// requeued.
			Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvUserId,true);
			if (lvAgent == null) {
				return;
			}
			LOGGER.debug("Removing item from user[{}]", lvAgent.getEmail());
			// setWorkByAbandon must return 1; any other value stops the requeue before anyone is
			// notified.
			int lvResult = lvAgent.setWorkByAbandon(lvInteractionId, lvMediaType, 0L, (lvInteraction !=null)?lvInteraction.getInitialVideo():0);
			if(lvResult !=1) {
				LOGGER.error("Failed to set work by abandon");
				return;
			}
			sendWorkByAbandonSuccess(lvTenantId,lvUserId,lvAgent.getEmail(),lvInteractionId,IDConvertor.getInstance().getVCCSkillId(lvTenantId,lvGroupId),lvMediaType);
			// Only chats get the client notice, session cleanup and new ACD item below; other
			// media end after the broadcast above.
			if(lvMediaType==MediaType.CHAT.getId())
			{
				JSONObject lvTransferMessage = new JSONObject();
				JSONObject lvMsgPayLoad = new JSONObject();
				lvMsgPayLoad.put("messageId",MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId());
				lvMsgPayLoad.put("status",1);
				lvMsgPayLoad.put("interactionId",lvInteractionId);
				lvMsgPayLoad.put("groupId", lvGroupId);
				lvMsgPayLoad.put("groupName", Tenants.getGroupName(lvTenantId,lvGroupId));
				lvMsgPayLoad.put("userId", lvAgent.getFive9UserId());
				ProfileOptions profileOptions = new ProfileOptions(lvTenantId,lvProfileId);
				// The transfer message is preferred over the wait message. addEWTMessage is true
				// only when the transfer message is not blank. Example: a blank transfer message
				// and a wait message "Please hold" send "Please hold" with addEWTMessage false.
				String lvMessage = Utilities.getFirstNonEmptyString(profileOptions.getTransferMessage(),profileOptions.getWaitMessage());
				if(lvMessage!=null)
				{
					lvMsgPayLoad.put("transferMessage",lvMessage);
					lvMsgPayLoad.put("addEWTMessage",(Utilities.stripToNull(profileOptions.getTransferMessage())!=null)?true:false);
				}
				lvTransferMessage.put("context",getHeader(lvTenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(),
						lvUserId.toString(),lvAgent.getEmail(),false,1,lvInteractionId));
				lvTransferMessage.put("payLoad",lvMsgPayLoad);
				// The client notice is routed by the interaction id, which is how
				// sendMessageToChatClient addresses chat clients.
				sendMessageToChatClient(lvTenantId, lvInteractionId, lvTransferMessage.toString());
				if (lvInteraction!=null) {
					WebhookInvokerFactory.create(lvInteraction).invokeTransferToGroup(lvInteractionId, lvAgent, lvGroupId, Tenants.getGroupName(lvTenantId,lvGroupId));
				}
				Long lvOldStatusId = lvAgent.getCurrentStatus();
				lvAgent.changeStatus(-5000L,(lvAgent.getAgentSettings().getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING));
				if(lvOldStatusId!=-5000L )
					HandleChatMessages.sendVCCrefuseInteractionMessage(lvTenantId,lvAgent.getId());
				// All agent sessions are removed, and the active users are stored as an empty list
				// with state 0.
				ChatSessionsManager.getInstance().removeAllAgentSessions(lvAgent.getTenantId(), lvInteractionId);
				HandleChatMessages.updateChatSpecificData(lvAgent.getTenantId(),lvInteractionId,0,new JSONArray());
				sendTransferedInteractionToCherryPickingUsers(lvTenantId, lvInteractionId,lvGroupId,Agents.MEDIA_TYPE_CHAT);
				// The requeued chat item uses the current time in seconds, priority 100 and the
				// interaction's sub-media type. Its start time is set back to the original publish
				// date.
				ACDItem lvItem = new ACDItem(lvInteractionId, (System.currentTimeMillis()/1000L),  ACDItem.MEDIA_TYPE_CHAT, lvGroupId, ACDItem.STATUS_NEW, lvInteractionId,lvProfileId,100,lvInteraction.getSubmediaType());
				lvItem.setStartTime(Long.valueOf(lvInteraction.getDatePublished()));
				if (lvInteraction!=null) {
					Long vccUserId = IDConvertor.getInstance().getVCCUserId(lvTenantId, lvUserId);
					KafkaEventGenerator.getInstance().sendInteractionStoppedRequeueTimerEvent(lvTenantId,lvInteraction);
					KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(lvTenantId,lvInteraction,vccUserId,lvInteraction.getVccGroupId());
					Events.send(new InteractionTransferredToSkillEvent(lvInteraction, lvTenantId, vccUserId, lvInteraction.getVccGroupId()));
					KafkaEventGenerator.getInstance().sendInteractionAutoRequeueEvent(lvTenantId,lvInteraction,lvAgent.getId());
					KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(lvTenantId,lvInteraction);
					KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(lvTenantId, lvInteraction, vccUserId, true);
					KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(lvTenantId, lvInteraction, vccUserId);
				}
				// The ACD receives the new item after the analytics events, and the requeue is
				// recorded last.
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), lvItem.toJSON().toString());
				Utilities.saveItemRequeue(lvTenantId, lvInteractionId, lvUserId, lvGroupId, lvMediaType,lvProfileId,lvInteraction.getVccGroupId());
			}
		} catch(Exception ex){
			LOGGER.error("Error while handling message", ex);
		}
	}

    /**
     * Sends the accept notice and any welcome text to the chat client when an agent or bot takes a
     * chat. It also starts the requeue timer, comfort timer and auto-close timer that apply.
     */
    public static void sendChatAcceptToChatClient(Long tenantId, Long profileId, String interactionId, Agent agent, Interaction interaction) {
        if (agent == null) {
            return;
        }
        // Any timer still running for this interaction is cancelled before new timers may be
        // started below.
        Five9Timer.getInstance().cancelTimer(interactionId);

        LOGGER.debug("Sending Chat welcome message: profileId[{}], userId[{}]", profileId, agent.getId());

        // A profile id of 0 or below is looked up from the interaction id.
        if (profileId <= 0) {
            profileId = Utilities.getProfileIdFromInteractionId(tenantId, interactionId);
        }

        // Connectors run only for chats that are not previews, where getPreviewChat is 0.
        if(interaction.getPreviewChat() == 0){
            ConnectorProcessor.processConnectors4AcceptedChat(tenantId, agent, interactionId, interaction);
        }

        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);

        // The requeue timer runs only when it is enabled and both the idle time and the group are
        // positive. The parameters follow the layout systemInteractionReQueue reads, with a header
        // whose msgType is the requeue task.
        if(profileOptions.isChatRequeueEnabled()) {
            int timeout = profileOptions.getChatRequeueIdleTime();
            Long groupId = profileOptions.getGroupId();
            if(timeout > 0 && groupId > 0) {
                try {
                    JSONObject parameters = new JSONObject();
                    JSONObject header = new JSONObject();
                    header.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
                    parameters.put("header", header);
                    parameters.put("action", 1);
                    parameters.put("interactionId", interactionId);
                    parameters.put("userId", Utilities.convertToJSONString(agent.getId()));
                    parameters.put("tenantId", Utilities.convertToJSONString(tenantId));
                    parameters.put("groupId", Utilities.convertToJSONString(groupId));
                    parameters.put("profileId", Utilities.convertToJSONString(profileId));
                    parameters.put("mediaType", MediaType.CHAT.getId());

                    Five9Task task = new Five9InteractionRequeueTask(tenantId, parameters, interactionId);
                    // The task is keyed by the interaction id with the profile's idle time. A
                    // failure is logged and the accept still proceeds.
                    Five9Timer.getInstance().startTimer(interactionId, task, timeout, true);

                    KafkaEventGenerator.getInstance().sendInteractionStartedRequeueTimerEvent(tenantId, interaction, timeout);
                }
                catch (Exception e) {
                    LOGGER.error("Error while handling message", e);
                }
            }
        }

        String lvWelcomeMessage = null;

        // A welcome text is used only for non-preview chats without a chatbot name. The agent's
        // own text comes first; otherwise the profile's text is used.
        if(interaction.getPreviewChat() == 0 && interaction.getChatbotName() == null){
            lvWelcomeMessage = agent.getChatWelcomeMessage();

            if (Utilities.isEmpty(lvWelcomeMessage)) {
                lvWelcomeMessage = profileOptions.getWelcomeMessage();
            }
        }


        Long userId = agent.getId();
        // The message carries the VCC user id when the mapping returns a positive id, otherwise
        // the SCC id.
        Long integratedUserId = IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId());
        if (integratedUserId > 0) {
            userId = integratedUserId;
        }

        // The message id joins the prefix "agent.", the user id and the current milliseconds, for
        // example "agent.77.1700000000000" for user 77. The active user list holds only this user.
        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                "agent." + userId + "." + System.currentTimeMillis(),
                agent.getChatName(),
                ChatMessage.TYPE_TEXT,
                lvWelcomeMessage,
                ChatMessage.FROM_AGENT,
                tenantId, userId, new JSONArray().put(userId), null, null);

        WebhookInvokerFactory.create(interaction).invokeAccept(interactionId, agent);

        // The client receives a copy. For the bot id -8000 the copy's content is cleared, so the
        // client gets the accept without text.
        ChatMessage messageToClient = new ChatMessage(chatMessage);

        // chat bot user: the client gets the accept without content
        if (-8000L == agent.getId() ){
            messageToClient.updateContent(null);
        }

        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, messageToClient, MessageType.MSG_CHAT_AGENT_ACCEPT.getMsgId(),
                agent.getId()
        );

        // The chat data is stored only when there is welcome text, but the active user list below
        // is always stored with state 0.
        if (!Utilities.isEmpty(lvWelcomeMessage)) {
            HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        }

        JSONArray activeUsersList = chatMessage.getActiveUsersList();
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 0, activeUsersList);

        Long sccMainUserId = chatMessage.getMainUserId();

        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        if (tenantsService.tenantIsVCC(tenantId)) {
            sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
        }

        if (!Utilities.isEmpty(lvWelcomeMessage)) {
            HandleChatMessages.sendChatMessageToAgent(tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId(), sccMainUserId);
        }
        // The comfort and auto-close timers start only for non-preview chats, with both the
        // original and the mapped owner id.
        scheduleTimers(interaction, tenantId, profileId, interactionId, sccMainUserId, chatMessage.getMainUserId(), activeUsersList);
    }

    /**
     * Both chat timers are skipped for a null interaction and for preview chats.
     */
    private static void scheduleTimers(Interaction interaction, Long tenantId, Long profileId, String interactionId, Long sccMainUserId, Long mainUserId, JSONArray activeUsersList) {
        if(interaction != null && interaction.getPreviewChat() == 0){
            scheduleChatComfortMessageTimer(tenantId, profileId, interactionId, mainUserId, sccMainUserId, activeUsersList);
            HandleChatMessages.scheduleChatAutoCloseTimer(tenantId, profileId, interactionId, mainUserId, sccMainUserId, activeUsersList);
        }
    }

    /**
     * Starts the delayed comfort-message task for a chat. Bots (owner id -8000) never get one, and
     * a chat whose cached settings have it disabled or empty does not either.
     */
    public static void scheduleChatComfortMessageTimer(
            Long tenantId, Long profileId, String interactionId, Long chatOwnerId, Long sccChatOwnerId, JSONArray chatUserIds) {
        if(chatOwnerId != null && chatOwnerId == -8000L){
            LOGGER.debug("Comfort message is not supported for chat bots, not scheduling timer for profileId[{}]", profileId);
            return;
        }

        // The settings come from InteractionDataCacheService, so they reflect the latest callback
        // data after handleBindChatMessage invalidated the cache.
        InteractionDataCacheService.Data callbackData = InteractionDataCacheService.getData(tenantId, interactionId);

        if (!callbackData.isComfortMessageEnabled() || Utilities.isEmpty(callbackData.getComfortMessage())) {
            LOGGER.debug("Comfort message is not enabled for chatOwnerId[{}], profileId[{}]", sccChatOwnerId, profileId);
            return;
        }
        try {
            // The timeout is in seconds. The task is keyed by the interaction id and receives the
            // SCC owner id and the chat users; failures are only logged.
            int timeout = callbackData.getComfortMessageTimeoutInSeconds(); // seconds
            Five9TimerInteractionHelper.startScheduledTask(interactionId,
                    new Five9InteractionDeferredComfortMessageTask(tenantId, profileId, interactionId, sccChatOwnerId, chatUserIds),
                    timeout,
                    true);
        } catch (Exception e) {
            LOGGER.error("Can't create Five9InteractionDeferredComfortMessageTask timer interactionId[{}] profileId[{}] userId[{}]", interactionId, profileId, sccChatOwnerId, e);
        }

    }

    /**
     * Sends the comfort text to the chat. It does nothing when the cached settings disable it, and
     * it cancels the comfort timer when the chat has already ended.
     */
    public static void sendChatComfortMessage(Long tenantId, Long profileId, String interactionId, Long userId, JSONArray chatUsers ) {
        InteractionDataCacheService.Data callbackData = InteractionDataCacheService.getData(tenantId, interactionId);

        if (!callbackData.isComfortMessageEnabled() || Utilities.isEmpty(callbackData.getComfortMessage())) {
            return;
        }
        if (HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {
            LOGGER.debug("Interaction is not active, cancelling timer");
            Five9TimerInteractionHelper.cancelTimer(interactionId, Five9InteractionDeferredComfortMessageTask.class.getSimpleName());
            return;
        }

        // Build ChatMessage and send this to all active users
        Long integratedUserId = userId;
        // Without an Agent object, the message is sent as "System" with user id 0, and the message
        // id is derived from 0.
        Agent agent = Agents.getInstance().getAgent(tenantId, integratedUserId);
        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                Utilities.getMessageId(agent != null ? agent.getFive9UserId() : 0L),
                agent != null ? agent.getChatName() : "System",
                ChatMessage.TYPE_TEXT,
                callbackData.getComfortMessage(),
                ChatMessage.FROM_AGENT,
                tenantId,
                agent != null ? agent.getFive9UserId() : 0L,
                chatUsers, null, null);

        // The client receives the message first; then it is stored and sent to the owner and the
        // conference under the comfort message type.
        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_COMFORT_MESSAGE.getMsgId(), integratedUserId);

        HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 0, chatMessage.getActiveUsersList());


        Long sccMainUserId = chatMessage.getMainUserId();
        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        if (tenantsService.tenantIsVCC(tenantId)) {
            sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
        }
        HandleChatMessages.sendChatMessageToAgent(tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_COMFORT_MESSAGE.getMsgId(), sccMainUserId);
        HandleChatMessages.sendChatMessageToConferenceUsers(tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_COMFORT_MESSAGE.getMsgId() );
    }

    /**
     * Same as sendChatTerminateToChatClient, but passes msgFlowSrc on to
     * HandleChatMessages.sendChatMessageToClientMW.
     */
    public static void sendChatTerminateToChatClientFromMW(Long tenantId, Long profileId, Interaction interaction, Agent agent, int terminatedBy, String msgFlowSrc) {
        sendChatTerminateToChatClientInternal(tenantId, profileId, interaction, agent, terminatedBy, msgFlowSrc);
    }

    public static void sendChatTerminateToChatClient(Long tenantId, Long profileId, Interaction interaction, Agent agent, int terminatedBy) {
        sendChatTerminateToChatClientInternal(tenantId, profileId, interaction, agent, terminatedBy, null);
    }

    /**
     * Sends the terminate notice to the chat client, stores it, calls the terminate webhook, stops
     * the comfort timer and reports the termination. Nothing happens without both an agent and an
     * interaction.
     */
    private static void sendChatTerminateToChatClientInternal(Long tenantId, Long profileId, Interaction interaction, Agent agent, int terminatedBy, String msgFlowSrc) {
        if (agent == null || interaction == null) {
            return;
        }
        String lvTerminateMessage = agent.getChatTerminateAgentMessage();


        // The agent's own terminate text comes first, then the profile's; when both are empty an
        // empty text is sent.
        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
            lvTerminateMessage = profileOptions.getTerminateMessage();
        }

        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            lvTerminateMessage = "";
        }

        // The chat message and the analytics call carry the VCC user id for VCC tenants, otherwise
        // the SCC id.
        Long integratedUserId = agent.getId();
        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        if (tenantsService.tenantIsVCC(tenantId)) {
            integratedUserId = IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId());
        }

        int lvMessageType = MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId();
        // 2: terminated by the chat client
        if (terminatedBy != 2) {
            // Any terminatedBy other than 2 is sent as an agent termination and produces the
            // interaction-ended event.
            lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
            KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, interaction, IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()));
        }

        // terminatedBy is passed as the message's source and the chosen type as its last argument,
        // so client and agent see who ended the chat.
        ChatMessage chatMessage = new ChatMessage(
                interaction.getId(),
                UUID.randomUUID().toString(),
                agent.getChatName(),
                ChatMessage.TYPE_TEXT,
                lvTerminateMessage,
                terminatedBy,
                tenantId,
                integratedUserId,
                lvMessageType
        );
        HandleChatMessages.sendChatMessageToClientMW(tenantId, interaction.getId(), chatMessage, lvMessageType, agent.getId(), msgFlowSrc);

        HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        // Active users are stored as an empty list with state 1, where accepts and messages store
        // state 0.
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());

        // The webhook is told USER for terminatedBy 2 and AGENT otherwise.
        WebhookInvokerFactory.create(tenantId, interaction.getId()).invokeTerminate(interaction.getId(), agent, terminatedBy == 2 ? TerminatedByType.USER : TerminatedByType.AGENT);
        Five9TimerInteractionHelper.cancelTimer(interaction.getId(), Five9InteractionDeferredComfortMessageTask.class.getSimpleName());

        VCCAnalyticsEventGenerator.getInstance().submitChatTerminated(tenantId,interaction.getId(), integratedUserId);
    }

    /**
     * Ends a chat that had no agent. The message comes from "System" with user id -1, and the
     * webhook gets no agent. It counts as a system termination unless terminatedBy is 2.
     */
    public static void sendNoAgentChatTerminateToChatClient(Long tenantId, Long profileId, String interactionId, int terminatedBy) {
        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
        String lvTerminateMessage = profileOptions.getTerminateMessage();

        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            lvTerminateMessage = "";
        }

        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                UUID.randomUUID().toString(),
                "System",
                ChatMessage.TYPE_TEXT,
                lvTerminateMessage,
                terminatedBy, tenantId,
                -1L, null, null, null
        );
        TerminatedByType terminatedByType = TerminatedByType.SYSTEM;
        int lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
        if (terminatedBy == 2) {
            lvMessageType = MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId();
            terminatedByType = TerminatedByType.USER;
        }
        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, lvMessageType, null);
        HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());

        WebhookInvokerFactory.create(tenantId, interactionId).invokeTerminate(interactionId, null, terminatedByType);
        Five9TimerInteractionHelper.cancelTimer(interactionId, Five9InteractionDeferredComfortMessageTask.class.getSimpleName());
    }

    /**
     * Ends a chat that could not be served. An empty profile text falls back to a fixed sentence.
     * The message type is always an agent termination and the webhook always gets SYSTEM, whatever
     * terminatedBy is.
     */
    public static void sendNoServiceChatTerminateToChatClient(Long tenantId, Long profileId, String interactionId, int terminatedBy) {
        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
        String lvTerminateMessage = profileOptions.getNoServiceMessage();

        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            lvTerminateMessage = "We are currently unable to service your request.";
        }

        // The fourth argument is 3 here, where the other terminate notices pass
        // ChatMessage.TYPE_TEXT.
        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                UUID.randomUUID().toString(),
                "System",
                3,
                lvTerminateMessage,
                terminatedBy, tenantId,
                -1L, null, null, null
        );
        TerminatedByType terminatedByType = TerminatedByType.SYSTEM;
        int lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, lvMessageType, null);
        HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());

        WebhookInvokerFactory.create(tenantId, interactionId).invokeTerminate(interactionId, null, terminatedByType);
        Five9TimerInteractionHelper.cancelTimer(interactionId, Five9InteractionDeferredComfortMessageTask.class.getSimpleName());
    }

    /**
     * Resends the agent's current interactions, up to max_refresh_items (50 by default), as
     * MSG_AGENT_GET_ITEMS in packets of 50. It is called after the agent's settings change.
     */
    public static void refreshAgentItems(Long tenantId, Agent agent) {
        int lvStartId = -1;
        SccAppConfigService configService = SccAppContextUtil.getService(SccAppConfigService.class);
        int lvStopId = configService.getAppSvcSetting("agentconsole").getInt("max_refresh_items", 50);
        Interaction interaction;
        Long lvUserId = -1L;
        String lvSuccessMsg;
        try {
            lvUserId = agent.getId();

            // Start -1, the configured stop, no exclusions, media 0 and false are passed to
            // getInteractions, so the totals cover the full list.
            InteractionListWithTotals interactionListWithTotals = agent.getInteractions(lvStartId, lvStopId, null, 0, false);
            List<Interaction> listOfInteractions = interactionListWithTotals.getInteractionList();

            // An empty list still gets one message with first, number and last all 1, so the
            // console clears its list.
            if (listOfInteractions.isEmpty()) {
                JSONObject lvItems = agent.itemsListJSON(new JSONArray(), interactionListWithTotals, 0, lvStopId, lvStartId);
                lvSuccessMsg = String.valueOf(sendInteractionsToAgent(tenantId, lvUserId, agent.getEmail(), false, 1,
                        lvItems, 1, 1, 1, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(), agent.wasFiltered())
                );
                sendMessageToAgent(tenantId, lvUserId, lvSuccessMsg);
            } else {
                //loading all interactions into a queue
                LinkedBlockingQueue<Interaction> queueOfInteractions = new LinkedBlockingQueue<>();

                for (Interaction lvInteraction : listOfInteractions) {
                    queueOfInteractions.add(lvInteraction);
                }

                JSONArray jsonListOfInteractions;
                // Packet size 50. Example: 120 items go out as 50, 50 and 20. Only the third has
                // last=1, because 20 is at most 50; first is 1 only on the first, and number
                // counts 1, 2, 3.
                int maxPackets = 50;
                int first = 1, count = 1, last = 0;
                LOGGER.debug("Total items in queue: {}", queueOfInteractions.size());
                while (!queueOfInteractions.isEmpty()) {
                    jsonListOfInteractions = new JSONArray();

                    if (queueOfInteractions.isEmpty()) {
                        break;
                    }

                    int max = maxPackets;
                    // When 50 or fewer items remain, this packet takes them all and is marked
                    // last.
                    if (queueOfInteractions.size() <= maxPackets) {
                        max = queueOfInteractions.size();
                        last = 1;
                    }

                    for (int i = 0, lvSize = max; i < lvSize; i++) {
                        interaction = queueOfInteractions.poll();
                        if (interaction != null) {
                            jsonListOfInteractions.put(interaction.toLightJSON());
                        }
                    }
                    JSONObject lvItems = agent.itemsListJSON(jsonListOfInteractions, interactionListWithTotals, 0, lvStopId, lvStartId);

                    lvSuccessMsg = String.valueOf(sendInteractionsToAgent(tenantId, lvUserId, agent.getEmail(), false, 1,
                            lvItems, first, count, last, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(), agent.wasFiltered())
                    );
                    LOGGER.debug("Sending [{}] items: first[{}], count[{}], last[{}]", max, first, count, last);
                    sendMessageToAgent(tenantId, lvUserId, lvSuccessMsg);
                    // After the first packet, first drops to 0 and the packet counter goes up by
                    // one.
                    first = 0;
                    count++;
                }

            }

        } catch (Exception e1) {
            LOGGER.error("Error while handling message", e1);
            // An exception gives a GET_ITEMS error. A null agent throws again here, and the
            // exception leaves this method.
            sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(), lvUserId, agent.getEmail(), false, 0, null);
        }
    }


    /**
     * With isEnableFreedomGetItems off, the items come from this service, paged or not. In both
     * cases the ACD is then asked for offered items, which return through handleGetOfferedItems.
     */
    public static void processGetItems(MessageType messageType, Long tenantId, String fromEmail, Long userId, JSONObject body) {
        if(!Tenants.isEnableFreedomGetItems(tenantId)) {
            if (messageType == MessageType.MSG_AGENT_GET_ITEMS) {
                handleGetItems(tenantId, fromEmail, userId, body);
            } else if (messageType == MessageType.MSG_AGENT_GET_ITEMS_NON_PAGED) {
                handleGetItemsNonPaged(tenantId, fromEmail, userId, body);
            }
        }

        requestOfferedItemsFromACD(tenantId, fromEmail, userId);
    }

    /**
     * Get Agent Items.  Sends one page of the agent's interactions, split into chunks.
     * @param tenantId
     * @param userEmail
     * @param userId
     * @param jsonObj
     */
    public static void handleGetItems(Long tenantId, String userEmail, Long userId, JSONObject jsonObj ) {
        // A chunk is sent once its serialized size reaches this setting, 64 * 1024 = 65536 bytes
        // by default.
        long maxInteractionChunkSize = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getLong("maxInteractionChunkSize", 64*1024); // 64 KB
        // Default media type
        int mediaType = 0;
        int pageSize = 50;
        int pageStart = 0;

        // Each paging field is read on its own, so a missing one falls back to its default (media
        // 0, size 50, start 0) without affecting the others.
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
            if (null == agent) {
                return;
            }

            // Get the page of interactions
            InteractionListWithTotals interactionListWithTotals = agent.getInteractions(pageStart, pageSize, null, mediaType, true);
            List<Interaction> listOfInteractions = interactionListWithTotals.getInteractionList();
            LOGGER.debug("Total interaction list size: {}", listOfInteractions.size());

            // Handle the case where no interactions are returned.
            if( listOfInteractions.isEmpty() ) {
                JSONObject items = agent.itemsListJSON( new JSONArray(), interactionListWithTotals, mediaType, pageSize, pageStart );
                // Media 0 answers as MSG_AGENT_GET_ITEMS_MANUAL and any other media as
                // MSG_AGENT_GET_ITEMS_DELTA. An empty page is sent as one message with first,
                // number and last set to 1.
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
                    // bLast is worked out before the item is added, so the last interaction always
                    // closes the final chunk even when it is small.
                    bLast = !it.hasNext();
                    JSONObject interactionAsJson = interaction.toLightJSON();
                    if( interactionAsJson != null ) {
                        currentIntxList.put(interactionAsJson);
                    }

                    // Due to byte encoding, it is much more efficient to encode a chunk of interactions than individually and
                    //   take the full total length.
                    Charset cset = Charset.defaultCharset();
                    // Send the chunk once it reaches the chunk size, or when it holds the last interaction.
                    if( currentIntxList.toString().getBytes( cset ).length >= maxInteractionChunkSize || bLast ) {
                        // The size is checked after adding, so a chunk can exceed the limit by one
                        // item. Example: with 65536 bytes and items of about 20 KB, the fourth
                        // item reaches about 80 KB, so chunk 1 holds four items.
                        ++chunkCounter;
                        sendInteractionChunkMessage(tenantId, userEmail, userId, agent, currentIntxList, chunkCounter, bLast?1:0, mediaType, interactionListWithTotals, pageSize, pageStart);
                        currentIntxList = new JSONArray();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error(" Unknown exception encountered [{}]", ex.getLocalizedMessage(), ex);
            sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(),
                    userId, userEmail, false, 0, null);
        }
    }

    /**
     * Sends the agent's interactions without paging, from start -1 to max_refresh_items, leaving
     * out excludedInteractionIds. Chunks are split the same way as in handleGetItems.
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
                // Unlike handleGetItems, "mediaType" is required here; getInt throws when it is
                // missing, and the catch sends a GET_ITEMS error.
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
            // The range and media come from the defaults and the body, together with the
            // exclusions and the minimalData flag.
            List<Interaction> listOfInteractions = interactionListWithTotals.getInteractionList();
            LOGGER.debug("Total interaction list size: {}", listOfInteractions.size());

            // Handle the case where no interactions are returned.
            if( listOfInteractions.isEmpty() ) {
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
                    bLast = !it.hasNext();
                    JSONObject interactionAsJson = interaction.toLightJSON();
                    if( interactionAsJson != null ) {
                        currentIntxList.put(interactionAsJson);
                    }

                    // Due to byte encoding, it is much more efficient to encode a chunk of interactions than individually and
                    //   take the full total length.  The condition requires the chunksize.
                    if( currentIntxList.toString().getBytes().length >= maxInteractionChunkSize || bLast ) {
                        // getBytes() without arguments uses the platform default charset, the same
                        // as Charset.defaultCharset() in handleGetItems, so both variants measure
                        // chunks alike.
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
     * Asks the ACD for the items currently offered to this user. The message carries the user's
     * email, the tenant id and the user id as a JSON string. A failure sends a GET_ITEMS error to
     * the user.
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
     * Replays each offered item the ACD reported to the agent with its elapsed time. When external
     * routing is on, the interaction service then receives the status of the agent's offered and
     * assigned items.
     */
    public static void handleGetOfferedItems(Long tenantId, String userEmail, Long userId, JSONArray itemsList, boolean minimalData) {
        try {

            for (int i = 0; i < itemsList.length(); i++) {
                // Each entry needs "itemId" and "timeElapsed"; a missing key throws and the
                // remaining items are not resent.
                ACDEventsHandler.resendOfferedItemToAgent(tenantId, itemsList.getJSONObject(i).getString("itemId"), userEmail, userId, itemsList.getJSONObject(i).getInt("timeElapsed"));
            }
            // If tenant is External Routing enabled, send the status of the
            // offered and assigned interactions to the Interaction Service
            if (Tenants.isExternalRoutingEnabled(tenantId)) {
                JSONArray allItems = new JSONArray();
                for (int i = 0; i < itemsList.length(); i++) {
                    // only interactions with SubMediaType = SALESFORCE_CHAT should be processed
                    if (itemsList.getJSONObject(i).getInt("subMediaType") == SubMediaType.SALESFORCE_CHAT.getId()){
                        // Only offered items with the sub-media type named in the check above are
                        // reported, with status 1.
                        JSONObject item = new JSONObject();
                        item.put("interactionId", itemsList.getJSONObject(i).getString("itemId"));
                        item.put("status", 1);
                        allItems.put(item);
                    }
                }

                // Get list of assigned items and add them to the allItems JSONArray as assigned
                List<String> assignedItemIds = InteractionSearch.getAssignedItems(tenantId, userId);
                // Every assigned item is reported with status 2, whatever its media.
                for( String itemId : assignedItemIds) {
                        JSONObject item = new JSONObject();
                        item.put("interactionId", itemId);
                        item.put("status", 2);
                        allItems.put(item);
                }
                // The status check is sent only when at least one offered or assigned item was
                // collected.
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
            // The first flag is 1 only for chunk number 1. The handleGet callers pass the caller's
            // counter as the packet number, so the console can order the chunks.
            int first = (chunkCounter == 1)?1:0;

        // Always wrap it in an object.
        JSONObject lvItems = lvAgent.itemsListJSON( jsonListOfInteractions, interactionListWithTotals, mediaType, pageSize, pageStart);
        // The message type follows the same rule as the empty case: MANUAL for media 0 and DELTA
        // otherwise.
        String lvSuccessMsg = String.valueOf(sendInteractionsToAgent(tenantId, userId, userEmail, false, 1, lvItems, first, chunkCounter, last,
                (mediaType == 0)?MessageType.MSG_AGENT_GET_ITEMS_MANUAL.getMsgId():MessageType.MSG_AGENT_GET_ITEMS_DELTA.getMsgId(),
                lvAgent.wasFiltered()));
        LOGGER.debug("Sending [{}] items: first[{}], count[{}], last[{}]", lvItems.length(), first, chunkCounter, last);
        sendMessageToAgent(tenantId, userId, lvSuccessMsg);

        return chunkCounter;
    }

    /**
     * Builds a get-items message: the payload from ToClientConverter.sendItems and a context with
     * first, number, last and filtered added. It returns null when building fails, and the callers
     * convert the result with String.valueOf.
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

    /**
     * Sends a generic error for the message, with the replyInfo object added to the payload so the
     * console can restore the unsent email reply.
     */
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
        // Builds a generic error payload for the message and interaction and delegates to the
        // nine-argument variant.
        try {
            ClientMessage body = ToClientConverter.error(messageId, interactionId);
            sendMsgError(tenantId, eventId, messageId, userId, userName, broadcast,
                    eventReason, interactionId, body.toJSON());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Sends an error with the given payload to one agent. userId.toString() throws for a null id,
     * and that exception is caught and logged, so nothing is sent.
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

    /**
     * Sends a transfer failure. The payload status is the event reason, and agentId is the target
     * agent as a string or "-1". The interaction id is added only when present.
     */
    public static void sendTransferError(Long tenantId, EventType eventId, int messageId,
            Long userId, String userName, boolean broadcast, int eventReason,
            String interactionId, Long toUserId) {
        try {
            JSONObject message = new JSONObject();
            JSONObject payLoad = new JSONObject();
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
        // Broadcasts an error to the whole tenant, with user id "-1", an empty user name and
        // broadcast set to true.
        try {
            JSONObject message = new JSONObject();
            ClientMessage body = ToClientConverter.error(messageId, interactionId);
            message.put("context", getHeader(tenantId, eventId, messageId, "-1", "", true, eventReason, interactionId));

            message.put("payLoad", body.toJSON());
            sendMessageToAll(tenantId, message.toString());
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Logs an agent in, or only refreshes its active skills when the message does not start a new
     * session. Group ids are converted for VCC tenants, and the login result is returned to the
     * agent as success or as an error reason.
     */
    public static void handleAgentLogin(Long tenantId, String userEmail, Long userId, JSONObject jsonObj) {

        int lvResult;
        JSONArray lvSCCGroups = new JSONArray();
        String lvExternalUserId;
        int isNewSession = 0;

        try
        {         
            // For VCC tenants each VCC group id (-1 when unreadable) is mapped to its SCC group
            // id. Other tenants use the groups as sent.
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId))
            {
                // Convert list of groups from VCC groups to SCC skills
                JSONArray lvVCCGroups = jsonObj.getJSONArray("groups");
                for ( int i=0; i<lvVCCGroups.length(); i++)
                {
                    lvSCCGroups.put(Tenants.getSCCGroupId(tenantId, JSONUtil.getLongByIndex(lvVCCGroups, i, -1L)));
                }
            }
            else
            {
                lvSCCGroups = jsonObj.getJSONArray("groups");
            }
	        // isNewSession stays 0 when the key is missing, and also when reading the groups threw
	        // first.
	        if(jsonObj.has("isNewSession")){
	        	isNewSession = jsonObj.getInt("isNewSession");
	        }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
        // Only need to login for a new session
        if (isNewSession != 1) {
            // Anything other than a new session only replaces the active skills and sends no
            // reply. The groups may be empty if parsing failed.
            Agents.getInstance().updateAgentActiveSkills(tenantId, userId, lvSCCGroups);
            return;
        } 

        lvExternalUserId = null;
        try {
            // The external user id is optional; a value that cannot be read is logged and treated
            // as null.
            if (jsonObj.has("externalUserId") && jsonObj.get("externalUserId")!=null){
                lvExternalUserId = jsonObj.getString("externalUserId");
            }

        } catch (Exception ex) {
            LOGGER.error("Unable to get external user id", ex);
        }

        LOGGER.debug("fromEmail[{}], userId[{}], ExternalUserId[{}], isNewSession[{}], Groups[{}]", userEmail, userId, lvExternalUserId, isNewSession, lvSCCGroups);        
        // Log the agent in and check for error conditions
        lvResult = Agents.getInstance().loginAgentv_2(tenantId, userId, lvExternalUserId, lvSCCGroups);
        // Any result other than 1 is sent back as the error's eventReason, so the console can tell
        // the login failures apart.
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
            // The success reply uses eventReason 1 and an empty correlation id.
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

    /**
     * Sends to the tenant's exchange, routed by the user id. Example: tenant 42 and user 7 go to
     * "TO_USER_TENANT.42" with routing key "7". Errors are only logged.
     */
    public static void sendMessageToAgent(Long tenantId, Long userId, String message) {
        try {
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
        // Wraps a prepared payload with an INTERACTION_EVENTS header (reason 1, not broadcast) and
        // sends it to one agent.
        JSONObject message = new JSONObject();
        message.put("context", getHeader(tenantId, EventType.INTERACTION_EVENTS, messageId, userId, "", false, 1, interactionId));
        message.put("payLoad", payload.toJSON());
        sendMessageToAgent(tenantId, userId, message.toString());
    }

    /**
     * Same routing as sendMessageToAgent, but through the send call without logging. Exceptions
     * from building the message are also caught here.
     */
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
        // Chat clients are addressed by the chat id instead of a user id, on the same tenant
        // exchange.
        String exchange = String.format("TO_USER_TENANT.%s", tenantId);
        try {
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(),
                    chatId, exchange, message);
            MessageServiceHelper.basicSendWithRoutingKey(obMsg);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Broadcasts to everyone in the tenant. The message goes to the tenant's request exchange,
     * named from a fixed prefix and the tenant id, with an empty routing key.
     */
    static void sendMessageToAll(Long tenantId, String message) {       
        String tenantRequestExchange = "five9.TenantRequests." + tenantId;
        try {
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "", tenantRequestExchange, message);
            // Sent to the tenant's root TenantRequests exchange
            MessageServiceHelper.basicSend(obMsg);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Same broadcast as sendMessageToAll through the send call without logging.
     */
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
     * Broadcasts that the user gave up the interaction, as a transfer-to-group of the given media.
     * The payload carries the VCC skill id and the VCC user id, and the header carries the SCC id
     * as a string.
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

    /**
     * Builds the "context" object every outgoing message carries. This variant takes the event
     * reason as a string. User and tenant ids are written with convertToJSONString, a missing
     * interaction id becomes an empty correlationId, and a failure returns null.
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
            header.put("correlationId", (interactionId == null) ? "" : interactionId);
            header.put("broadCast", broadcast);
            return header;
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
        return null;
    }

    /**
     * Same fields with a numeric event reason. The Long user id is written with
     * convertToJSONString, and a failure returns null instead of throwing.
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
     * Variant for a user id that is already a string, written unchanged. Unlike the other two, it
     * rethrows on failure, so the callers' own catch blocks handle it.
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
     * Announces a successful lock. The whole tenant gets a short broadcast with owner, media and
     * group, and the locking agent gets the full interaction. For VCC tenants the owner id in both
     * payloads is the VCC id.
     */
    public static void lockInteractionSuccess(Long tenantId, String interactionId,
                                              Long agentId, String agentName, String agentEmail,
                                              Interaction interaction) {
        try {
            String workById;
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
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
            // The broadcast is sent before the agent's own message, so the other consoles can drop
            // the item while the owner opens it.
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

    /**
     * Sends a directly assigned interaction to one agent. Chatbot transfer info is set first so
     * the payload includes it.
     */
    public static void sendAssignedInteractionToAgent(Long tenantId, Interaction interaction,
                                                      Long userId, String userEmail) {
        try {
            ChatbotUtils.setChatbotTransferInfo(tenantId, interaction);

            JSONObject customerMessage = new JSONObject();
            ClientMessage customerPayload = ToClientConverter.directAssignItem(interaction);
            customerMessage.put("context",
                    getHeader(tenantId, EventType.INTERACTION_EVENTS,
                            MessageType.MSG_DIRECT_ASSIGN_ITEM.getMsgId(), userId,
                            userEmail, false, 1, interaction.getId()));
            customerMessage.put("payLoad", customerPayload.toJSON());
            sendMessageToAgent(tenantId, userId, customerMessage.toString());
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Increases the queued total for cherry-picking agents in the group who pass their setting
     * filters. It stops when the interaction, the group or the filtered list is missing.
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
     * Queues a new interaction for a group. The worked-by id is reset, creation events are sent
     * and an IVR transfer is handled. The interaction then goes to the ACD as a new item, and the
     * queued totals of the eligible cherry-picking agents are increased.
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

            // The stored worked-by id is updated with -2000 and 0. If the loaded object then reads
            // -2000, its copy is set to 0, and later payloads carry 0.
            SccAppContextUtil.getService(SCCDataService.class).updateSIWorkedById
                    (tenantId, lvInteraction, -2000L, 0L);
            if (lvInteraction.getWorkedById().longValue() == -2000L) {
                lvInteraction.setWorkedById(0L);
            }

            KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, lvInteraction);
            VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, lvInteraction);
            if (lvInteraction.getMediatype() == MediaType.EMAIL.getId()) {
                VCCAnalyticsEventGenerator.getInstance().submitDatePublished(tenantId, lvInteraction);
            }
            SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, lvInteraction);
            List<Long> lvUsersInGroup = HandleChatMessages.getUsersFromGroup(tenantId, groupId);
            // Messages whose msgSource equals "IntrxSvc", ignoring case, go through the IVR
            // handling below.
            boolean fromIS = "IntrxSvc"
                    .equalsIgnoreCase(JSONUtil.getString(body, "msgSource"));

            if (fromIS) {
                JSONObject ivrState = null;
                if (!body.isNull("ivrState")) {
                    ivrState = body.getJSONObject("ivrState");
                    // When the header has "ivrAgentTransfer" and an agent can take the
                    // interaction, it is assigned directly and the method returns before any ACD
                    // item is created.
                    if (!header.isNull("ivrAgentTransfer") &&
                            assignInteractionToAgent(header, tenantId, lvInteraction, ivrState)) {
                        return;
                    }

                    // Otherwise a transfer-initiated event goes out. scriptId must parse as a
                    // long; a non-numeric value throws, and the catch ends the method before the
                    // ACD item is sent.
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

            // The new ACD item uses the publish date, group, SCC profile, relevancy and sub-media
            // type, and records the last agent.
            ACDItem lvACDItem = new ACDItem(lvInteraction.getId(),
                    lvInteraction.getDatePublishedAsLong(),
                    ACDItem.getACDMediaType(lvInteraction.getMediatype()),
                    groupId, ACDItem.STATUS_NEW, lvInteraction.getId(),
                    Long.parseLong(lvInteraction.getSCCProfileId()), (int) lvInteraction.getRelevancy(),
                    lvInteraction.getSubmediaType());
            lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
            Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction);

            // The transfer-completed event is sent only after the item has entered the queue.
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

            // No users in the group means no totals to update; the item has already been queued.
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
                    (tenantId, lvUsersInGroup, Agents.MEDIA_TYPE_EMAIL);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Tells the interaction service that an item was offered to a user. The URL is base +
     * "/interaction/orgs/{vcc tenant}/users/{vcc user}/workitems/{id}/offer" and the body holds
     * "ts" in seconds. The call runs later on the shared task queue.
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

    /**
     * Asks the interaction service to check the status of the listed items for a user; an empty
     * list is logged and not sent. The call is queued like the offer.
     */
    public static void sendCheckStatus2InteractionService
            (Long tenantId, JSONArray items, Long userId) {
        try {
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
            executeTask(newIntSvcsTask(json, url), MediaType.EMAIL.getId());
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Tells the interaction service an item was assigned. Unlike the offer and status check, this
     * PATCH runs on the caller's thread, and only its status code is logged.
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
            try (CloseableHttpClient client = HttpClientBuilder.create().build();
                 CloseableHttpResponse lvResponse = client.execute(httpPatch)) {
                int lvStatusCode = lvResponse.getStatusLine().getStatusCode();
                LOGGER.debug("IS assign interaction lvStatusCode: {}", lvStatusCode);
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Like the email offer, but without the IVR handling or an ACD message. It sends creation and
     * enter-queue events, and counts the item under the social media type for eligible
     * cherry-picking agents.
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
                    (tenantId, lvUsersInGroup, Agents.MEDIA_TYPE_SOCIAL);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

	/**
	 * Replaces an agent's filter and distribution settings. The settings are built from the body,
	 * written to the database unless isEnableFreedomGetItems is on, and applied to the agent. The
	 * agent gets a confirmation and, in the same case, a refreshed item list.
	 */
	public static void handleSetSettings(Long tenantId, String fromEmail,
			Long userId, JSONObject body) {
		String lvUsername = "";
		int isFIFO = 1;
		long dateRangeStart = 0L;
		long dateRangeEnd = 0L;
		long profileId = -1L;
		int refreshRate = 0;
		long dispositionId = DispositionType.DISPOSITION_NOT_DEFINED.getId();
		int isSpam = -1;
		int isSentiment = -2;
		long clusterId = -1L;
		int priority = -1;
		String userEmail = null;
		long lockByUserId = -1L;
		long lockByDate = -1L;
		int autoLock = 1;
		int sortInfluence = 0;
		JSONArray dispositions = new JSONArray();
		JSONArray clusters = new JSONArray();
		JSONArray profiles = new JSONArray();
		JSONArray spams = new JSONArray();
		JSONArray priorities = new JSONArray();
		JSONArray sentiments = new JSONArray();
		int chatACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int emailACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int socialACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int onlineWorkitemACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int offlineWorkitemACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int caseACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int smsACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int signatureEnabled = 0;
		String signature = "";

		try {
			// Missing scalars keep the defaults written above. Each list arrives as a JSON string
			// and is parsed; text that is not a JSON array throws, and the catch sends an error.
			isFIFO = JSONUtil.getInt(body, "isFIFO", 1, true);
			dateRangeStart = JSONUtil.getLong(body, "dateRangeStart", 0L, true);
			dateRangeEnd = JSONUtil.getLong(body, "dateRangeEnd", 0L, true);
			userEmail = JSONUtil.getString(body, "userName", null, true);
			lockByUserId = JSONUtil.getLong(body, "lockByUserId", -1L);
			lockByDate = JSONUtil.getLong(body, "lockByDate", -1L, true);
			autoLock = JSONUtil.getInt(body, "autoLock", 1, true);
			sortInfluence = JSONUtil.getInt(body, "sortInfluence", 0, true);
			dispositions = new JSONArray(JSONUtil.getString(body, "dispositions"));
			clusters = new JSONArray(JSONUtil.getString(body, "clusters"));
			profiles = new JSONArray(JSONUtil.getString(body, "profiles"));
			spams = new JSONArray(JSONUtil.getString(body, "spams"));
			priorities = new JSONArray(JSONUtil.getString(body, "priorities"));
			sentiments = new JSONArray(JSONUtil.getString(body, "sentiments"));
			chatACDtype = JSONUtil.getInt(body, "chatACDType", AgentSettings.ACD_CHERRY_PICKING,true) ;
			emailACDtype = JSONUtil.getInt(body, "emailACDType", AgentSettings.ACD_CHERRY_PICKING,true) ;
			socialACDtype = JSONUtil.getInt(body, "socialACDType",AgentSettings.ACD_CHERRY_PICKING,true) ;
			onlineWorkitemACDtype = JSONUtil.getInt(body, "onlineWorkitemACDType",AgentSettings.ACD_CHERRY_PICKING,true) ;
			caseACDtype = JSONUtil.getInt(body, "caseACDType",AgentSettings.ACD_CHERRY_PICKING,true) ;
			smsACDtype = JSONUtil.getInt(body, "smsACDType", AgentSettings.ACD_CHERRY_PICKING,true) ;
			offlineWorkitemACDtype = JSONUtil.getInt(body,"offlineWorkitemACDtype", AgentSettings.ACD_CHERRY_PICKING,true);
			signatureEnabled = JSONUtil.getInt(body, "signatureEnabled", 0, true);
			signature = JSONUtil.getString(body, "signature", "", true);
			// A missing "userName" falls back to lvUsername, which is always the empty string.
			if (userEmail == null) {
				userEmail = lvUsername;
			}
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail, MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), 
					EventType.AGENT_EVENTS);
			if (lvAgent == null){
				return;
			}

			AgentSettings lvSettings = new AgentSettings();
			lvSettings.setTenantId(tenantId);
			// Any isFIFO above 0 means first in, first out; 0 or below turns it off.
			if (isFIFO > 0) {
				lvSettings.setFIFO(true);
			} else {
				lvSettings.setFIFO(false);
			}
			// Disposition, cluster, spam, sentiment, priority and refresh rate are always the
			// fixed values declared above; the body only supplies the lists for these filters.
			lvSettings.setDispositionId(dispositionId);
			lvSettings.setClusterId(clusterId);
			lvSettings.setIsSpam(isSpam);
			lvSettings.setIsSentiment(isSentiment);
			lvSettings.setPriority(priority);
			lvSettings.setDateRangeStart(dateRangeStart);
			lvSettings.setDateRangeEnd(dateRangeEnd);
			lvSettings.setRefreshRate(refreshRate);
			lvSettings.setIncludeMine(1);
			lvSettings.setUsername(userEmail);
			lvSettings.setLockByDate(lockByDate);
			lvSettings.setUserId(lvAgent.getId());
			lvSettings.setAutoLock(autoLock);
			lvSettings.setSortInfluence(sortInfluence);
			lvSettings.setDispositions(dispositions);
			lvSettings.setClusters(clusters);
			lvSettings.setSpams(spams);
			lvSettings.setPriorities(priorities);
			lvSettings.setSentiments(sentiments);
			lvSettings.setChatACDtype(chatACDtype);
			lvSettings.setEmailACDtype(emailACDtype);
			lvSettings.setSocialACDtype(socialACDtype);
			lvSettings.setOnlineWorkitemACDtype(onlineWorkitemACDtype);
			lvSettings.setOfflineWorkitemACDtype(offlineWorkitemACDtype);
			lvSettings.setCaseACDtype(caseACDtype);
			lvSettings.setSMSACDtype(smsACDtype);
			lvSettings.setProfiles(profiles);
			// The profile list is resolved for the tenant, and the profile id is set to -1 for the
			// database write that follows.
			lvSettings.buildProfilesArray(tenantId);
			lvSettings.setProfileId(-1L);
			lvSettings.setLockByUserId(lockByUserId);
			lvSettings.setSignatureEnabled(signatureEnabled);
			lvSettings.setSignature(signature);

			// The database gets the lock-by user id as sent; only the in-memory settings below
			// receive the mapped SCC id.
			if (!Tenants.isEnableFreedomGetItems(tenantId)) {
				Agents.updateUserSettingsInDB(
						tenantId,
						userId,
						lvSettings.isFIFO() ? 1 : 0,
						lvSettings.getDateRangeStart(),
						lvSettings.getDateRangeEnd(),
						lvSettings.getLockByUserId(),
						lvSettings.getLockByDate(),
						lvSettings.getAutoLock(),
						lvSettings.getSortInfluence(),
						lvSettings.getDispositions(),
						lvSettings.getClusters(),
						lvSettings.getProfiles(),
						lvSettings.getSpams(),
						lvSettings.getPriorities(),
						lvSettings.getSentiments(),
						lvSettings.getChatACDtype(),
						lvSettings.getEmailACDtype(),
						lvSettings.getSocialACDtype(),
						lvSettings.getOnlineWorkitemACDtype(),
						lvSettings.getOfflineWorkitemACDtype(),
						lvSettings.getCaseACDtype(),
						lvSettings.getSMSACDtype(),
						lvSettings.getSignatureEnabled(),
						lvSettings.getSignature());
			}

			// After the write, the profile id (still -1) and the lock-by user id are mapped to SCC
			// ids before the agent takes the settings.
			lvSettings.setProfileId(Tenants.getSCCProfileId(tenantId, profileId));
			lvSettings.setLockByUserId(Tenants.getSCCUserId(tenantId, lockByUserId));
			lvAgent.setSettings(lvSettings, true);

			JSONObject replyMessage = new JSONObject();
			ClientMessage replyMessageBody = ToClientConverter.reply(
					MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), null);
			replyMessage.put("context", getHeader(tenantId,
					EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), userId,
					fromEmail, false, 1, ""));
			replyMessage.put("payLoad", replyMessageBody.toJSON());

			sendMessageToAgent(tenantId, userId, replyMessage.toString());

			// The item list is refreshed only when this service serves the items itself, the same
			// condition as the database write.
			if (!Tenants.isEnableFreedomGetItems(tenantId)) {
				// send a refresh message to the user
				AgentEventsHandler.refreshAgentItems(tenantId, lvAgent);
			}
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
			sendMsgError(tenantId, EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), userId,
					fromEmail, false, 0, "");
		}
	}

	/**
	 * Stores an agent's external user id and chat id in memory and in the database, and confirms
	 * to the agent. A field that cannot be read ends the method without a reply.
	 */
	public static void handleSetRNChatId(Long tenantId, String fromEmail, 
			Long userId, JSONObject header, JSONObject body){

		String externalUserId = null;
		Long rightNowChatId = -1L;

		String lvVal = "externalUserId";
		try {		
			// get optional params
			if (body.has(lvVal)) {
				// Both fields are optional; when absent, the external id stays null and the chat
				// id stays -1.
				externalUserId = body.getString(lvVal);
			} 
		} catch (Exception e) {
			LOGGER.error("Unable to get externalUserId", e);
			return;
		}
		lvVal = "rightNowChatId";
		try {
			if (body.has(lvVal)) {
				rightNowChatId = body.getLong(lvVal);
			}
		} catch (Exception e) {
			LOGGER.error("Unable to get rightNowChatId", e);
			return;
		}

		try{
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail,
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), EventType.AGENT_EVENTS);

			if (lvAgent == null) {
				return;
			}
			// Memory is updated before the database, and the chat id is written to the database as
			// a string.
			lvAgent.setExternalUserId(externalUserId);
			lvAgent.setRightNowChatId(rightNowChatId);

			//update db
			Agents.getInstance().updateRNSettingsForAgent(tenantId, userId, externalUserId, rightNowChatId.toString());

			JSONObject replyMessage = new JSONObject();
			ClientMessage replyMessageBody = ToClientConverter.reply(
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), null);
			replyMessage.put("context", getHeader(tenantId,
					EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), userId,
					fromEmail, false, 1, ""));
			replyMessage.put("payLoad", replyMessageBody.toJSON());

			sendMessageToAgent(tenantId, userId, replyMessage.toString());
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
			sendMsgError(tenantId, EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), userId,
					fromEmail, false, 0, "");

		};	
	}
	
	/**
	 * RightNOW chat accept on behalf of an agent
	 * 
	 * @param tenantId - tenant id
	 * @param profileId - profile id as a chat owner 
	 * @param interactionId - interaction id
	 * @param agent - agent who should accept this chat
	 * 
	 * @return operation result (boolean)
	 */
	
	public static boolean handleRightNOWChatAgentAccept(Long tenantId, 
			Long profileId, String interactionId, Agent agent) {
		// Sends a chat accept on an agent's behalf with empty text, stores the chat data with an
		// empty active-user list, and sends the agent a status message. It returns false for a
		// null tenant or agent and when any step throws.
		if (tenantId != null && agent != null) {
			try {
				Long integratedUserId = agent.getId();

				if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
					integratedUserId = IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId());
				}

				// Generate chat message so the agent console knows how to display the agent name
				ChatMessage chatMessage = new ChatMessage(interactionId,
						UUID.randomUUID().toString(), agent.getChatName(), ChatMessage.TYPE_TEXT, "",
						ChatMessage.FROM_AGENT, tenantId, integratedUserId, null, null, null);

				// send the chat message and create a chat data object
				HandleChatMessages.sendChatMessageToClient(tenantId,
						interactionId, chatMessage,
						MessageType.MSG_CHAT_AGENT_ACCEPT.getMsgId(),
						agent.getId());

				// Storing the message and an empty specific-data object with state 0 means later
				// readers of the chat data find entries instead of null.
				HandleChatMessages.updateChatData(chatMessage.getTenantId(),
						chatMessage.getId(), chatMessage);
				// add an empty specific object so we do not have to deal with nulls
				HandleChatMessages.updateChatSpecificData(
						chatMessage.getTenantId(), chatMessage.getId(),
						0, new JSONArray());

				HandleChatMessages.sendVCCStatusMessage(tenantId,
						agent.getId(), 1, agent.getInitialVideo());
				return true;
			} catch (Exception ex) {
				LOGGER.error("Error while handling message", ex);
				return false;
			}
		}
		return false;
	}



	/**
	 * Picks the agent for an IVR transfer. The agent named in "ivrAgentTransfer" is used if
	 * available; otherwise, when transferToAnyIfAvailable is set, the agent waiting longest since
	 * its last interaction. Returns null when neither applies.
	 */
	protected static Agent findAvailableAgent(JSONObject header, long tenantId ,
			Interaction interaction) {

		JSONObject agentTransferModule = JSONUtil.getJSONObject(header, "ivrAgentTransfer");
		Long transferToAgentId = JSONUtil.getLong(agentTransferModule, "userId");
		boolean isTransferToAnyAgentAvailable = JSONUtil.getBoolean
				(agentTransferModule,"transferToAnyIfAvailable", false);
		int mediaType = interaction.getMediatype();
		// Only an id above 1 is looked up, as a VCC id, and is used only when
		// Utilities.isAgentAvailable accepts it for the interaction's media.
		if(transferToAgentId > 1) {
			Agent agent = Agents.getInstance().getAgentSccIdFromVccId(tenantId, transferToAgentId);
			if (Utilities.isAgentAvailable(agent, tenantId, mediaType)) {
				LOGGER.debug("Assigning Interaction to agent directly");
				return agent;
			}
		}
		// The fallback to any agent applies only when the flag is true; it also runs when the
		// named agent was not available.
		if (isTransferToAnyAgentAvailable) {
			Agent availableAgent = Agents.getInstance().getLongestWaitAgentSinceLastInteraction(
					tenantId, mediaType);
			if (availableAgent != null) {
				LOGGER.debug("Checking for any available agent. Assigning Interaction to agent directly");
				return availableAgent;
			}
			LOGGER.info("No agents are available");
		}
		return null;
	}

	/**
	 * Returns true when an agent was found and the assignment was started, so the caller skips
	 * queueing. It returns false when no agent was found.
	 */
	private static boolean assignInteractionToAgent(JSONObject header , long tenantId,
			Interaction interaction, JSONObject ivrState) {
		Agent agent = findAvailableAgent(header, tenantId,interaction);
		if (agent != null) {
			assignInteractionToAgent(interaction, tenantId, agent, header, ivrState, false);
			return true;
		}
		return false;
	}

	/**
	 * Assigns an interaction to a given agent unless it is a chat the client has already
	 * terminated.
	 */
	public static void assignInteractionToAgent(Interaction interaction,
			long tenantId, Agent agent, JSONObject header, JSONObject ivrState, boolean isBotAction) {
		// If Incoming chat abandoned, it shouldn't be assigned to agent.
		if (interaction.getMediatype() == MediaType.CHAT.getId() && interaction.getChatTerminated() == 1) {
			LOGGER.debug("Chat abandoned, so not assigning to agent");
		} else {
			// The agent receives the assignment before the ACD handler records it.
			sendAssignedInteractionToAgent(tenantId, interaction, agent.getId(),agent.getEmail());

			// Assign the item to agent.
			ACDEventsHandler.handleAssignItemToAgent(tenantId, interaction.getId(), agent.getId(),
					header, false, ivrState, isBotAction);
		}
	}
	
	/**
	 * Treats a chatbot's accept like an agent accept. An in-memory Agent with id -8000 and the
	 * bot's name stands in for the agent, and the bot name is stored on the interaction before the
	 * accept is sent.
	 */
	private static void handleChatBotAccepted(Long tenantId, JSONObject body) {
		String lvInteractionId = body.getString("interactionId");
		Interaction lvInteraction = InteractionSearch.getItem(tenantId, lvInteractionId, false);
		Agent agent = new Agent();
		String chatBotName = body.getString("botName");
		agent.setFive9UserId(-8000L);
		agent.setId(-8000L);
		agent.setChatName(chatBotName);
		Interaction.setItemGenericFieldValue(tenantId, lvInteractionId, "chatbotName", chatBotName);
		sendChatAcceptToChatClient(tenantId, Long.parseLong(lvInteraction.getSCCProfileId()), lvInteractionId, agent, lvInteraction);
	}

	/**
	 * A bot's response is parsed and passed only to the webhook, with -8000 as the sender id; no
	 * agent or client message is sent from here.
	 */
	private static void handleChatBotMessage(Long tenantId, JSONObject body) {
		String lvInteractionId = body.getString("interactionId");
		ChatMessage chatMessage = ChatMessage.parseChatMessage(tenantId, lvInteractionId, body, ChatMessage.FROM_AGENT);
		WebhookInvokerFactory.create(tenantId, lvInteractionId).invokeMessage(lvInteractionId, chatMessage, -8000L);
	}

	/**
	 * Broadcasts a database connection change as a system event. The payload holds the VCC tenant
	 * id, the lost flag and the data source type, and is sent to the agent-status exchange with an
	 * empty routing key.
	 */
	public static String sendSccDbStateChanged(Long tenantId,
			Long vccTenantId, boolean connectionLost,
			DatasourceType sourceType) {

		try {

			JSONObject message = new JSONObject();
			JSONObject payLoad = new JSONObject();
			payLoad.put("messageId", MessageType.MSG_SCC_SERVICE_STATE_CHANGED.getMsgId());
			payLoad.put("vccTenantId", vccTenantId);
			payLoad.put("dbConnectionLost", connectionLost);
			payLoad.put("dataSourceType", sourceType);
			message.put("context", getHeader(tenantId, EventType.SYSTEM_EVENTS ,
					MessageType.MSG_SCC_SERVICE_STATE_CHANGED.getMsgId(), "", "", true, 1 ,"" ));
			message.put("payLoad", payLoad);

			OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "",
					"five9.AGENT_STATUSES", message.toString());

			MessageServiceHelper.basicSend(obMsg);
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
		}
		return null;

	}


	/**
	 * Requests agents states from VCC
	 *
	 * @param tenantId - tenant id
	 * @param agentIds - agents collection
	 */

	public static void requestAgentsVccState(Long tenantId, Collection<Long> agentIds) {

		// Asks VCC for the full state of the given agents. Only agents without an outstanding
		// request are registered and included, and the reply comes back as
		// MSG_AGENT_FULL_VCC_STATE. A null or empty collection is only logged.
		if ((agentIds == null) || (agentIds.isEmpty())) {
			LOGGER.warn("Agents collection is empty");
			return;
		}

		// An agent is kept only if it had no pending entry in the VCC store and then none in the
		// ready store. Because of &&, the ready store is not touched when the VCC store already
		// had one. Example: [5, 6] with 6 already pending sends only [5].
		agentIds = agentIds.stream().filter(
				agentId -> pendingVccStateRequestStorage.registerRequest(tenantId, agentId) &&
						pendingReadyStateRequestStorage.registerRequest(tenantId, agentId)).collect(Collectors.toList());

		// When every agent already has a pending request, nothing is sent.
		if (agentIds.isEmpty()) {
			return;
		}

		try {

			LOGGER.info("agents count: {}", agentIds.size());

			JSONObject message = new JSONObject();
			JSONObject payLoad = new JSONObject();
			payLoad.put("agents", agentIds);
			message.put("context", getHeader(tenantId, EventType.AGENT_EVENTS ,
					MessageType.MSG_AGENT_REQUEST_FULL_VCC_STATE.getMsgId(), "", "", false, 1 , ""));
			message.put("payLoad", payLoad);

			// The request goes to the agent-status direct exchange with an empty routing key; the
			// extra true is passed on to OutBoundMessage.
			OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "",
					"five9.AGENT_STATUSES_DIRECT", message.toString(),
					true);

			MessageServiceHelper.basicSend(obMsg);


		} catch (Exception e) {

			LOGGER.error("Unexpected error", e);
		}

	}

	/**
	 * Runnable that sends one JSON body as an HTTP PATCH to the interaction service and logs the
	 * status code; it is queued by executeTask.
	 */
	private static class ProcessorTask implements Runnable {
		JSONObject json;
		String url;
		ProcessorTask(JSONObject json, String url) {
			this.json = json;
			this.url = url;
		}

		@Override
		public void run() {
			// If the body cannot be encoded, the error is logged and the request is still sent
			// without a body.
			HttpPatch httpPatch = new HttpPatch(url);
			try {
				httpPatch.setEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("json issues - json[{}]", json, e);
			}
			httpPatch.setHeader("accept", "application/json");
			httpPatch.setHeader("content-type", "application/json");
			// Each run builds its own HTTP client and closes it and the response afterwards; IO
			// errors are only logged with the URL.
			try (CloseableHttpClient client = HttpClientBuilder.create().build();
					CloseableHttpResponse lvResponse = client.execute(httpPatch)) {
				int lvStatusCode = lvResponse.getStatusLine().getStatusCode();
	            LOGGER.debug("Intx Svcs task execution result - url[{}], lvStatusCode: [{}]", url, lvStatusCode);
			} catch (IOException e) {
				 LOGGER.error("Problems sending to Intx Svcs - url[{}]", url, e);
			}
		}
	}

	/**
	 * Wraps the body and URL in a ProcessorTask that executeTask can queue.
	 */
	private static ProcessorTask newIntSvcsTask(JSONObject json, String url) {
		return new ProcessorTask(json, url);
	}

	/**
	 * Every task goes to the omni queue regardless of media type.
	 */
	private static void executeTask(ProcessorTask task, int mediaType) {
		executeOmniTask(task);
	}

	/**
	 * The task runs later on the executor returned by TaskServiceIntrx.getOmniQueueInstance, not
	 * on the caller's thread.
	 */
	private static void executeOmniTask(ProcessorTask task) {
		TaskServiceIntrx.getOmniQueueInstance().execute(task);
	}

	/**
	 * Remembers pending requests per tenant and user for a short time
	 */
	private static class PendingRequestStorage {

		/**
		 * Lifetime of a pending entry in seconds, counted from when it was written; a reply
		 * arriving later is no longer applied.
		 */
		private static final int CACHE_TIMEOUT_SEC = 30;

		/**
		 * Guava cache used as an expiring set; the value is always Boolean.TRUE and only the
		 * presence of the key matters.
		 */
		private Cache<String, Object> pendingRequestCache = CacheBuilder.newBuilder()
				.expireAfterWrite(CACHE_TIMEOUT_SEC, TimeUnit.SECONDS)
				.build();

		/**
		 * Joins the tenant and the user with an underscore; tenant 7 and user 15 give "7_15".
		 */
		private static String getKey(Long tenantId, Long userId) {
			return tenantId + "_" + userId;
		}

		/**
		 * Returns true and writes an entry when none is pending, and false when one already is or
		 * an id is null, so repeated requests within 30 seconds are not sent again.
		 */
		public boolean registerRequest(Long tenantId, Long userId) {
			if (tenantId == null || userId == null)
				return false;
			if (!isValid(tenantId, userId)) {
				pendingRequestCache.put(getKey(tenantId, userId), Boolean.TRUE);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Removes the entry so the pending part is not applied again; null ids are ignored.
		 */
		public void invalidate(Long tenantId, Long userId) {
			if (tenantId == null || userId == null)
				return;
			pendingRequestCache.invalidate(getKey(tenantId, userId));
		}

		/**
		 *
		 * @param tenantId - tenant id
		 * @param userId - user id
		 * @return true, when a request is already registered
		 */
		public boolean isValid(Long tenantId, Long userId) {
			// Despite its name, this reports whether a request is still pending. It is false for
			// null ids, after invalidate, and once the entry is 30 seconds old.
			if (tenantId == null || userId == null)
				return false;
			return pendingRequestCache.getIfPresent(getKey(tenantId, userId)) != null;
		}
	}

}
