/*
 * Consumes messages taken from an asynchronous queue and carries out the agent, supervisor, system
 * and admin work each one asks for. A caller first uses canHandleEvent to check the message type
 * against eventTypes, then calls handleEvent. handleEvent reads the header and body, fills the
 * logging context, starts a message-flow timer and dispatches on the MessageType to one private
 * handler. Most handlers follow the same path: look up the interaction and agent, change state
 * through the agent, DispositionHandler or the data service, then emit matching events to the
 * Kafka generator, analytics, search producer and Events bus before replying to the agent. The
 * handler keeps no state of its own beyond static constants, and one shared instance serves every
 * caller.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.event.InteractionEmailReplySentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToAgentEvent;
import com.syratec.agentconsole.event.model.AssignedToAgentMode;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.messageclient.OutboundSMSClientApi;
import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.AuthorContact;
import com.syratec.agentconsole.model.ChatAuthorContact;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ConversationType;
import com.syratec.agentconsole.model.CustomField;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionReply;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.InteractionTranfer;
import com.syratec.agentconsole.model.PreviewOfferStates;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Profiles;
import com.syratec.agentconsole.model.SOLRAuthorRequests;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.service.AuthorManagerService;
import com.syratec.agentconsole.service.FirstResponseService;
import com.syratec.agentconsole.service.SCCAdminRPCService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.transcript.service.TranscriptUtil;
import com.syratec.agentconsole.util.GroupData;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageFlowTimerUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DirectionType;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Instances are obtained only through getInstance; the private constructor and the holder class
 * keep it to a single object, and it has no instance fields, so concurrent calls share nothing
 * through it.
 */
public final class AsyncEventsHandler implements BaseMessageHandler {
    private final static String AUTHOR = "author";
    private final static String CONTACT = "contact";
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncEventsHandler.class);
    private final static String FILENAMES = "filenames";
    private final static String MSG_TO_ADDRESSES = "toAddresses";
    private final static String MSG_CC_ADDRESSES = "ccAddresses";
    private final static String MSG_BCC_ADDRESSES = "bccAddresses";
    private final static String FILESIZE = "fileSize";
    private final static String INTX_NOT_FOUND_MSG = "Interaction not found";
    /**
     * Upper and lower bounds applied in loadQueryBasedInteractions to the configured row limit of
     * the query-based bulk disposition query.
     */
    private static final int MAX_BULK_DISPOSITION_QUERY_LIMIT = 10_000;
    private static final int MIN_BULK_DISPOSITION_QUERY_LIMIT = 100;
    /**
     * Numeric code attached to the error reply sent to the agent when the outbound SMS could not
     * be handed to the messaging connector.
     */
    private static final long SMS_MESSAGE_DELIVERY_FAILED = 13035;

    /**
     * Membership in this set is all canHandleEvent checks, so a type must be both listed here and
     * given a case in handleEvent's switch to be processed. Each of the 25 types listed here has
     * such a case. The set is a mutable HashSet shared by all callers.
     */
    static final Set<MessageType> eventTypes =
        Stream.of(MessageType.AC_INTERNAL_SEND_AGENTS_STATUSES,
                MessageType.AC_INTERNAL_PROCESS_CHAT_TRANSCRIPT,
                MessageType.IS_AC_TERMINATE_BY_IVR,
                MessageType.OES_AC_AUTO_REPLY,
                MessageType.MSG_AGENT_CONTACT_CHANGE,
                MessageType.MSG_AGENT_CONTACT_CHANGE_WITH_CONTACT_UPDATE,
                MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL,
                MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL,
                MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS,
                MessageType.MSG_AGENT_SET_DISPOSITION,
                MessageType.MSG_PREVIEW_AGENT_ENGAGE,
                MessageType.MSG_PREVIEW_CUST_REJECT_ITEM,
                MessageType.MSG_PREVIEW_CUST_ACCEPT_ITEM,
                MessageType.MSG_PREVIEW_CUST_UPDATE_CONTACT,
                MessageType.MSG_PREVIEW_WITHDRAW_ITEM,
                MessageType.MSG_SUPERVISOR_SET_DISPOSITION,
                MessageType.MSG_SUPERVISOR_BULK_TRX_TO_AGENT,
                MessageType.MSG_SUPERVISOR_BULK_TRX_TO_GROUP,
                MessageType.MSG_SUPERVISOR_BULK_SET_DISPOSITION,
                MessageType.SCC_ADMIN_TOKEN_REFRESH_REQUEST,
                MessageType.SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_REQUEST,
                MessageType.MSG_SYSTEM_SET_CLOSE_DISPOSITION,
                MessageType.MSG_SYSTEM_CREATE_SMS_INTERACTION,
                MessageType.MSG_AGENT_PARK_EMAIL_INTERACTION,
                MessageType.MSG_AGENT_UNPARK_EMAIL_INTERACTION
        ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Private constructor.
     */
    private AsyncEventsHandler() {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the instance
     * is created lazily and every caller receives the same object without explicit locking.
     */
    private static class SingletonHolder {
        public static final AsyncEventsHandler INSTANCE = new AsyncEventsHandler();
    }

    /**
     * Get the instance.
     *
     * @return AsyncEventsHandler instance
     */
    public static AsyncEventsHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Decides by message type only: getEventType reads the numeric id, MessageType.fromMsgId maps
     * it, and the result is tested against eventTypes. The body is not inspected here.
     */
    @Override
    public boolean canHandleEvent(JSONObject textEvent) {
        return eventTypes.contains(MessageType.fromMsgId(getEventType(textEvent)));
    }

    /**
     * Common entry for every accepted message: the logging context and message-flow timer are set
     * up once here so each handler's log lines carry the tenant, interaction and user. Handlers
     * are expected to do their own error reporting to agents.
     */
    @Override
    public void handleEvent(JSONObject textEvent) {
        // getJSONObject throws JSONException when there is no header, and because this runs before
        // the try block that exception goes straight back to the caller without the timer being
        // started.
        JSONObject header = textEvent.getJSONObject("header");
        LOGGER.debug("Starting to process message from Async queue: header [{}]", header);
        long start = System.currentTimeMillis();
        int msgId = getEventType(textEvent);
        MessageType msgType = MessageType.fromMsgId(msgId);
        msgType.addLoggingContext();
        JSONObject body = JSONUtil.getJSONObject(textEvent, "body");
        String interactionId = JSONUtil.getString(body, "interactionId");
        // When the body has no userId, or it cannot be read, the default of -1 is what the logging
        // context records.
        Long userId = JSONUtil.getLong(body, "userId", -1L, true);
        Long tenantId = JSONUtil.getLong(header, "tenantId", -1L, true);
        // Set before dispatch so that every log line written by the chosen handler carries these
        // three fields.
        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
        LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
        LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);

        // Started before the try so that the finally block always has a running timer to stop,
        // whatever path the switch takes.
        MessageFlowTimerUtil.startMsgFlowTimer(msgType);
        try {
            // For any type in eventTypes a case matches, so the default branch is reached only
            // when handleEvent is called for a type canHandleEvent would have rejected.
            switch (msgType) {
                case AC_INTERNAL_SEND_AGENTS_STATUSES:
                    sendAllAgentsStatusesToAgent(textEvent);
                    break;
                case AC_INTERNAL_PROCESS_CHAT_TRANSCRIPT:
                    handleChatTranscriptRequest(textEvent);
                    break;
                case MSG_AGENT_ITEM_REPLY_TO_EMAIL:
                    handleAgentReplyToEmail(textEvent);
                    break;
                case MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL:
                    handleAgentSubmitEmail(textEvent);
                    break;
                case MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS:
                    handleAgentSubmitOutboundSMS(textEvent);
                    break;
                case MSG_SYSTEM_CREATE_SMS_INTERACTION:
                    handleCreateSMSInteraction(textEvent);
                    break;
                case MSG_AGENT_SET_DISPOSITION:
                    handleAgentSetDisposition(textEvent);
                    break;
                case MSG_AGENT_PARK_EMAIL_INTERACTION:
                    handleAgentParkEmailInteraction(textEvent, tenantId);
                    break;
                case MSG_AGENT_UNPARK_EMAIL_INTERACTION:
                    handleAgentUnparkEmailInteraction(textEvent, tenantId);
                    break;
                case MSG_SUPERVISOR_SET_DISPOSITION:
                    handleSupervisorSetDisposition(textEvent);
                    break;
                case MSG_SYSTEM_SET_CLOSE_DISPOSITION:
                    handleSystemSetCloseDisposition(textEvent);
                    break;
                case MSG_PREVIEW_WITHDRAW_ITEM:
                    handlePreviewChatWithdraw(textEvent);
                    break;
                case MSG_PREVIEW_CUST_REJECT_ITEM:
                    handlePreviewChatOfferRejected(textEvent);
                    break;
                case MSG_PREVIEW_CUST_ACCEPT_ITEM:
                    handlePreviewChatOfferAccepted(textEvent);
                    break;
                case MSG_PREVIEW_AGENT_ENGAGE:
                    handlePreviewChatOfferEngage(textEvent);
                    break;
                case MSG_PREVIEW_CUST_UPDATE_CONTACT:
                    handlePreviewChatUpdateContact(textEvent);
                    break;
                case IS_AC_TERMINATE_BY_IVR:
                    handleTerminateByIVR(textEvent);
                    break;
                case OES_AC_AUTO_REPLY:
                    handleIVREmailAutoReply(textEvent);
                    break;
                case MSG_AGENT_CONTACT_CHANGE:
                    handleInteractionContactChange(textEvent);
                    break;
                case MSG_AGENT_CONTACT_CHANGE_WITH_CONTACT_UPDATE:
                    handleContactUpdate(textEvent);
                    break;
                case MSG_SUPERVISOR_BULK_TRX_TO_AGENT:
                case MSG_SUPERVISOR_BULK_TRX_TO_GROUP:
                case MSG_SUPERVISOR_BULK_SET_DISPOSITION:
                    // The three supervisor bulk types share one handler, which receives the raw
                    // msgId and switches on it again to choose the action.
                    handleSupervisorBulkAction(msgId, textEvent);
                    break;
                case SCC_ADMIN_TOKEN_REFRESH_REQUEST:
                    handleAccessTokenRefresh(textEvent);
                    break;
                case SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_REQUEST:
                    handleQueryBasedBulkDisposition(textEvent);
                    break;
                default:
                    LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, msgId);
                    LOGGER.warn("Unknown Msg Type: {}", msgId);
            }
        } catch (JSONException e) {
            LOGGER.error("Error while handling message", e);
        } finally {
            // The elapsed time is stored in the logging context before the last debug line, so
            // that line reports how long the whole message took.
            long elapsedTime = System.currentTimeMillis() - start;
            LoggingContext.setLogContext(LoggingContext.Field.ELAPSED_TIME, elapsedTime);
            MessageFlowTimerUtil.stopMsgFlowTimer();
            LOGGER.debug("Finished handling event");
        }
    }

    /**
     * Unlike most handlers, this one reads tenantId, tokenId and requestId from the body rather
     * than the header. The requestId serves as the correlation id for the completion notice sent
     * back to the admin service.
     */
    private void handleAccessTokenRefresh(JSONObject message) {
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        Long tenantId = JSONUtil.getLong(body, "tenantId");
        Long tokenId = JSONUtil.getLong(body, "tokenId");
        String correlationId = JSONUtil.getString(body, "requestId");

        // Each missing field is logged on its own so one log pass shows every absent value, but
        // the checks do not stop the method; the combined condition below does.
        if (tenantId == null) {
            LOGGER.error("Tenant id is null");
        }
        if (tokenId == null) {
            LOGGER.error("Token id is null");
        }
        if (correlationId == null) {
            LOGGER.error("Correlation id is null");
        }

        // When any of the three values is missing no notice is sent at all, since there is no
        // complete key to report against. Otherwise exactly one notice follows.
        if (tenantId != null && tokenId != null && correlationId != null) {
            // Stays false unless the token is found and refreshToken returns without throwing.
            // Example: an unknown tokenId logs "Token not found" and the notice reports false.
            boolean result = false;

            TokenManager tokenManager = SccAppContextUtil.getService(TokenManager.class);
            try {
                Token token = tokenManager.getToken(tenantId, tokenId);
                if (token == null) {
                    LOGGER.error("Token not found: {}", tokenId);
                } else {
                    tokenManager.refreshToken(token);
                    result = true;
                }
            } catch (Exception e) {
                // A failed lookup or refresh is logged and swallowed so the completion notice
                // below still goes out, carrying false.
                LOGGER.error(e.getMessage(), e);
            }

            SccAppContextUtil.getService(SCCAdminRPCService.class).notifyTokenRefreshCompleted(tenantId, correlationId, result);
        }
    }

    /**
     * Builds a SQL query for unresponded interactions of one tenant and profile, narrowed by the
     * optional filters in parameters, and returns a map of interaction id to workedById. It
     * returns null on any exception so the caller can tell failure apart from an empty result.
     */
    private Map<String, Long> loadQueryBasedInteractions(Long tenantId, Long profileId, JSONObject parameters) {
        Map<String, Long> interactions = new HashMap<>();

        try {
            StringBuilder builder = new StringBuilder("select id, workedById from socialitems");
            builder.append(" where tenantId = ? and profileId = ? and wasResponded = 0");
            // Rows whose submediaType is null are kept; only the submediaType value 101 is
            // excluded.
            builder.append(" and (submediaType is null or submediaType != ").append(101).append(")");

            // A positive mediaType selects that media type alone; a missing or non-positive value,
            // which defaults to -1, instead excludes media type 5000 and keeps all others.
            int mediaType = JSONUtil.getInt(parameters, "mediaType", -1);
            if (mediaType > 0) {
                builder.append(" and mediaType = ").append(mediaType);
            } else {
                builder.append(" and mediaType != ").append(5000);
            }

            // startTime and endTime are inclusive bounds on datePublished, and each is applied
            // only when positive. Example: startTime 1000 and endTime 0 produce only
            // "datePublished >= 1000".
            long startTime = JSONUtil.getLong(parameters, "startTime", 0L);
            if (startTime > 0) {
                builder.append(" and datePublished >= ").append(startTime);
            }

            long endTime = JSONUtil.getLong(parameters, "endTime", 0L);
            if (endTime > 0) {
                builder.append(" and datePublished <= ").append(endTime);
            }

            // A userId of 0 or less, the default, leaves the owner unfiltered.
            long userId = JSONUtil.getLong(parameters, "userId", 0L);
            if (userId > 0) {
                builder.append(" and workedById = ").append(userId);
            }

            // The ids are converted to longs before being joined, so the IN list holds only
            // numbers. Example: groupsIds [3,7] produces " and groupId in (3,7)".
            JSONArray jsonGroupsIds = JSONUtil.getJSONArrayFromString(parameters, "groupsIds");
            if (jsonGroupsIds != null) {
                String ids = Arrays.stream(JSONUtil.convertToLongsArray(jsonGroupsIds))
                        .map(Object::toString)
                        .collect(Collectors.joining(","));
                builder.append(" and groupId in (").append(ids).append(")");
            }

            // The configured limit is clamped into the range 100 to 10,000. Examples: a setting of
            // 50 becomes 100, 20000 becomes 10,000, and with no setting the default 10,000 is
            // used.
            int limit = SccAppContextUtil.getService(SccAppConfigService.class)
                    .getAppSvcSetting("agentconsole")
                    .getInt("bulk_disposition_query_limit", MAX_BULK_DISPOSITION_QUERY_LIMIT);
            limit = Math.min(limit, MAX_BULK_DISPOSITION_QUERY_LIMIT);
            limit = Math.max(limit, MIN_BULK_DISPOSITION_QUERY_LIMIT);
            builder.append(" LIMIT ").append(limit);

            LOGGER.debug("query[{}]", builder);
            // tenantId and profileId are not appended to the text; they are passed separately to
            // the data service to fill the two placeholders.
            interactions = SccAppContextUtil.getService(SCCDataService.class).loadItemsByIdAndWorkedByIdUsingQuery(tenantId, profileId, builder.toString());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any failure while building or running the query yields null, which
            // handleQueryBasedBulkDisposition reports as a failed start.
            return null;
        }
        return interactions;
    }

    /**
     * Handles an admin request to set one disposition on every interaction matched by a query. The
     * admin service is told whether the job started, and with which ids, before any interaction is
     * changed, and no completion result is reported from here.
     */
    private void handleQueryBasedBulkDisposition(JSONObject message) {
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        JSONObject parameters = JSONUtil.getJSONObject(body, "parameters");

        Long tenantId = JSONUtil.getLong(body, "tenantId");
        String correlationId = JSONUtil.getString(body, "requestId");
        Long profileId = JSONUtil.getLong(parameters, "profileId");
        Long dispositionId = JSONUtil.getLong(parameters, "dispositionId");

        LOGGER.debug("message[{}]", message);

        // Without a tenant or correlation id there is nothing to address a notice to, so the
        // method returns silently.
        if (tenantId == null || correlationId == null) {
            LOGGER.error("Parameter tenantId or correlationId are missing or null");
            return;
        }

        // From this point every exit sends exactly one start notice: false with an empty set for
        // bad parameters or a failed query, true with the ids otherwise.
        if (profileId == null || dispositionId == null) {
            LOGGER.error("Parameter profileId or dispositionId are missing or null");
            SccAppContextUtil.getService(SCCAdminRPCService.class).notifyQueryBasedBulkDispositionStarted(tenantId, correlationId, false, Collections.emptySet());
            return;
        }

        Map<String, Long> interactions = loadQueryBasedInteractions(tenantId, profileId, parameters);
        if (interactions == null) {
            SccAppContextUtil.getService(SCCAdminRPCService.class).notifyQueryBasedBulkDispositionStarted(tenantId, correlationId, false, Collections.emptySet());
            return;
        }

        LOGGER.debug("founded ids[{}]", interactions);
        // Defaults used when the parameters leave them out: systemActionId -1, isClose true,
        // isUnifiedDisposition false and closingUserId 0. A closingUserId of 0 means no
        // interaction is reassigned before disposition.
        long systemActionId = JSONUtil.getLong(parameters, "systemActionId", -1L);
        // The notice is sent with interactions.keySet() before processing, so an empty match still
        // reports a successful start with no ids.
        SccAppContextUtil.getService(SCCAdminRPCService.class).notifyQueryBasedBulkDispositionStarted(tenantId, correlationId, true, interactions.keySet());
        boolean isClose = JSONUtil.getBoolean(parameters, "isClose", true);
        boolean isUnifiedDisposition = JSONUtil.getBoolean(parameters, "isUnifiedDisposition", false);

        long closingUserId = JSONUtil.getLong(parameters, "closingUserId", 0L);
        processQueryBasedBulkDisposition(tenantId, interactions, isUnifiedDisposition, dispositionId, isClose, closingUserId, systemActionId);
    }

    /**
     * Reassigns the interaction from its current owner to the new owner and emits the related events.
     */
    private static void changeInteractionOwner(Long tenantId, String interactionId, long currentOwner, long newOwner) {
        // The raw ids are used for storage and for the in-memory Agents lookup, while the ids
        // converted through IDConvertor are the ones placed on every emitted event.
        boolean ownerChanged = false;
        Long vccCurrentOwner = IDConvertor.getInstance().getSCCUserId(tenantId, currentOwner);
        Long vccNewOwner = IDConvertor.getInstance().getSCCUserId(tenantId, newOwner);
        // The new owner is written before the interaction is loaded, so the reloaded interaction
        // already carries it when it is attached to the events below.
        SccAppContextUtil.getService(SCCDataService.class).setWorkedById(tenantId, true, newOwner, interactionId);
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
        // One timestamp is shared by the exit-queue, accepted and assigned events so that they
        // line up in time.
        Instant sharedTimestamp = Instant.now();
        // An owner of 1 or less, for example 0 or -1, takes the unassigned branch; any larger id
        // is treated as an agent handing the item over.
        if (currentOwner > 1L) { // It's not discarded by agent but transferred
            // The previous agent's in-memory counters are reduced only when that agent is
            // currently loaded in Agents; otherwise only the events are sent.
            Agent currentAgent = Agents.getInstance().getAgent(tenantId, currentOwner);
            if (currentAgent != null) {
                currentAgent.removeCount(interaction.getMediatype(), interaction.getInitialVideo());
                Agents.getInstance().updateCurrentStatusOfAgent(currentAgent);
            }
            ownerChanged = true;

            KafkaEventGenerator.getInstance().sendInteractionTransferred2AgentEvent(tenantId, interaction, vccCurrentOwner, vccNewOwner);
            Events.send(new InteractionTransferredToAgentEvent(interaction, tenantId, vccCurrentOwner, vccNewOwner));

            SearchKafkaProducer.getInstance().sendInteractionTransferedToAgentEvent(tenantId, interaction, vccNewOwner);
        } else { // it's unassigned
            // An unassigned interaction was still queued, so it is terminated in the ACD and
            // emitted as answered and leaving the queue before the assignment events below.
            AgentEventsHandler.sendInteractionTerminateToACD(tenantId, interaction.getId(), interaction.getMediatype());
            KafkaEventGenerator.getInstance().sendInteractionAnsweredEvent(tenantId, interaction, vccNewOwner);
            KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, interaction, sharedTimestamp);
            SearchKafkaProducer.getInstance().sendInteractionAssignedEvent(tenantId, interaction, vccNewOwner);
        }
        // The owner is written again after the branch-specific events, so both paths end with
        // newOwner stored as workedById.
        SccAppContextUtil.getService(SCCDataService.class).setWorkedById(tenantId, true, newOwner, interactionId);

        // These events run for both branches, in offered, accepted, assigned, transfer-completed,
        // ended order, with the previous owner on the accepted, transfer and ended events.
        KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, interaction, vccNewOwner, false);
        KafkaEventGenerator.getInstance().sendInteractionAgentAcceptedEvent(tenantId, interaction, vccCurrentOwner, false, sharedTimestamp);
        KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(tenantId, interaction, vccNewOwner, true, false, sharedTimestamp);
        KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(tenantId, interaction, vccCurrentOwner, true);
        KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, interaction, vccCurrentOwner);
        Events.send(new InteractionAssignedToAgentEvent(interaction, tenantId, vccNewOwner, AssignedToAgentMode.ACD));
        // The chat-specific record is reset to list the new owner as its only user.
        HandleChatMessages.updateChatSpecificData(tenantId, interactionId, 0, new JSONArray().put(vccNewOwner));

        // Only a real hand-over from another agent is saved as a transfer record and reported to
        // analytics as a transfer; an unassigned item is reported as an assignment instead.
        if (ownerChanged ) {
            new InteractionTranfer(interactionId, currentOwner, newOwner, -1, tenantId,
                Long.parseLong(interaction.getSCCProfileId()), interaction.getMediatype(), interaction.getSccGroupId()).saveTransfer();
            VCCAnalyticsEventGenerator.getInstance().submitTransferToAgent(tenantId, interactionId, vccCurrentOwner, vccNewOwner, -1L);
        } else {
            VCCAnalyticsEventGenerator.getInstance().submitAssignedToAgent(tenantId, interactionId, vccNewOwner, System.currentTimeMillis());
        }
    }

    /**
     * Reassigns each matched interaction to the closing user when needed, then runs one
     * QueryBasedBulkDispositionAction over the whole set. Any exception, including one raised
     * while reassigning, stops the loop, is logged, and means the action does not run.
     */
    private static void processQueryBasedBulkDisposition(Long tenantId, Map<String, Long> interactions,
                                                         boolean isUnifiedDisposition, long dispositionId, boolean isClose, long closingUserId, long systemActionId) {
        try {
            JSONObject body = new JSONObject();
            JSONArray items = new JSONArray();

            for (Map.Entry<String, Long> entry : interactions.entrySet()) {
                // Example: with closingUserId 42 and entries {a: 42, b: 7}, only b is reassigned,
                // but both a and b are added to items and dispositioned.
                if (closingUserId > 0 && entry.getValue() != closingUserId) { // only reassign interactions not owned by the closing user
                    changeInteractionOwner(tenantId, entry.getKey(), entry.getValue(), closingUserId);
                }

                JSONObject object = new JSONObject();
                object.put("interactionId", entry.getKey());
                items.put(object);
            }

            body.put("dispositionId", dispositionId);
            // The flags are sent as 1 or 0, as QueryBasedBulkDispositionAction reads them.
            body.put("is_unified_disposition", isUnifiedDisposition ? 1 : 0);
            body.put("isClose", isClose ? 1 : 0);
            // The closing user is sent as agentId even when it is 0, in which case no reassignment
            // took place.
            body.put("agentId", closingUserId);
            body.put("items", items);

            // A negative user id and a null email are passed as the actor because this request
            // comes from the system rather than from an agent session.
            new QueryBasedBulkDispositionAction(tenantId, -1L, null, systemActionId).execute(body);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }


    /**
     * Send all agents statuses to the agent.
     */
    private static void sendAllAgentsStatusesToAgent(JSONObject message) {
        // Both ids come from the header, and Agents.sendAllAgentsStatusesToAgent sends the
        // statuses to that user.
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        Long tenantId = JSONUtil.getLong(header, "tenantId");
        Long userId = JSONUtil.getLong(header, "userId");

        Agents.getInstance().sendAllAgentsStatusesToAgent(tenantId, userId);
    }

    /**
     * Builds and saves the customer chat transcript for the interaction named in the body; an
     * unknown interaction is ignored without a reply.
     */
    private static void handleChatTranscriptRequest(JSONObject message) {
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String interactionId = JSONUtil.getString(body, "interactionId");
        Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

        if (interaction != null) {
            HandleChatMessages.processCustomerChatTranscript(tenantId, interaction);
        }
    }

    /**
     * Sends a new email on behalf of an agent and tells the agent and any conferenced supervisors
     * the outcome. Validation requires tenantId, userId and email in the header and toAddresses
     * and profileId in the body; replyMsg, authorName and title must also be present, or
     * body.getString throws and the catch sends an error.
     */
    private static void handleAgentSubmitEmail(JSONObject message) {
        String lvInteractionId = null;
        Long lvDispositionId = null;
        // Starts at -1 so the catch block can still address its error when the failure happens
        // before the header userId is parsed.
        Long lvUserId = -1L;
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        if (!validateJSONMsg(header, body)) {
            LOGGER.debug("Error parsing message [{}]", message);
            return;
        }

        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String fromEmail = JSONUtil.getString(header, "email");
        String userId = JSONUtil.getString(header, "userId");

        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
        LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);

        try {
            String lvReplyMsg = body.getString("replyMsg");
            Long lvProfileId = JSONUtil.getLong(body, "profileId", -1L, true);
            // The disposition is left null when the key is absent; when the key exists but cannot
            // be read as a long it falls back to the not-defined disposition.
            if (body.has("dispositionId")) {
                lvDispositionId = JSONUtil.getLong(body, "dispositionId", (long) DispositionType.DISPOSITION_NOT_DEFINED.getId(), true);
            }

            String lvAuthorName = body.getString("authorName");
            String lvTOAddresses = body.getString(MSG_TO_ADDRESSES);
            String lvCCAddresses = JSONUtil.getString(body, MSG_CC_ADDRESSES);
            String lvBCCAddresses = JSONUtil.getString(body, MSG_BCC_ADDRESSES);
            String lvTitle = body.getString("title");

            JSONArray lvListOfAttachments;
            if (body.has(FILENAMES)) {
                lvListOfAttachments = JSONUtil.getJSONArrayFromString(body, FILENAMES);
            } else {
                lvListOfAttachments = JSONUtil.getJSONArrayFromString(body, "fileUploads");
            }
            // As in the reply: an empty array when neither attachment key is present.
            if (lvListOfAttachments == null) {
                lvListOfAttachments = new JSONArray();
            }
            // The profile id from the message is translated with Tenants.getSCCProfileId; the
            // translated id is what submitEmail and the conference copy receive.
            Long sccProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);

            LOGGER.debug("user[{}], sccProfileId[{}] ",
                fromEmail, sccProfileId);

            lvUserId = Long.parseLong(userId);
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvUserId, fromEmail, MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL.getMsgId(), EventType.INTERACTION_EVENTS);
            // An unknown or inactive agent ends the handler with no reply and no error message.
            if (lvAgent == null) {
                return;
            }

            lvInteractionId = body.getString("interactionId");
            String authorId = JSONUtil.getString(body, "authorId");

            // Send the new email
            int lvResult = lvAgent.submitEmail(lvInteractionId, lvReplyMsg, sccProfileId,
                lvDispositionId, lvAuthorName, lvTitle, lvTOAddresses, lvListOfAttachments,
                lvCCAddresses, lvBCCAddresses, authorId);

            // Save the email transcript
            processCustomerEmailTranscript(tenantId, lvProfileId, lvInteractionId, fromEmail, lvTOAddresses, false);

            // Only a result of exactly 1 counts as success; any other value sends an error with
            // status 0 to the agent.
            if (lvResult == 1) {
                LOGGER.debug("SUCCESS interactionId[{}] ",
                    lvInteractionId);

                // And reply to agent
                JSONObject replyMessage = new JSONObject();
                ClientMessage replyMessageBody = ToClientConverter.reply(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL.getMsgId(), lvInteractionId);

                // The reply header carries status 1 and the interaction id, as the error path
                // carries status 0.
                replyMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL.getMsgId(),
                    lvUserId, fromEmail, false, 1, lvInteractionId));
                replyMessage.put("payLoad", replyMessageBody.toJSON());

                AgentEventsHandler.sendMessageToAgent(tenantId, lvUserId, replyMessage.toString());

                // And to conference
                InteractionReply email = InteractionReply.createCurrentInteractionReply
                    (lvInteractionId,
                        lvReplyMsg, sccProfileId, lvAuthorName, lvTitle, lvUserId);
                email.setToAddresses(lvTOAddresses);
                email.setCcAddresses(lvCCAddresses);
                email.setBccAddresses(lvBCCAddresses);
                email.setAttachmentsFromJsonArray(lvListOfAttachments);
                JSONObject emailMessage = getEmailJson(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL.getMsgId(),
                    fromEmail, tenantId, lvInteractionId, email, userId);
                HandleSupervisorMessages.sendMessageToConferenceSupervisor(tenantId,
                    lvInteractionId, emailMessage);
            } else {
                LOGGER.debug("ERROR interactionId[{}], lvResult[{}]",
                    lvInteractionId, lvResult);

                AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL.getMsgId(),
                    lvUserId, fromEmail, false, 0, lvInteractionId);
            }
        } catch (Exception e) {
            LOGGER.error("Invalid message", e);
            AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL.getMsgId(),
                lvUserId, fromEmail, false, 0, lvInteractionId);
        }
    }

    /**
     * Creates an outbound SMS chat for an agent, tries to hand the message to the messaging
     * connector, and then always closes the interaction with a disposition and reports to the
     * agent. Only a closed disposition is accepted: with isClose false, or with no agent found,
     * the interaction is never created and a chat error is returned.
     */
    private static void handleAgentSubmitOutboundSMS(JSONObject smsMessage) {
        JSONObject header = JSONUtil.getJSONObject(smsMessage, "header");
        JSONObject body = JSONUtil.getJSONObject(smsMessage, "body");
        long tenantId = JSONUtil.getLong(header, "tenantId");
        long userId = JSONUtil.getLong(header, "userId");
        // A missing campaignId becomes -1, and Tenants.getSCCProfileId turns it into the profile
        // used for the new chat.
        long vccCampaingId = JSONUtil.getLong(body, "campaignId", -1L);
        boolean isClosedDisposition = JSONUtil.getBoolean(body, "isClose", true);
        long dispositionId = JSONUtil.getLong(body, "dispositionId", (long) DispositionType.DISPOSITION_NOT_DEFINED.getId());
        // This is computed from the requested dispositionId. It is computed again if the id is
        // later replaced by DISPOSITION_DROPPED.
        boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
        String interactionId = body.getString("interactionId");
        String textMessage = JSONUtil.getString(body, "message");
        String phoneNumber = JSONUtil.getString(body, "number");
        Long profileId = Tenants.getSCCProfileId(tenantId, vccCampaingId);

        Agent agent = Agents.getInstance().getAgent(
            tenantId,
            userId,
            "",
            MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId(),
            EventType.INTERACTION_EVENTS);

        if ((agent != null) && (isClosedDisposition)) {
            JSONArray users = new JSONArray();
            // The recipients list starts with one of the agent's ids; the agent's getId value is
            // appended only after the chat has been created.
            users.put(agent.getFive9UserId());

            ChatMessage chatMessage = null;
            Interaction interaction = null;
            boolean sendToMCS = false;
            try {
                Interaction tmpInteraction = createOutboundSMSChat(tenantId, interactionId, profileId, agent.getId(),
                    phoneNumber, textMessage, body);
                // A null here means creation failed inside createOutboundSMSChat, which has
                // already logged why; the agent receives a chat error and nothing else happens.
                if (tmpInteraction == null) {
                    HandleChatMessages.sendChatError(tenantId, interactionId,
                        MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId());
                    return;
                }
                users.put(agent.getId());

                chatMessage = new ChatMessage(interactionId, Utilities.getMessageId(agent.getFive9UserId()),
                    agent.getChatName(), ChatMessage.TYPE_TEXT, textMessage, ChatMessage.FROM_AGENT, tenantId, agent.getId(), users,
                    null, null, null, null);
                chatMessage.setAttachments(body.optJSONArray("attachments"));
                HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);

                // The interaction is loaded again after the chat message is stored, and is flagged
                // as not inbound on that loaded copy only.
                interaction = InteractionSearch.getItem(tenantId, interactionId, false);
                interaction.setInbound(false);

            } catch (Exception ex) {
                LOGGER.debug("handleAgentSubmitOutboundSMS: Can not create or update interaction [id={}] for outbound SMS due to exception.",
                    interactionId, ex);
                JSONObject replyMessage = new JSONObject();
                replyMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS,
                    MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId(),
                    userId, agent.getChatName(), false, 0, interactionId));
                ClientMessage replyMessageBody = ToClientConverter.error(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId(), interactionId);
                replyMessage.put("payLoad", replyMessageBody.toJSON());
                AgentEventsHandler.sendMessageToAgent(tenantId, userId, replyMessage.toString());
                return;
            }

            try {
                // The messaging connector is told the disposition is closed, since only closed
                // dispositions reach this point.
                sendToMCS = sendOutboundSMSMessageToExternalService(tenantId, vccCampaingId, interaction,
                    true, phoneNumber, chatMessage);
                if (!sendToMCS) {
                    LOGGER.debug("Failed to send request to MCS and start chat for interaction [id={}]",
                        interaction.getId());
                } else {
                    LOGGER.debug("Request to start interaction [id={}] SMS chat was sent to MCS",
                        interaction.getId());
                }
            } catch (Exception ex) {
                LOGGER.debug("Failed to send request to MCS and start chat for interaction [id={}]",
                    interaction.getId(), ex);
            }

            // When the hand-off fails the requested disposition is replaced by the dropped
            // disposition and the unified flag is recomputed for it. Example: requested id 12 with
            // a failed send is stored as the dropped id, and the agent sees an error.
            dispositionId = sendToMCS ? dispositionId : DispositionType.DISPOSITION_DROPPED.getId();
            isUnifiedDisposition = sendToMCS ? isUnifiedDisposition : DispositionHandler.isVCCDispositionId(tenantId, dispositionId);

            // The first-response time is recorded as the current time in seconds whether or not
            // the send succeeded.
            SccAppContextUtil.getService(FirstResponseService.class).insertFirstResponseTime(
                tenantId, interaction.getId(), System.currentTimeMillis() / 1000, agent.getId(), profileId);

            HandleChatMessages.processCustomerChatTranscript(tenantId, interaction);
            String setDispositionQuery = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
            DispositionHandler.setDisposition(setDispositionQuery, tenantId, interactionId, dispositionId, isUnifiedDisposition);

            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, agent.getFive9UserId(), dispositionId);
            Events.send(new InteractionDispositionedEvent(interaction, tenantId));

            // The in-memory disposition time is set to the publish time before analytics reads the
            // interaction.
            interaction.setDispositionTime(interaction.getDatePublishedAsLong());

            // The contact email is chosen from the interaction's author, then from
            // body.author.contact.email, and if both are blank it is a synthetic address built
            // from the phone number.
            String contactEmail = interaction.getmAuthor().getEmail();
            if (StringUtils.isBlank(contactEmail)) {
                contactEmail = getAuthorEmail(body);
            }
            if (StringUtils.isBlank(contactEmail)) {
                contactEmail = phoneNumber + "@anonymous.com";
            }
            VCCAnalyticsEventGenerator.getInstance().submitSetClosedDispositionForComposedEmailAndSMS(
                tenantId, interaction, agent.getFive9UserId(), dispositionId, isUnifiedDisposition, -1L, contactEmail);

            SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, dispositionId, 1, agent.getId());

            JSONObject replyMessage = new JSONObject();
            replyMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId(),
                userId, agent.getChatName(), false, sendToMCS ? 1 : 0, interactionId));
            ClientMessage replyMessageBody;
            if (sendToMCS) {
                replyMessageBody
                    = ToClientConverter.reply(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId(), interactionId);
            } else {
                replyMessageBody
                    = ToClientConverter.error(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId(), interactionId,
                    SMS_MESSAGE_DELIVERY_FAILED);
            }
            replyMessage.put("payLoad", replyMessageBody.toJSON());

            AgentEventsHandler.sendMessageToAgent(tenantId, userId, replyMessage.toString());
        } else {
            LOGGER.debug("handleAgentSubmitOutboundSMS: Can not create interaction [id={}]. Agent [id={}] is not active or open disposition was used.",
                interactionId, userId);
            HandleChatMessages.sendChatError(tenantId, interactionId,
                MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS.getMsgId());
        }
    }

    /**
     * Creates an SMS interaction on behalf of the system and closes it at once. There is no agent
     * check and no call to the messaging connector. Defaults are userId -9000 and the SMS-sent
     * disposition, and the chat message is sent as "System" from the server with no recipient
     * list.
     */
    private static void handleCreateSMSInteraction(JSONObject smsMessage) {
        JSONObject header = JSONUtil.getJSONObject(smsMessage, "header");
        JSONObject body = JSONUtil.getJSONObject(smsMessage, "body");
        long tenantId = JSONUtil.getLong(header, "tenantId");
        long userId = JSONUtil.getLong(header, "userId", -9000L);
        long vccCampaingId = JSONUtil.getLong(body, "campaignId", -1L);
        long dispositionId = JSONUtil.getLong(body, "dispositionId", (long) DispositionType.DISPOSITION_SMS_SENT.getId());
        boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
        String interactionId = body.getString("interactionId");
        String textMessage = JSONUtil.getString(body, "message");
        String phoneNumber = JSONUtil.getString(body, "number");
        Long profileId = Tenants.getSCCProfileId(tenantId, vccCampaingId);

        Interaction interaction = null;
        try {
            // Any failure to create or store the chat logs and returns without emitting events,
            // and no reply is sent because no agent is waiting.
            if (createOutboundSMSChat(tenantId, interactionId, profileId, userId, phoneNumber, textMessage, body) == null) {
                LOGGER.error("Can not create interaction [id={}] for outbound SMS", interactionId);
                return;
            }
            ChatMessage chatMessage = new ChatMessage(interactionId, Utilities.getMessageId(userId),
                "System", ChatMessage.TYPE_TEXT, textMessage, ChatMessage.FROM_SERVER, tenantId, userId, null, null, null, null, null);
            chatMessage.setAttachments(body.optJSONArray("attachments"));
            HandleChatMessages.updateChatData(tenantId, chatMessage.getId(), chatMessage);

            interaction = InteractionSearch.getItem(tenantId, interactionId, false);
        } catch (Exception ex) {
            LOGGER.error("Can not create or update interaction [id={}] for outbound SMS due to exception.",
                interactionId, ex);
            return;
        }
        // Guards the reload after creation; without the interaction none of the later events can
        // be built.
        if (interaction == null) {
            LOGGER.error("No interaction[{}] found", interactionId);
            return;
        }
        SccAppContextUtil.getService(FirstResponseService.class).insertFirstResponseTime(tenantId, interaction.getId(),
            System.currentTimeMillis() / 1000, userId, profileId);

        HandleChatMessages.processCustomerChatTranscript(tenantId, interaction);
        String setDispositionQuery = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
        DispositionHandler.setDisposition(setDispositionQuery, tenantId, interactionId, dispositionId, isUnifiedDisposition);

        // Unlike the agent path, this one also emits an exit-queue event before the disposition
        // events.
        KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, interaction, Instant.now());
        KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, userId, dispositionId);
        VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, interaction, userId, dispositionId,
            isUnifiedDisposition, -1L);

        Events.send(new InteractionDispositionedEvent(interaction, tenantId));

        SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, dispositionId, 1, userId);
    }

    /**
     * Posts one outbound SMS to the messaging connector for the tenant's domain and reports
     * whether it was accepted. It returns false when no client is available or the call fails, and
     * true only for a response code below 300.
     */
    private static boolean sendOutboundSMSMessageToExternalService(Long tenantId, Long campaingId, Interaction interaction,
                                                                   boolean isClosedDisposition, String phoneNumber,
                                                                   ChatMessage chatMessage) {
        Long domainId = Tenants.getVCCDomainId(tenantId);
        OutboundSMSClientApi outboundSMSClientApi = Utilities.getCloudService(OutboundSMSClientApi.class, domainId);
        if (outboundSMSClientApi == null) {
            LOGGER.error("Failed to create Messaging Connector Service Client. Skip sending outbound SMS.");
            return false;
        }
        HashMap<String, Object> outboundMessage = new HashMap<>();
        // The interaction id serves as both the conversation id and the correlation id, so
        // connector callbacks can be matched back to the interaction.
        outboundMessage.put("conversationId", interaction.getId());
        outboundMessage.put("correlationId", interaction.getId());
        outboundMessage.put("timestamp", System.currentTimeMillis());
        outboundMessage.put("text", chatMessage.getContent());
        outboundMessage.put("to", phoneNumber);
        outboundMessage.put("campaignId", campaingId);
        outboundMessage.put("domainId", domainId);
        outboundMessage.put("channel", "SMS");
        outboundMessage.put("agentId", interaction.getWorkedById());
        outboundMessage.put("agentSkillName", interaction.getSkillName());
        outboundMessage.put("dispositioned", isClosedDisposition);
        outboundMessage.put("messageId", chatMessage.getId());
        // Attachments and payload are added only when present, converted to plain lists and maps
        // for serialization.
        if (chatMessage.getAttachments() != null) {
            outboundMessage.put("attachments", chatMessage.getAttachments().toList());
        }
        if (chatMessage.getPayload() != null) {
            outboundMessage.put("payload", chatMessage.getPayload().toMap());
        }

        Response<Void> httpResponse = null;
        try {
            httpResponse = outboundSMSClientApi.sendOutboundSMS(domainId, outboundMessage).execute();
            // Reading the error body can itself throw IOException; the catch below handles it, and
            // httpResponse is already set, so the code check at the end still returns false.
            if (!httpResponse.isSuccessful()) {
                LOGGER.error("Messaging Connector Service response code [{}] with body [{}]",
                    httpResponse.code(), httpResponse.errorBody().string());
            }
        } catch (IOException e) {
            LOGGER.error("Messaging Connector Service Connection Problem", e);
        }

        // Example: 202 returns true, 404 returns false, and a connection failure that leaves
        // httpResponse null returns false.
        return (httpResponse != null) && (httpResponse.code() < 300);
    }

    /**
     * Reports a contact change on an existing interaction to the Kafka generator and the search
     * producer; an unknown interaction is ignored.
     */
    private static void handleInteractionContactChange(JSONObject message) {
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        Long tenantId = JSONUtil.getLong(header, "tenantId");

        String interactionId = JSONUtil.getString(body, "interactionId");

        Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
        if (interaction != null) {
            KafkaEventGenerator.getInstance().sendInteractionContactUpdatedEvent(tenantId, interaction);
            SearchKafkaProducer.getInstance().sendInteractionAuthorChangeEvent(tenantId, body, interaction);
        }
    }

    /**
     * Forwards the whole body to search with no interaction lookup; the search producer reads
     * whatever it needs from the body.
     */
    private static void handleContactUpdate(JSONObject message) {
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        Long tenantId = JSONUtil.getLong(header, "tenantId");

        SearchKafkaProducer.getInstance().sendInteractionWithAuthorChangeEvent(tenantId, body);
    }

    /**
     * Creates and stores a new outbound SMS chat interaction, emits its creation events and
     * returns it, or returns null on any failure. The row is created first, so a failure after
     * createSocialItemWithId returns null while the row created under interactionId remains.
     */
    private static Interaction createOutboundSMSChat(Long tenantId, String interactionId,
                                                     Long profileId, long agentId, String phoneNumber,
                                                     String textMessage, JSONObject body) {
        GroupData data = Profiles.getGroupIdAndVccId(tenantId, profileId);
        Long groupId = data.getId();
        // The chat priority defaults to 50 when the body has none.
        int chatPriority = JSONUtil.getInt(body, "priority", 50);

        try {
            if (!SccAppContextUtil.getService(SCCDataService.class).createSocialItemWithId(tenantId, interactionId)) {
                LOGGER.error("HandleAsyncMessages::createOutboundSMSChat Can not create "
                    + "socialitem with id [{}] and tenantId [{}]", interactionId, tenantId);
                return null;
            }

            Interaction interaction = SccAppContextUtil.getService(SCCDataService.class).loadSocialItemOnly(tenantId, interactionId);
            if (interaction == null) {
                LOGGER.error("HandleAsyncMessages::createOutboundSMSChat: Can not load socialitem with "
                    + "id [{}] and tenantId [{}]", interactionId, tenantId);
                return null;
            }
            JSONArray customFields = new JSONArray();
            // The outgoing text is stored as the "Question" custom field, so it is shown as the
            // opening content of the chat.
            CustomField question = new CustomField("Question", textMessage);

            customFields.put(question.toJSON());
            interaction.setStartTime(System.currentTimeMillis() / 1000);
            HandleChatMessages.initializeInteraction(interaction, profileId, groupId,
                phoneNumber, null, customFields, "Chat",
                MediaType.CHAT.getId(), agentId, 0, chatPriority, null, null);

            // Uses the author contact from the body when it parses; otherwise it builds a contact
            // holding only the phone number, and only in that case.
            ChatAuthorContact chatAuthorContact = getAuthorContact(body).orElseGet( () -> {
                ChatAuthorContact ca = new ChatAuthorContact();
                ca.setNumber1(phoneNumber);
                return ca;
            });

            String contactId = JSONUtil.getString(body, "contactId");
            String contactEmail = getAuthorEmail(body);

            // Like the reply path, a blank email is replaced by a synthetic address made from the
            // phone number, so the author always has an email.
            if (StringUtils.isBlank(contactEmail)) {
                contactEmail = phoneNumber + "@anonymous.com";
            }
            // With no contactId a new author is built from the contact details and email lookup is
            // turned off; a numeric contactId, for example "12345", loads an existing author
            // instead. A non-numeric contactId leaves the author as initializeInteraction set it.
            if (StringUtils.isBlank(contactId)) {
                AuthorContact author = new AuthorContact().setFirstname(chatAuthorContact.getFirstName())
                    .setLastname(chatAuthorContact.getLastName())
                    .setEmail(contactEmail)
                    .setLocation(null).setTimezone("")
                    .setContact(chatAuthorContact);
                author.disableEmailLookupPreference();
                HandleChatMessages.initializeAuthor(interaction, author);
            } else if (NumberUtils.isCreatable(contactId)) {
                initilizeAuthorForComposeSMS(contactId, tenantId, interaction);
            }

            // These fields mark the item as a non-preview, outbound SMS chat with no initial video
            // and analytics provider 1; they must be set before updateItem stores the interaction.
            interaction.setPreviewChat(0);
            interaction.setAnalyticsProvider(1);
            interaction.setInitialVideo(0);
            interaction.setSubmediaType(ConversationType.SMS.getSubmediaType());
            interaction.setDirectionType(DirectionType.OUTBOUND);

            Interaction.updateItem(interaction);
            // The assigned time is stored as 0 for the new chat.
            Interaction.updateAssignedTime(interaction.getTenantId(), interaction.getId(), 0L);

            // Make sure that we store SMS number in socialitem table for future use.
            Interaction.setItemGenericFieldValue(tenantId, interaction.getId(),
                "SMS_CHAT_CLIENT_CONTACT", phoneNumber);

            // Creation events go out only after the interaction and its generic field are stored,
            // so consumers can load the complete record.
            KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, interaction);
            SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, interaction);

            HandleChatMessages.insertChatSpecificData(tenantId, interactionId, 0, new JSONArray());

            VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, interaction);

            return interaction;
        } catch (Exception e) {
            LOGGER.error("Cannot create chat for outbound SMS!", e);
            return null;
        }
    }

    /**
     * Resolves a contact id from the compose message into an author for the interaction. If no
     * stored author exists, it is fetched by id, saved to the database and mapped before use.
     */
    private static void initilizeAuthorForComposeSMS(
        String vccContactID, Long tenantId, Interaction interaction) {
        Author author;
        Long domainId = Tenants.getVCCDomainId(tenantId);
        String sccContactId = SccAppContextUtil.getService(AuthorManagerService.class).getSccContactIdByVccId(vccContactID, domainId, tenantId);
        author = SccAppContextUtil.getService(SCCDataService.class)
            .loadAuthorById(tenantId, domainId, sccContactId);
        if (author == null) {
            author = AuthorManagerService.getContactByIdInVcc(tenantId, Long.parseLong(vccContactID));
            SOLRAuthorRequests.saveNewAuthorInDatabase(author);
            SOLRAuthorRequests.sccToVccMapping(author);
        }

        // personId receives the author's stored id before setId overwrites that id with the VCC
        // contact id, so this order decides which id each field holds.
        if (author != null) {
            interaction.setAuthor(author.getName());
            interaction.setPersonId(author.getId());
            author.setId(Long.toString(author.getVccContactId()));
            interaction.setmAuthor(author);
        }
    }

    /**
     * Any failure, including a missing author or contact key, yields an empty Optional rather than
     * an exception, so the caller can fall back to a phone-only contact.
     */
    private static Optional<ChatAuthorContact> getAuthorContact(JSONObject body) {
        try {
            return Optional.of(ChatAuthorContact.parseContact(
                body.getJSONObject(AUTHOR).getJSONObject(CONTACT))
            );
        } catch (Exception ex) {
            LOGGER.debug("Can not create contact from JSON body", ex);
            return Optional.empty();
        }
    }

    /**
     * Returns null unless the body has author.contact; an email key missing inside contact is
     * handled by JSONUtil.getString.
     */
    private static String getAuthorEmail(JSONObject body) {
        String email = null;
        if (body.has(AUTHOR) && body.getJSONObject(AUTHOR).has(CONTACT)) {
            email = JSONUtil.getString(body.getJSONObject(AUTHOR).getJSONObject(CONTACT), "email");
        }
        return email;
    }

    /**
     * Sends an agent's reply to an existing email interaction and reports it to the agent, to
     * conferenced supervisors and to event consumers. The reply is accepted only from the user the
     * interaction is assigned to; anyone else is ignored without a reply.
     */
    private void handleAgentReplyToEmail(JSONObject message) {
        // The status is a fixed "SUCCESS" and is passed only on the success path, to the
        // reply-sent event.
        String replyStatus = "SUCCESS";
        String lvInteractionId = null;
        Long lvSccVccProfileId = null;
        Long lvUserId = -1L;

        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        if (!validateJSONMsg(header, body)) {
            LOGGER.debug("Failed to parse message[{}]", message);
            return;
        }

        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String fromEmail = JSONUtil.getString(header, "email");
        String userId = JSONUtil.getString(header, "userId");

        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
        LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);

        JSONObject replyInfo = null;

        try {
            lvInteractionId = body.getString("interactionId");
            Interaction lvInteraction =
                InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
            // A missing interaction ends the handler with a warning only; the agent gets no error
            // message.
            if (lvInteraction == null) {
                LOGGER.warn(INTX_NOT_FOUND_MSG);
                return;
            }

            LOGGER.debug("WorkedById [{}]", lvInteraction.getWorkedBySCCId());
            lvUserId = Long.parseLong(userId);
            // The comparison uses Long.equals against the assigned SCC user id. Example: userId
            // "17" matches only when getWorkedBySCCId returns 17.
            if (!lvUserId.equals(lvInteraction.getWorkedBySCCId())) {
                LOGGER.debug("Interaction not assigned to the agent - ignoring");
                return;
            }

            String lvReplyMsg = body.getString("replyMsg");
            lvSccVccProfileId = JSONUtil.getLong(body, "profileId", -1L);

            String lvAuthorName = body.getString("authorName");
            String lvTOAddresses = body.getString(MSG_TO_ADDRESSES);
            String lvTitle = body.getString("title");
            String lvCCAddresses = JSONUtil.getString(body, MSG_CC_ADDRESSES);
            String lvBCCAddresses = JSONUtil.getString(body, MSG_BCC_ADDRESSES);

            JSONArray lvListOfAttachments;
            if (body.has(FILENAMES)) {
                lvListOfAttachments = JSONUtil.getJSONArrayFromString(body, FILENAMES);
            } else {
                lvListOfAttachments = JSONUtil.getJSONArrayFromString(body, "fileUploads");
            }
            if (lvListOfAttachments == null) {
                lvListOfAttachments = new JSONArray();
            }

            LOGGER.debug("user [{}]. interactionId [{}]. lvProfileId[{}]",
                new Object[] {fromEmail, lvInteractionId, lvSccVccProfileId});

            Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvUserId, fromEmail,
                MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId(), EventType.INTERACTION_EVENTS);
            if (lvAgent == null) {
                return;
            }

            Long sccProfileId = Tenants.getSCCProfileId(tenantId, lvSccVccProfileId);

            // One generated id is used for the stored reply, the replyInfo sent to the agent and
            // the conference copy, so all three refer to the same reply.
            String replyId = IdGenerator.generate();
            int lvResult = lvAgent.replyToEmail(replyId, lvInteractionId, lvReplyMsg, sccProfileId,
                lvAuthorName, fromEmail,  lvTitle, lvTOAddresses, lvListOfAttachments,
                lvCCAddresses, lvBCCAddresses);

            // replyInfo is built before the result is checked because both the success payload and
            // the error reply carry it.
            replyInfo = new JSONObject();
            replyInfo.put("id", replyId);
            replyInfo.put("parentId", lvInteractionId);
            replyInfo.put("tenantId", tenantId);
            replyInfo.put("profileId", sccProfileId);
            replyInfo.put("replyTime", System.currentTimeMillis() / 1000);
            replyInfo.put("userId", lvAgent.getId());
            replyInfo.put("replyText", lvReplyMsg);
            replyInfo.put("title", lvTitle);
            replyInfo.put("fname", lvAgent.getFname());
            replyInfo.put("lname", lvAgent.getLname());
            replyInfo.put("toAddresses", lvTOAddresses);
            replyInfo.put("ccAddresses", lvCCAddresses);
            replyInfo.put("bccAddresses", lvBCCAddresses);
            replyInfo.put("authorId", lvAgent.getId());
            // Attachments are reshaped for the client by toReplyAttachments; inline files are not
            // listed.
            replyInfo.put("attachments", toReplyAttachments(lvListOfAttachments));
            replyInfo.put("name", lvAgent.getName());

            if (lvResult == 1) {
                LOGGER.debug("SUCCESS interactionId[{}] ", lvInteractionId);

                Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
                Events.send(new InteractionEmailReplySentEvent(lvInteraction, tenantId, agentId));

                KafkaEventGenerator.getInstance().sendInteractionReplySentEvent(tenantId,
                    lvInteraction, agentId, false, fromEmail, lvTOAddresses, replyStatus, lvTitle);

                // After a successful reply, the automatic push-back timer for this email
                // interaction is cancelled.
                Utilities.cancelAutoPushbackTimer4EmailInteraction(lvInteraction);

                // And reply to agent
                JSONObject replyMessage = new JSONObject();
                ClientMessage replyMessageBody = ToClientConverter.reply(MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId(), lvInteractionId);

                replyMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS,
                    MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId(), userId, fromEmail, false, 1, lvInteractionId));

                JSONObject replyMessageJson = replyMessageBody.toJSON();
                replyMessageJson.put("replyInfo", replyInfo);
                replyMessage.put("payLoad", replyMessageJson);
                AgentEventsHandler.sendMessageToAgent(tenantId, lvUserId, replyMessage.toString());

                // And to conference
                InteractionReply email = InteractionReply.createCurrentInteractionReply
                    (lvInteractionId, lvReplyMsg, sccProfileId, lvAuthorName, lvTitle, lvUserId);
                email.setId(replyId);
                email.setAttachmentsFromJsonArray(lvListOfAttachments);
                email.setToAddresses(lvTOAddresses);
                email.setCcAddresses(lvCCAddresses);
                email.setBccAddresses(lvBCCAddresses);
                JSONObject emailMessage = getEmailJson(MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId(), fromEmail,
                    tenantId, lvInteractionId, email, userId);
                HandleSupervisorMessages.sendMessageToConferenceSupervisor(tenantId, lvInteractionId, emailMessage);
            } else {
                LOGGER.error("FAILURE interactionId[{}], result[{}]", lvInteractionId, lvResult);
                AgentEventsHandler.sendReplyToEmailError(tenantId, EventType.INTERACTION_EVENTS,
                    MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId(), lvUserId,
                    fromEmail, false, 0, lvInteractionId, replyInfo);
                // A failed reply and a runtime exception both increment the reply-failure metric
                // keyed by the profile id from the message, the tenant's domain and the email
                // media type.
                MetricMonitorRegistry.incCampaignADPReplyFailure(
                    new MetricMonitorRegistry.CampaignKey(lvSccVccProfileId,
                        Tenants.getVCCDomainId(tenantId), MediaType.EMAIL.getId()));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Error while handling message", e);
            AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS,
                MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL.getMsgId(), lvUserId,
                fromEmail, false, 0, lvInteractionId);
            MetricMonitorRegistry.incCampaignADPReplyFailure(
                new MetricMonitorRegistry.CampaignKey(lvSccVccProfileId,
                    Tenants.getVCCDomainId(tenantId), MediaType.EMAIL.getId()));
        }
    }

    /**
     * Builds a client-facing list of non-inline attachments without changing the input: each entry
     * is copied through toMap before keys are renamed. Example: {origFileName:"a.pdf",
     * fileSize:10, diskFileName:"x"} becomes {name:"a.pdf", size:10}.
     */
    private JSONArray toReplyAttachments(JSONArray attachments) {
        JSONArray replyAttachments = new JSONArray();
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = new JSONObject(attachments.getJSONObject(i).toMap());
            // filter inline attachments
            if (!attachment.has("inline") || !attachment.getBoolean("inline")) {
                if (attachment.has("diskFileName")) {
                    attachment.remove("diskFileName");
                }
                if (attachment.has("origFileName")) {
                    attachment.put("name", attachment.get("origFileName"));
                    attachment.remove("origFileName");
                }
                if (attachment.has(FILESIZE)) {
                    attachment.put("size", attachment.get(FILESIZE));
                    attachment.remove(FILESIZE);
                }
                replyAttachments.put(attachment);
            }
        }
        return replyAttachments;
    }

    /**
     * Parks an email interaction through AgentParkedEmailDispositionAction; interactions that are
     * missing or not email are ignored. The action takes the tenant and user from the header,
     * defaulting to -1.
     */
    private void handleAgentParkEmailInteraction(JSONObject eventMessage, long tenantId) {
        try {
            JSONObject header = eventMessage.getJSONObject("header");
            JSONObject body = eventMessage.getJSONObject("body");

            String interactionId = body.optString("interactionId");

            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

            if (interaction == null || MediaType.EMAIL.getId() != interaction.getMediatype() ){
                return;
            }

            AgentParkedEmailDispositionAction action = new AgentParkedEmailDispositionAction(
                    JSONUtil.getLong(header, "tenantId", -1L),
                    JSONUtil.getLong(header, "userId", -1L),
                    "", null);
            action.execute(body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Undoes the agent-side effect of parking: the owner named in the body gets its in-memory
     * email assignment count raised and its status refreshed. Interactions that are missing or not
     * email are ignored.
     */
    private void handleAgentUnparkEmailInteraction(JSONObject eventMessage, long tenantId) {
        try {
            JSONObject body = eventMessage.getJSONObject("body");

            String interactionId = body.optString("interactionId");

            // A missing ownerId defaults to -1 before it is converted to an SCC user id.
            Long ownerId = JSONUtil.getLong(body, "ownerId", -1L, true);

            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

            if (interaction == null || MediaType.EMAIL.getId() != interaction.getMediatype()) {
                return;
            }

            long userId = IDConvertor.getInstance().getSCCUserId(tenantId, ownerId);
            Agent agent = Agents.getInstance().getAgentForAction(tenantId, userId);

            if (agent != null) {
                // Only the in-memory counters change here; the interaction record itself is not
                // updated by this handler.
                agent.increaseAssignedByMediatype(MediaType.EMAIL.getId(),0);
                LOGGER.debug("Updating current status of the agent");
                Agents.getInstance().updateCurrentStatusOfAgent(agent);
            } else {
                LOGGER.error("Agent not found");
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Runs AgentDispositionAction for every request. When a chat is being closed it first
     * terminates the chat on the agent's behalf, unless it is already terminated.
     */
    private void handleAgentSetDisposition(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject("header");
            JSONObject body = message.getJSONObject("body");

            long tenantId = header.optLong("tenantId");
            long profileId = body.optLong("profileId");
            String interactionId = body.optString("interactionId");
            // Only an isClose value of 1 means close; a missing key reads as 0 and leaves the chat
            // open.
            boolean isClose = body.optInt("isClose") == 1;
            String mediaType = body.optString("mediaType");

            Long userId = JSONUtil.getLong(header, "userId", -1L, true);
            String fromEmail = JSONUtil.getString(header, "email", null, true);

            // The mediaType text must equal MediaType.CHAT.toString(); other media go straight to
            // the disposition action.
            if (isClose && MediaType.CHAT.toString().equals(mediaType)) {
                if (!HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {
                    ChatMessage chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_AGENT);
                    AgentEventsHandler.agentTerminatedChat(tenantId, profileId, userId, interactionId, chatMessage, fromEmail);
                }
            }

            AgentDispositionAction action = new AgentDispositionAction(
                JSONUtil.getLong(header, "tenantId", -1L),
                JSONUtil.getLong(header, "userId", -1L),
                "", null);
            action.execute(body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Thin wrapper that runs SupervisorDispositionAction for the header's tenant and user, with -1
     * for either when missing, and logs any failure.
     */
    private void handleSupervisorSetDisposition(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject("header");
            JSONObject body = message.getJSONObject("body");

            SupervisorDispositionAction action = new SupervisorDispositionAction(
                JSONUtil.getLong(header, "tenantId", -1L),
                JSONUtil.getLong(header, "userId", -1L),
                "", null);
            action.execute(body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Closes an interaction with a system disposition and emits the disposition events. No agent
     * is notified and no counters change. The disposition defaults to not-defined when absent.
     */
    private void handleSystemSetCloseDisposition(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject("header");
            JSONObject body = message.getJSONObject("body");

            String interactionId = body.getString("interactionId");

            long tenantId = JSONUtil.getLong(header, "tenantId");
            long userId = JSONUtil.getLong(header, "userId");
            long dispositionId = JSONUtil.getLong(body, "dispositionId",
                (long) DispositionType.DISPOSITION_NOT_DEFINED.getId());
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

            if (interaction == null) {
                LOGGER.error("InteractionId[{}] not found", interactionId);
                return;
            }

            // Whether the id is a VCC disposition decides how DispositionHandler stores it and
            // what analytics receives.
            boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
            String setDispositionQuery = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
            DispositionHandler.setDisposition(setDispositionQuery, tenantId, interactionId, dispositionId, isUnifiedDisposition);

            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, userId, dispositionId);
            VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, interaction, userId, dispositionId,
                isUnifiedDisposition, -1L);

            Events.send(new InteractionDispositionedEvent(interaction, tenantId));

            SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, dispositionId, 1, userId);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Each of the five preview wrappers reads tenantId with getLong, which throws when it is
     * missing, sets the logging context and passes the body to the overload of the same name.
     * Every exception is caught and logged, so no error reaches the client.
     */
    private void handlePreviewChatWithdraw(JSONObject message) {
        Long tenantId;
        JSONObject header;
        JSONObject body;
        try {
            header = message.getJSONObject("header");
            tenantId = header.getLong("tenantId");
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);

            body = message.getJSONObject("body");
            handlePreviewChatWithdraw(tenantId, body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Same wrapper shape as the withdraw handler, for a customer rejecting a preview chat offer.
     */
    private void handlePreviewChatOfferRejected(JSONObject message) {
        Long tenantId;
        JSONObject header;
        JSONObject body;

        try {
            header = message.getJSONObject("header");
            tenantId = header.getLong("tenantId");
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);

            body = message.getJSONObject("body");
            handlePreviewChatOfferRejected(tenantId, body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Same wrapper shape, for a customer accepting a preview chat offer.
     */
    private void handlePreviewChatOfferAccepted(JSONObject message) {
        Long tenantId;
        JSONObject header;
        JSONObject body;

        try {
            header = message.getJSONObject("header");
            tenantId = header.getLong("tenantId");
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);

            body = message.getJSONObject("body");
            handlePreviewChatOfferAccepted(tenantId, body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Same wrapper shape, for an agent engaging a preview chat offer.
     */
    private void handlePreviewChatOfferEngage(JSONObject message) {
        Long tenantId;
        JSONObject header;
        JSONObject body;

        try {
            header = message.getJSONObject("header");
            tenantId = header.getLong("tenantId");
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);


            body = message.getJSONObject("body");
            handlePreviewChatOfferEngage(tenantId, body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Same wrapper shape, for a contact edit made during a preview offer.
     */
    private void handlePreviewChatUpdateContact(JSONObject message) {
        Long tenantId;
        JSONObject header;
        JSONObject body;

        try {
            header = message.getJSONObject("header");
            tenantId = header.getLong("tenantId");
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);

            body = message.getJSONObject("body");
            handlePreviewChatUpdateContact(tenantId, body);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Closes a withdrawn preview chat with the profile's system withdraw disposition. The
     * acceptance timer is cancelled first, so it is cancelled even when the interaction is not
     * found or is skipped.
     */
    private void handlePreviewChatWithdraw(Long tenantId, JSONObject body) {
        try {
            String lvInteractionId = body.getString("interactionId");

            // Cancel acceptance timer
            Five9Timer.getInstance().cancelTimer(lvInteractionId);
            LOGGER.debug("interactionId [{}]",
                lvInteractionId);

            Interaction lvInteraction =
                InteractionSearch.getItem(tenantId, lvInteractionId, false);

            // Interactions for which Utilities.isRNChat is true are left alone here, even when
            // they exist.
            if ((lvInteraction == null) || Utilities.isRNChat(lvInteractionId)) {
                LOGGER.debug("InteractionId[{}] not found for RN interaction", lvInteractionId);
                return;
            }

            Long ownerId = IDConvertor.getInstance().getVCCUserId(tenantId, lvInteraction.getWorkedBySCCId());
            long dispositionId = DispositionHandler.getSystemDispositionId(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()),
                DispositionType.DISPOSITION_PREVIEW_CHAT_WITHDRAW.getId());
            boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
            // The disposition events are sent before the agent lookup, so they still go out when
            // the agent cannot be found.
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction, ownerId, dispositionId);
            VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, lvInteraction,
                ownerId, dispositionId, isUnifiedDisposition, -1L);

            Events.send(new InteractionDispositionedEvent(lvInteraction, tenantId));

            Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvInteraction.getWorkedBySCCId(),
                "", MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId(), EventType.INTERACTION_EVENTS);
            if (lvAgent == null) {
                LOGGER.debug("InteractionId[{}] cannot retrieve agent[{}]",
                    lvInteractionId, lvInteraction.getWorkedBySCCId());
                return;
            }

            int lvResult = lvAgent.setDisposition(lvInteractionId, dispositionId, 1, MediaType.CHAT.getId(), isUnifiedDisposition);

            // The chat-specific record is updated with status 1 and no users whatever
            // setDisposition returned.
            HandleChatMessages.updateChatSpecificData(tenantId, lvInteractionId, 1, new JSONArray());

            // On failure the handler returns before terminating the chat or adjusting the agent's
            // counters.
            if (lvResult != 1) {
                LOGGER.error("Error setting disposition[{}] for interaction[{}]",
                    dispositionId, lvInteractionId);

                AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId(),
                    lvInteraction.getWorkedBySCCId(), lvAgent.getEmail(), false, 0, lvInteractionId);
                return;
            }

            AgentEventsHandler.sendTerminateInteractionToAll(tenantId, lvInteraction.getWorkedBySCCId(), lvAgent.getEmail(),
                lvInteractionId, dispositionId);

            lvAgent.removeCount(MediaType.CHAT.getId(),
                lvInteraction.getInitialVideo());
            Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);

            LOGGER.debug("InteractionId[{}] disposition set as close for agentId[{}]",
                lvInteractionId, lvInteraction.getWorkedBySCCId());

            SccAppContextUtil.getService(FirstResponseService.class).insertFirstResponseTime(lvAgent.getTenantId(),
                lvInteractionId, System.currentTimeMillis() / 1000, lvAgent.getId(), -1L);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Closes a rejected preview chat with the profile's system rejection disposition. The offer
     * state is set to rejected before the interaction is loaded, so it is recorded even for a
     * missing interaction.
     */
    private void handlePreviewChatOfferRejected(Long tenantId, JSONObject body) {
        try {
            String lvInteractionId = body.getString("interactionId");
            LOGGER.debug("Preview chat offer rejected for interactionId[{}]", lvInteractionId);

            // Cancel acceptance timer
            Five9Timer.getInstance().cancelTimer(lvInteractionId);

            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, PreviewOfferStates.OfferRejected);

            Interaction lvInteraction = InteractionSearch.getItem(tenantId, lvInteractionId, false);
            if (lvInteraction == null) {
                LOGGER.error("InteractionId[{}] not found", lvInteractionId);
                return;
            }

            long dispositionId = DispositionHandler.getSystemDispositionId(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()),
                DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId());
            boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction,
                IDConvertor.getInstance().getVCCUserId(tenantId, lvInteraction.getWorkedBySCCId()), dispositionId);
            VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, lvInteraction,
                IDConvertor.getInstance().getVCCUserId(tenantId, lvInteraction.getWorkedBySCCId()), dispositionId, isUnifiedDisposition, -1L);

            Events.send(new InteractionDispositionedEvent(lvInteraction, tenantId));

            Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvInteraction.getWorkedBySCCId(),
                "", MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId(), EventType.INTERACTION_EVENTS);
            // With no agent, the chat is terminated in the ACD and toward all parties with -1 ids,
            // and the disposition is written directly instead of through an agent.
            if (lvAgent == null) {
                LOGGER.error("InteractionId[{}] cannot retrieve agent[{}]",
                    lvInteractionId, lvInteraction.getWorkedBySCCId());

                AgentEventsHandler.sendInteractionTerminateToACD(tenantId, lvInteractionId, MediaType.CHAT.getId());
                AgentEventsHandler.sendTerminateInteractionToAll(tenantId, -1L, "", lvInteractionId, -1L);

                String setDispositionQuery = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
                DispositionHandler.setDisposition(setDispositionQuery, tenantId, lvInteractionId, dispositionId, isUnifiedDisposition);
                return;
            }

            int lvResult = lvAgent.setDisposition(lvInteractionId, dispositionId, 1,
                MediaType.CHAT.getId(), isUnifiedDisposition);

            HandleChatMessages.updateChatSpecificData(tenantId, lvInteractionId, 1, new JSONArray());

            // Unlike the withdraw path, a failed setDisposition sends an error but continues with
            // termination and counter updates.
            if (lvResult != 1) {
                LOGGER.error("Error setting disposition[{}] for interactionId[{}] ",
                    dispositionId, lvInteractionId);
                AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId(),
                    lvInteraction.getWorkedBySCCId(), lvAgent.getEmail(), false, 0, lvInteractionId);
            }

            AgentEventsHandler.sendTerminateInteractionToAll(tenantId, lvInteraction.getWorkedBySCCId(),
                lvAgent.getEmail(), lvInteractionId, dispositionId);

            lvAgent.removeCount(MediaType.CHAT.getId(), lvInteraction.getInitialVideo());
            Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);

            LOGGER.debug("Disposition set as close for agentId[{}], interactionId[{}]",
                lvInteraction.getWorkedBySCCId(), lvInteractionId);

            SccAppContextUtil.getService(FirstResponseService.class).insertFirstResponseTime(lvAgent.getTenantId(),
                lvInteractionId, System.currentTimeMillis() / 1000, lvAgent.getId(), -1L);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Starts the timers for an accepted preview chat and, depending on the profile, runs the
     * connectors at once. The owner's converted id is both the timers' owner and their only active
     * user.
     */
    private void handlePreviewChatOfferAccepted(Long tenantId, JSONObject body) {
        try {
            String lvInteractionId = body.getString("interactionId");
            LOGGER.debug("Preview chat offer accepted for interactionId[{}]", lvInteractionId);

            // Cancel acceptance timer
            Five9Timer.getInstance().cancelTimer(lvInteractionId);

            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, PreviewOfferStates.OfferAccepted);

            Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
            if (lvInteraction != null) {
                Long sccMainUserId = lvInteraction.getWorkedBySCCId();
                Long ownerId = IDConvertor.getInstance().getVCCUserId(tenantId, sccMainUserId);
                Long profileId = Utilities.getProfileIdFromInteractionId(tenantId, lvInteractionId);

                JSONArray activeUsersList = new JSONArray();
                activeUsersList.put(ownerId);
                AgentEventsHandler.scheduleChatComfortMessageTimer(tenantId, profileId,
                    lvInteractionId, ownerId, sccMainUserId, activeUsersList);
                HandleChatMessages.scheduleChatAutoCloseTimer(tenantId, profileId,
                    lvInteractionId, ownerId, sccMainUserId, activeUsersList);

                ProfileOptions profileOptions = new ProfileOptions(tenantId, Long.parseLong(lvInteraction.getSCCProfileId()));
                // When the profile allows editing the contact during preview, connectors are not
                // run here; handlePreviewChatUpdateContact runs them after the contact is edited.
                if (!profileOptions.isPreviewEditContactEnabled()) {
                    Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvInteraction.getWorkedBySCCId());
                    if (lvAgent != null) {
                        ConnectorProcessor.processConnectors4AcceptedChat(tenantId, lvAgent, lvInteractionId, null);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Records the offer as presented to the customer and cancels the acceptance timer; nothing
     * else changes.
     */
    private void handlePreviewChatOfferEngage(Long tenantId, JSONObject body) {
        try {
            String lvInteractionId = body.getString("interactionId");
            LOGGER.debug("InteractionId[{}]", lvInteractionId);

            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, PreviewOfferStates.Offered);

            // Cancel acceptance timer
            Five9Timer.getInstance().cancelTimer(lvInteractionId);
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Records the contact edit and runs the connectors for the assigned agent, which is the step
     * skipped on acceptance when preview contact editing is enabled.
     */
    private void handlePreviewChatUpdateContact(Long tenantId, JSONObject body) {
        try {
            String lvInteractionId = body.getString("interactionId");
            LOGGER.debug("Handling preview chat update contact");

            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, PreviewOfferStates.ContactEdited);

            Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
            if (lvInteraction != null) {
                Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvInteraction.getWorkedBySCCId());
                if (lvAgent != null) {
                    ConnectorProcessor.processConnectors4AcceptedChat(tenantId, lvAgent, lvInteractionId, null);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while handling message", e);
        }
    }

    /**
     * Public entry that passes the interaction, sender, recipients and end-disposition flag to
     * TranscriptUtil.saveEmailTranscriptToFile.
     */
    public static void processCustomerEmailTranscript(Long tenantId, Long profileId, String interactionId,
                                                      String from, String toEmail, boolean bEndDisposition) {
        TranscriptUtil.saveEmailTranscriptToFile(tenantId, interactionId, from, toEmail, bEndDisposition);
    }

    /**
     * Records an automatic email reply as a reply-sent event with agent -1 and the automatic flag
     * set. The header's "to" value fills the sender position and the interaction's author account
     * fills the recipient position.
     */
    private void handleIVREmailAutoReply(JSONObject message) {
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String interactionId = JSONUtil.getString(body, "interactionId");

        Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
        if (lvInteraction == null) {
            LOGGER.debug(INTX_NOT_FOUND_MSG);
            return;
        }

        // getString throws JSONException when either key is missing; handleEvent's catch logs it
        // and no event is sent.
        String toAddress = header.getString("to");
        String status = header.getString("status");

        KafkaEventGenerator.getInstance().sendInteractionReplySentEvent(tenantId, lvInteraction, -1L, true,
            toAddress, lvInteraction.getAuthorAccount(), status, lvInteraction.getTitle());
    }

    /**
     * Ends an interaction that was closed outside any agent, choosing the disposition by the
     * precedence described below. It stores the interaction as unassigned, notifies the chat
     * client for chats and emits the closing events.
     */
    private void handleTerminateByIVR(JSONObject message) {
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");
        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String interactionId = JSONUtil.getString(body, "interactionId");
        Long dispositionId = JSONUtil.getLong(body, "dispositionId");
        Integer isVCCDispositionId = JSONUtil.getInteger(body, "isUnifiedDisposition", null, true);
        boolean isChatBot = JSONUtil.getBoolean(body, "chatBot", false);

        LOGGER.debug("body[{}]", body);

        Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
        if (lvInteraction == null) {
            LOGGER.debug(INTX_NOT_FOUND_MSG);
            return;
        }

        // For email, the created and publish-date analytics are submitted before the closing
        // analytics, so analytics has both before the disposition record.
        if (lvInteraction.getMediatype() == MediaType.EMAIL.getId()) {
            VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, lvInteraction);
            VCCAnalyticsEventGenerator.getInstance().submitDatePublished(tenantId, lvInteraction);
        }

        // Precedence: an isUnifiedDisposition flag in the body wins when a dispositionId is present,
        // and only 1 means true.
        // Without it, a dispositionId is checked through DispositionHandler. With neither, the
        // profile's outbound email system disposition is used.
        boolean isUnifiedDisposition;
        long unifiedDispositionId;
        if (isVCCDispositionId != null && dispositionId != null) {
            isUnifiedDisposition = isVCCDispositionId == 1;
            unifiedDispositionId = dispositionId;
        } else if (dispositionId != null) {
            unifiedDispositionId = dispositionId;
            isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
        } else {
            // Terminate of outbound email
            unifiedDispositionId = DispositionHandler.getSystemDispositionId(tenantId,
                Long.valueOf(lvInteraction.getSCCProfileId()),
                DispositionType.DISPOSITION_OUTBOUND_EMAIL.getId());
            isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, unifiedDispositionId);
        }

        KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, lvInteraction, -1L);

        // Besides the disposition, this update also resets assignedTime to -1 and workedById to
        // -5000.
        String setDispositionQuery = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=?, assignedTime=-1, workedById=-5000 WHERE id = ?";
        DispositionHandler.setDisposition(setDispositionQuery, tenantId, interactionId, unifiedDispositionId, isUnifiedDisposition);

        // Long.parseLong throws NumberFormatException for a non-numeric profile id; that exception
        // is not a JSONException, so handleEvent's catch does not handle it.
        Long lvProfileId = Long.parseLong(lvInteraction.getSCCProfileId());

        if (lvInteraction.getMediatype() == MediaType.EMAIL.getId()) {
            processCustomerEmailTranscript(tenantId, (long) -1, interactionId, "system", "", true);
        }

        if (lvInteraction.getMediatype() == MediaType.CHAT.getId()) {
            // The chat client receives 2 when the body marks a chat bot and 3 otherwise, followed
            // by a transcript request for the chat.
            if (isChatBot) {
                LOGGER.debug("Send terminate to chatconsole");
                AgentEventsHandler.sendNoAgentChatTerminateToChatClient(tenantId, lvProfileId, interactionId, 2);
            } else {
                AgentEventsHandler.sendNoAgentChatTerminateToChatClient(tenantId, lvProfileId, interactionId, 3);
            }

            HandleChatMessages.submitChatTranscriptRequest(tenantId, lvInteraction, null);
        }
        KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, lvInteraction, Instant.now());
        // The disposition event carries user 0, while analytics receives -1 as the user.
        KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction, 0L, unifiedDispositionId);
        VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, lvInteraction,
            (long) -1, unifiedDispositionId, isUnifiedDisposition, -1L);

        Events.send(new InteractionDispositionedEvent(lvInteraction, tenantId));

        // Search receives a new-interaction event carrying the updated state, not a disposition
        // event.
        SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, lvInteraction);

        LOGGER.debug("Email message terminate completed: dispositionId[{}]", unifiedDispositionId);
    }

    /**
     * Builds the actor from the header and runs one supervisor bulk action chosen by msgId. This
     * method starts and stops the message-flow timer itself, outside any try/finally, so an
     * exception from an action skips this stop call and handleEvent's finally stop runs next.
     */
    private void handleSupervisorBulkAction(int msgId, JSONObject message) {
        JSONObject header = JSONUtil.getJSONObject(message, "header");
        JSONObject body = JSONUtil.getJSONObject(message, "body");

        Long tenantId = JSONUtil.getLong(header, "tenantId");
        Long actorId = JSONUtil.getLong(header, "userId");
        String actorEmail = JSONUtil.getString(header, "email");

        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);

        MessageType msgType = MessageType.fromMsgId(msgId);
        msgType.addLoggingContext();

        MessageFlowTimerUtil.startMsgFlowTimer(msgType);

        switch (msgType) {
            case MSG_SUPERVISOR_BULK_TRX_TO_AGENT:
                LOGGER.debug("MSG_SUPERVISOR_BULK_TRX_TO_AGENT");
                handleSupervisorBulkTransferToAgent(tenantId, actorId, actorEmail, body);
                break;
            case MSG_SUPERVISOR_BULK_TRX_TO_GROUP:
                LOGGER.debug("MSG_SUPERVISOR_BULK_TRX_TO_GROUP");
                handleSupervisorBulkTransferToGroup(tenantId, actorId, actorEmail, body);
                break;
            case MSG_SUPERVISOR_BULK_SET_DISPOSITION:
                LOGGER.debug("MSG_SUPERVISOR_BULK_SET_DISPOSITION");
                handleSupervisorBulkSetDisposition(tenantId, actorId, actorEmail, body);
                break;
            default:
                LOGGER.warn("Unsupported message type: [{}]", msgId);
                break;
        }

        MessageFlowTimerUtil.stopMsgFlowTimer();
    }

    /**
     * Each of the three bulk helpers creates a new action object for the call, with the
     * supervisor's tenant, id and email, and passes it the body.
     */
    private void handleSupervisorBulkTransferToAgent(Long tenantId, Long actorId, String actorEmail, JSONObject body) {
        new SupervisorBulkTransferToAgentAction(tenantId, actorId, actorEmail).execute(body);
    }

    private void handleSupervisorBulkTransferToGroup(Long tenantId, Long actorId, String actorEmail, JSONObject body) {
        new SupervisorBulkTransferToSkillAction(tenantId, actorId, actorEmail).execute(body);
    }

    private void handleSupervisorBulkSetDisposition(Long tenantId, Long actorId, String actorEmail, JSONObject body) {
        new SupervisorBulkDispositionAction(tenantId, actorId, actorEmail).execute(body);
    }

    /**
     * Shared by the two email handlers. It requires tenantId, userId and email in the header and
     * toAddresses and profileId in the body. Example: a body with toAddresses but no profileId
     * returns false and the message is dropped after a debug log.
     */
    private static boolean validateJSONMsg(JSONObject header, JSONObject body) {
        // General validation logic
        if (header == null || body == null) {
            return false;
        }

        if (!header.has("tenantId") || !header.has("userId") || !header.has("email")) {
            return false;
        }

        // Specific validation logic
        return (body.has(MSG_TO_ADDRESSES) && body.has("profileId"));
    }

    /**
     * Sets the sender and tenant on the given reply object itself, then wraps it with an
     * INTERACTION_EVENTS header with status 1 for sending to conferenced supervisors. userId must
     * be numeric, since Long.parseLong converts it to the VCC id placed in the payload.
     */
    private static JSONObject getEmailJson(int messageId, String fromEmail, long tenantId, String interactionId,
                                           InteractionReply email, String userId) {
        JSONObject emailMessage = new JSONObject();
        email.setFromAddress(fromEmail);
        email.setTenantId(tenantId);
        ClientMessage emailBody = ToClientConverter.email(messageId, interactionId,
            email, IDConvertor.getInstance().getVCCUserId(tenantId, Long.parseLong(userId)));

        emailMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageId,
            userId, fromEmail, false, 1, interactionId));
        emailMessage.put("payLoad", emailBody.toJSON());

        return emailMessage;
    }
}
