/*
 * Receives events published by the ACD, checks that they come from the expected sender with a
 * supported message type, and sends each type to a handler that loads the interaction and updates
 * agents, clients and other services. handleEvent reads the shared identifiers from the event,
 * sets the logging context and a flow timer, and requires that the fields each type needs are
 * present before it dispatches. Most handlers branch on whether the interaction is legacy: legacy
 * items get a JSON message sent directly to the agent, while the others are sent to the
 * interaction service. Kafka and analytics events are then emitted, and each handler catches and
 * logs its own exceptions.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.model.AssignedToAgentMode;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.service.MessageService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.ChatbotUtils;
import com.syratec.agentconsole.util.CustomVariable;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageFlowTimerUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext.Field;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.SubMediaType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the logic of messages from ACD.
 */
public final class ACDEventsHandler implements BaseMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ACDEventsHandler.class);
    /**
     * JSON keys are shared between parsing incoming ACD events and building outgoing messages, so
     * renaming one changes both the wire format that is read and the one that is written.
     */
    private static final String CONTEXT = "context";
    private static final String GROUP_ID = "groupId";
    private static final String INTERACTION_ID = "interactionId";
    private static final String ITEM_ID = "itemId";
    private static final String MEDIA_TYPE = "mediaType";
    private static final String PAYLOAD = "payLoad";
    private static final String PROFILE_ID = "profileId";
    private static final String TENANT_ID = "tenantId";
    private static final String USER_ID = "userId";
    private static final String USER_EMAIL = "userEmail";
    private static final String INTERACTION_NOT_FOUND = "Interaction not found";
    private static final String IVR_SCRIPT_ID = "scriptId";
    private static final String IVR_MODULE_ID = "moduleId";
    private static final String IVR_MODULE_NAME = "moduleName";
    /**
     * Threshold in seconds, since formatDynamicWaitTime converts the value to minutes. Only wait
     * times strictly above it select the dynamic wait message, replace the wait placeholder and
     * add the EWT tag.
     */
    private static final int MIN_ESTIMATED_WAIT_TIME_REQUIRED = 60;

    /**
     * Message types this handler accepts. canHandleEvent checks membership here, so a type added
     * to the switch in handleEvent but not to this set never reaches the switch.
     */
    static final Set<MessageType> eventTypes = Stream.of(
            MessageType.ACD_SEND_CHERRY_PICK_ITEM_SUCCESS,
            MessageType.ACD_SEND_CHERRY_PICK_ITEM_FAILED,
            MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT,
            MessageType.ACD_SEND_FROM_ESTIMATED_WAIT_TIME,
            MessageType.ACD_SEND_FROM_GET_OFFER_ITEMS,
            MessageType.ACD_SEND_FROM_INTERACTION_TIMEOUT,
            MessageType.ACD_SEND_FROM_OFFER_ITEM_TO_AGENT,
            MessageType.ACD_SEND_FROM_REFUSE_ITEM_TO_AGENT,
            MessageType.ACD_SEND_FROM_SYNC_AGENTS_STATUS
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * The private constructor makes getInstance the only way to obtain the handler.
     */
    private ACDEventsHandler() {
        /* Singleton pattern */
    }

    /**
     * Holder idiom: INSTANCE is created when this nested class is first initialized, which happens
     * on the first getInstance call. JVM class initialization makes that creation thread-safe
     * without explicit locking.
     */
    private static class SingletonHolder {

        public static final ACDEventsHandler INSTANCE = new ACDEventsHandler();
    }

    public static ACDEventsHandler getInstance() {
        return ACDEventsHandler.SingletonHolder.INSTANCE;
    }

    @Override
    public boolean canHandleEvent(JSONObject textEvent) {
        // A missing senderType defaults to 0, so such events are rejected. The type must also map
        // through MessageType.fromMsgId to a member of eventTypes.
        int senderType = JSONUtil.getInt(textEvent, "senderType", 0, true);

        return senderType == 1
                && eventTypes.contains(MessageType.fromMsgId(getEventType(textEvent)));
    }

    /**
     * The start time is taken before parsing so that the elapsed time written in the finally block
     * covers the whole dispatch, including failed validation.
     */
    @Override
    public void handleEvent(JSONObject textEvent) {
        final long start = System.currentTimeMillis();
        int msgId = getEventType(textEvent);

        // Missing numeric ids default to -1 rather than null, so validateInput cannot detect them.
        // Only itemId, userEmail and the per-type fields read inside the switch can be null.
        Long tenantId = JSONUtil.getLong(textEvent, TENANT_ID, -1L, true);
        Long userId = JSONUtil.getLong(textEvent, USER_ID, -1L, true);
        Long profileId = JSONUtil.getLong(textEvent, PROFILE_ID, -1L, true);
        Long groupId = JSONUtil.getLong(textEvent, GROUP_ID, -1L, true);
        String itemId = JSONUtil.getString(textEvent, ITEM_ID, null, true);
        String userEmail = JSONUtil.getString(textEvent, USER_EMAIL, null, true);

        // The logging context is set before the try block, so the error log written when
        // validation or a handler fails still carries the interaction, profile and user ids.
        Field.INTERACTION_ID.setValue(itemId);
        Field.PROFILE_ID.setValue(profileId);
        Field.USER_ID.setValue(userId);

        try {
            // A positive transmission time is recorded as queue delay. An absent value defaults to
            // 0 and records nothing.
            long acReceiveDelayTime = JSONUtil.getLong(textEvent, "_msgTransmissionTimeMs", 0L, true);
            if (acReceiveDelayTime > 0) {
                MetricMonitorRegistry.updateACReceiveRMQDelayTime(acReceiveDelayTime);
            }

            // The flow timer started here is stopped in the finally block on every exit path,
            // including exceptions.
            MessageType msgType = MessageType.fromMsgId(msgId);
            msgType.addLoggingContext();
            MessageFlowTimerUtil.startMsgFlowTimer(msgType);

            LOGGER.debug("Starting to process message from ACD queue: {}", textEvent);
            // Each case checks its required fields with validateInput, which throws
            // IllegalArgumentException on a null. That exception is caught below and logged, so
            // the handler is never called for that event.
            switch (msgType) {
                case ACD_SEND_CHERRY_PICK_ITEM_SUCCESS: {
                    Integer mediaType = JSONUtil.getInteger(textEvent, MEDIA_TYPE, null, true);
                    // mediaType is validated here because only the cherry-pick success path passes
                    // it on.
                    validateInput(itemId, mediaType, userEmail);
                    AgentEventsHandler.handleCherryPickItemSuccess(tenantId, itemId, userId, mediaType, userEmail, profileId);
                    break;
                }
                case ACD_SEND_CHERRY_PICK_ITEM_FAILED: {
                    validateInput(itemId, userEmail);
                    boolean internalError = JSONUtil.getBoolean(textEvent, "internalError", false);
                    Long offeredToId = JSONUtil.getLong(textEvent, "offeredToId", null, true);
                    AgentEventsHandler.handleCherryPickItemFailed(tenantId, itemId, userId, userEmail, internalError, offeredToId);

                    break;
                }
                case ACD_SEND_FROM_OFFER_ITEM_TO_AGENT: {
                    validateInput(itemId, userEmail);
                    handleOfferItemToAgent(tenantId, itemId, userId, userEmail, groupId, profileId);
                    break;
                }
                case ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT: {
                    validateInput(itemId, userEmail);
                    // sendSkillId is true and ivrState is null, so direct ACD assignments always
                    // take the non-IVR event branch in handleAssignItemToAgent.
                    handleAssignItemToAgent(tenantId, itemId, userId, textEvent, true, null, false);
                    break;
                }
                case ACD_SEND_FROM_REFUSE_ITEM_TO_AGENT: {
                    Integer reason = JSONUtil.getInteger(textEvent, "reason", null, true);
                    // reason is validated before it is unboxed into the int parameter of
                    // handleRefuseItemToAgent.
                    validateInput(itemId, reason, userEmail);
                    handleRefuseItemToAgent(tenantId, itemId, userId, userEmail, reason);
                    break;
                }
                case ACD_SEND_FROM_SYNC_AGENTS_STATUS: {
                    handleSyncAgents(tenantId);
                    break;
                }
                case ACD_SEND_FROM_ESTIMATED_WAIT_TIME: {
                    Long waitTime = JSONUtil.getLong(textEvent, "waitTime", null, true);
                    validateInput(itemId, waitTime);
                    handleDynamicWaitTime(tenantId, itemId, profileId, waitTime);
                    break;
                }
                case ACD_SEND_FROM_GET_OFFER_ITEMS: {
                    validateInput(userEmail);
                    // getJSONArray throws if itemsList is absent. The exception ends up in the
                    // catch below.
                    AgentEventsHandler.handleGetOfferedItems(tenantId, userEmail, userId, textEvent.getJSONArray("itemsList"), false);
                    break;
                }
                case ACD_SEND_FROM_INTERACTION_TIMEOUT: {
                    validateInput(itemId);
                    handleInteractionTimeout(tenantId, itemId, userId);
                    break;
                }
                // Unreachable for types accepted by canHandleEvent, but handleEvent may be called
                // directly with another type.
                default: {
                    LOGGER.error("Unknown AID message: {}", msgId);
                    break;
                }
            }
        } catch (Exception ex) {
            // Handler failures are logged and swallowed, so the caller never sees an exception
            // from handleEvent.
            LOGGER.error("Error while handling message", ex);
        } finally {
            // The elapsed time is stored in the logging context before the final debug line so
            // that this line reports it.
            final long elapsedTime = System.currentTimeMillis() - start;
            Field.ELAPSED_TIME.setValue(elapsedTime);
            MessageFlowTimerUtil.stopMsgFlowTimer();
            LOGGER.debug("Finished handling event");
        }
    }

    /**
     * Throws on the first null argument. Empty strings, negative ids and -1 defaults all pass.
     */
    private void validateInput(Object... input) {
        for (Object i : input) {
            if (i == null) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Checks whether there are logged in agents with chat access for the
     * group. Logins older than 7 days are ignored.
     *
     * @param tenantId
     * @param groupId
     * @return has logged in users
     */
    public static boolean hasLoggedInUsersForGroup(Long tenantId, Long groupId) {

        // The query returns a single row that tells whether at least one active login in the
        // tenant matches all of these: its user has chat enabled, maxChat above zero, a groups
        // column matching the regex, and a creation time newer than the cutoff.
        String lvQuery = "SELECT EXISTS("
                + "SELECT userId "
                + "FROM activelogins "
                + "JOIN users ON activelogins.userid = users.id "
                + "WHERE (activelogins.tenantId = ?) "
                + "AND (users.chatEnabled > 0) "
                + "AND (users.maxChat > 0) "
                + "AND (activelogins.groups RLIKE ?) "
                + "AND (activelogins.creationTime > ?)"
                + ") AS result";

        // Matches the group id only when it is bounded by a bracket, comma or "id": on the left
        // and by a bracket, comma or brace on the right. For groupId 12, the text [12] and
        // "id":12} match. The text [112] does not, because 1 is not one of the allowed left
        // delimiters.
        String groupPredicate = ".*(\\[|\\,|\"id\":)" + groupId + "(\\]|\\,|\\}).*";
        // The cutoff is epoch seconds exactly seven days before now, so the creationTime column is
        // compared in seconds.
        long creationDate = Instant.now()
                .minus(7, ChronoUnit.DAYS)
                .getEpochSecond();

        // Comparing with Boolean.TRUE turns a null result from the data service into false instead
        // of throwing while unboxing.
        return Boolean.TRUE.equals(SccAppContextUtil.getService(SCCDataService.class)
                .hasLoggedInUsersByGroup(tenantId, lvQuery, groupPredicate, creationDate));
    }

    /**
     * Builds a text chat message sent from the server with a fresh random UUID as its id. The
     * display name is "System Message" followed by the optional suffix; a null suffix adds
     * nothing.
     */
    private static ChatMessage createSystemMessage(Long tenantId, String interactionId,
            String contents, String additionToDisplayName, int messageTypeInfo) {
        return new ChatMessage(interactionId, UUID.randomUUID().toString(),
                "System Message" + (additionToDisplayName != null ? additionToDisplayName : ""),
                ChatMessage.TYPE_TEXT, contents, ChatMessage.FROM_SERVER, tenantId, 0L, null, null, null, messageTypeInfo);
    }

    private static String formatDynamicWaitTime(Long waittime, String lvWaitMessage) {
        // Rounds seconds up to whole minutes and replaces every <wait> occurrence. For 125 s: 125
        // / 60 = 2, and 125 % 60 = 5 is above zero, so 3 is used. For 120 s the result is 2. At 60
        // s or less the message comes back unchanged, placeholder included.
        if (waittime > MIN_ESTIMATED_WAIT_TIME_REQUIRED) {
            //covert waittime from seconds to minutes
            long waittimeInMinutes = (waittime / 60) + ((waittime % 60) > 0 ? 1 : 0);

            String dynamicWaitTime = waittimeInMinutes + "";
            lvWaitMessage = lvWaitMessage.replace("<wait>", dynamicWaitTime);
        }
        return lvWaitMessage;
    }

    /**
     * Handle dynamic wait time for omni channel chat.
     *
     * @param interaction
     * @param profileId
     * @param waittime
     */
    private static void handleChatDynamicWaitTime(Interaction interaction, Long profileId,
            Long waittime) {
        // The interaction stores its tenant id in a form that NumberUtils.toLong converts. An
        // unparsable value gives 0.
        Long tenantId = NumberUtils.toLong(interaction.getTenantId());
        // After business hours, no wait message is sent at all.
        boolean isAfterBusinessHours
                = SccAppContextUtil.getService(SCCDataService.class)
                .getAfterBusinessHoursFlag(tenantId, interaction.getId());

        LOGGER.debug("isAfterBusinessHours[{}]", isAfterBusinessHours);

        if (isAfterBusinessHours) {
            LOGGER.debug("do not send wait time: isAfterBusinessHours[{}]", isAfterBusinessHours);
        } else {
            String message = null;

            // Profile options are the fallback source whenever the interaction's custom variable
            // does not supply the text.
            ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);

            // Message priority: above the threshold, the dynamic wait message, taken first from
            // the custom variable and then from the profile. If that yields null, the plain wait
            // message from the same two sources. Then the literal "Please wait".
            if (waittime > MIN_ESTIMATED_WAIT_TIME_REQUIRED) {
                message = Utilities.getFirstNonEmptyString(CustomVariable.DYNAMIC_WAIT_MESSAGE.get(interaction),
                        profileOptions.getDynamicWaitMessage());
            }

            if (message == null) {
                message = Utilities.getFirstNonEmptyString(CustomVariable.WAIT_MESSAGE.get(interaction),
                        profileOptions.getWaitMessage());
            }

            // stripToNull runs after the default is applied, so a null here is only possible if
            // the utility returns one for the candidates given.
            message = Utilities.getFirstNonEmptyString(message, "Please wait");
            message = Utilities.stripToNull(message);

            if (message != null) {
                // The placeholder is filled only after the text is chosen, so a plain wait message
                // containing <wait> is also filled when the time is above the threshold.
                message = formatDynamicWaitTime(waittime, message);

                // The EWT tag is appended to the sender display name only when the time is above
                // the threshold and the tenant's webhook invoker reports a chat-conversation
                // setup. Otherwise the name stays "System Message".
                String ewtTag = waittime > MIN_ESTIMATED_WAIT_TIME_REQUIRED
                        && WebhookInvokerFactory.create(tenantId, interaction.getId())
                        .isForChatConversation() ? "~~EWT~~" : null;

                // The last argument, 1, is the messageTypeInfo value given to ChatMessage.
                ChatMessage waitMessage = createSystemMessage(tenantId, interaction.getId(),
                        message, ewtTag, 1);
                HandleChatMessages.sendChatMessageToClient(tenantId, interaction.getId(), waitMessage,
                        MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId(), null);
            }
        }
    }

    /**
     * Handle dynamic wait time message from ACD and send it to chat customer.
     *
     * @param tenantId
     * @param interactionId
     * @param profileId
     * @param waittime
     */
    public static void handleDynamicWaitTime(Long tenantId, String interactionId,
            Long profileId, Long waittime) {
        // Wait time is processed only for an interaction that can still be found. A missing one is
        // logged and dropped.
        Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

        if (interaction == null) {
            LOGGER.warn(INTERACTION_NOT_FOUND);
            return;
        }

        // Salesforce chats and chats for which Utilities.isRNChat returns true are skipped, so
        // they never receive a system wait message from here.
        if (interaction.getSubmediaType() == SubMediaType.SALESFORCE_CHAT.getId()
                || Utilities.isRNChat(interaction.getId())) {

            LOGGER.info("Ignore handling dynamic wait time for the Salesforce/Oracle chat, because it is external chat.");
            return;
        }

        handleChatDynamicWaitTime(interaction, profileId, waittime);
    }

    /**
     * Handles the offer of an item to an agent received from ACD.
     *
     * @param tenantId
     * @param itemId
     * @param userId
     * @param userEmail
     * @param groupId
     * @param profileId
     */
    public static void handleOfferItemToAgent(Long tenantId, String itemId, Long userId, String userEmail, Long groupId, Long profileId) {
        try {
            // Returns silently on missing ids, unlike the not-found case below, which logs.
            if ((tenantId == null) || (itemId == null) || (userId == null) || (userEmail == null)) {
                return;
            }

            // Sets the logging context again because this method is public and may be called from
            // outside handleEvent.
            Field.INTERACTION_ID.setValue(itemId);
            Field.USER_ID.setValue(userId);

            int messageType;
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, itemId, false);

            if (lvInteraction == null) {
                LOGGER.warn(INTERACTION_NOT_FOUND);
                return;
            }

            Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
            // The interaction's group is overwritten with its VCC group id before either branch,
            // so converters and events below see that value.
            lvInteraction.setGroupId(lvInteraction.getVccGroupId());

            // Non-legacy interactions are offered through the interaction service. No direct
            // message is sent to the agent here, and the method returns after the offered events.
            if (!lvInteraction.isLegacy()) {
                /**
                 *
                 * Start if for async messages that will flow to
                 * interactionservice
                 */
                AgentEventsHandler.sendOfferInteraction2InteractionService(tenantId, itemId, userId, groupId, profileId,
                        lvInteraction.getMediatype());

                // Kafka and analytics events use the VCC user id, not the SCC userId received from
                // the ACD.
                final Long offeredToAgentId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);

                KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, lvInteraction, offeredToAgentId, true);
                VCCAnalyticsEventGenerator.getInstance().submitInteractionOffered(tenantId, itemId, offeredToAgentId);

                return;
            }

            // Text may be offered during a call only for chat or email, and only if the tenant
            // allows it. Other media types, or a tenant that cannot be found, give false.
            boolean allowTextWithCall = false;

            if (tenant != null) {

                if (lvInteraction.getMediatype() == MediaType.CHAT.getId()) {
                    allowTextWithCall = tenant.getAllowChatsOnCall();
                }

                if (lvInteraction.getMediatype() == MediaType.EMAIL.getId()) {
                    allowTextWithCall = tenant.getAllowEmailsOnCall();
                }
            }

            // Preview chats use the preview offer type. Everything else uses the ACD offer type.
            // The same type goes into both the payload and the header.
            if (lvInteraction.getPreviewChat() == 1) {
                messageType = MessageType.MSG_PREVIEW_OFFER_ITEM.getMsgId();
            } else {
                messageType = MessageType.MSG_AID_OFFER_ITEM.getMsgId();
            }

            // Chatbot transfer info is set on the interaction before the payload is built, so the
            // offer sent to the agent includes it.
            ChatbotUtils.setChatbotTransferInfo(tenantId, lvInteraction);

            JSONObject message = new JSONObject();
            // The elapsed time is 0 for a first offer. resendOfferedItemToAgent passes the real
            // elapsed time instead.
            ClientMessage payload = ToClientConverter.offerItem(lvInteraction, messageType, 0, allowTextWithCall);
            message.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageType, userId, userEmail, false, 1, lvInteraction.getId()));
            message.put(PAYLOAD, payload.toJSON());

            // Sent to the agent first. The offered events below depend on the agent being found in
            // Agents, so a missing agent still gets the message but no events are emitted.
            AgentEventsHandler.sendMessageToAgent(tenantId, userId, message.toString());

            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, "", -1, EventType.AGENT_EVENTS);
            if (lvAgent != null) {
                final Long offeredToAgentId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
                KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, lvInteraction, offeredToAgentId, true);
                VCCAnalyticsEventGenerator.getInstance().submitInteractionOffered(tenantId, itemId, offeredToAgentId);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Repeats a legacy offer with the given elapsed time. Unlike the first offer, it emits no
     * Kafka or analytics events and does not reset the group id.
     */
    public static void resendOfferedItemToAgent(
            Long tenantId, String itemId, String userEmail, Long userId, int timeElapsed) {
        try {
            if ((tenantId == null) || (itemId == null) || (userEmail == null) || (userId == null)) {
                return;
            }

            Field.INTERACTION_ID.setValue(itemId);
            Field.USER_ID.setValue(userId);

            int messageType;

            LOGGER.debug("userEmail[{}] userId[{}] timeElapsed[{}]", userEmail, userId, timeElapsed);
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, itemId, false);

            if (lvInteraction == null) {
                LOGGER.warn(INTERACTION_NOT_FOUND);
                return;
            }

            // Non-legacy interactions are not resent here. Their offers go through the interaction
            // service.
            if (!lvInteraction.isLegacy()) {
                LOGGER.debug("Do not send offer to an agent for not legacy interaction: {}", lvInteraction.getId());
                return;
            }

            Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);

            if (lvInteraction.getPreviewChat() == 1) {
                messageType = MessageType.MSG_PREVIEW_OFFER_ITEM.getMsgId();
            } else {
                messageType = MessageType.MSG_AID_OFFER_ITEM.getMsgId();
            }

            ChatbotUtils.setChatbotTransferInfo(tenantId, lvInteraction);

            JSONObject message = new JSONObject();
            // Same allow-on-call rule as in handleOfferItemToAgent, written inline: chat uses the
            // chat flag, email uses the email flag, and any other media type or a missing tenant
            // gives false.
            ClientMessage payload = ToClientConverter.offerItem(lvInteraction, messageType, timeElapsed,
                    tenant != null && (lvInteraction.getMediatype() == MediaType.CHAT.getId() ? tenant.getAllowChatsOnCall()
                            : lvInteraction.getMediatype() == MediaType.EMAIL.getId() && tenant.getAllowEmailsOnCall()));

            message.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageType,
                    userId, userEmail, false, 1, lvInteraction.getId()));

            message.put(PAYLOAD, payload.toJSON());

            AgentEventsHandler.sendMessageToAgent(tenantId, userId, message.toString());
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Handles the assignment of an interaction to an agent.
     *
     * @param tenantId
     * @param itemId
     * @param userId
     * @param message
     * @param sendSkillId
     * @param ivrState It consists of scriptId, moduleId and moduleName.
     * it is not null only when there is ivr transfer.
     * @param isBotAction
     */
    public static void handleAssignItemToAgent(Long tenantId, String itemId, Long userId, JSONObject message, boolean sendSkillId,
            JSONObject ivrState, boolean isBotAction) {
        try {
            Field.INTERACTION_ID.setValue(itemId);
            Field.USER_ID.setValue(userId);

            // The agent address comes from the event's email key, not the userEmail key read in
            // handleEvent, and is used only in the legacy assign header.
            String fromEmail = JSONUtil.getString(message, "email", null, true);
            LOGGER.trace("userEmail[{}]", fromEmail);

            Interaction lvInteraction = InteractionSearch.getItem(tenantId, itemId, false);

            if (lvInteraction == null) {
                LOGGER.warn(INTERACTION_NOT_FOUND);
                return;
            }

            // The agent may be absent. The work-by update and client or service notification still
            // happen, but every step inside the lvAgent block below is skipped.
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, "", -1, EventType.AGENT_EVENTS);

            // For email, the item is also assigned on the agent's RightNow server using the social
            // item id.
            if ((lvAgent != null)
                    && (lvInteraction.getMediatype() == MediaType.EMAIL.getId())) {
                lvAgent.assignItemToRightNowServer(itemId, Utilities.getSocialItemId(tenantId, itemId));
            }

            ChatbotUtils.setChatbotTransferInfo(tenantId, lvInteraction);

            int setWorkByResult;
            // groupId defaults to -1 when the event has none. The same value goes to setWorkBy and
            // the interaction service.
            Long groupId = JSONUtil.getLong(message, GROUP_ID, -1L);
            // The result code decides below whether the agent's assigned counter for the media
            // type is incremented. Only 0 increments it.
            setWorkByResult = Agent.setWorkBy(tenantId, itemId, userId, true, lvInteraction.getMediatype(),
                    groupId, lvInteraction.getInitialVideo());

            lvInteraction.setWorkedBySCCId(userId);

            int messageType;

            // Non-legacy assignments go to the interaction service. Legacy ones are pushed to the
            // agent as a preview or ACD assign message.
            if (!lvInteraction.isLegacy()) {
                AgentEventsHandler.sendAssignInteraction2InteractionService(tenantId, itemId, userId,
                        groupId,
                        JSONUtil.getLong(message, PROFILE_ID, -1L),
                        lvInteraction.getMediatype());
            } else {
                if (lvInteraction.getPreviewChat() == 1) {
                    messageType = MessageType.MSG_PREVIEW_ASSIGN_ITEM.getMsgId();
                } else {
                    messageType = MessageType.MSG_AID_ASSIGN_ITEM.getMsgId();
                }

                JSONObject assignMessage = new JSONObject();
                ClientMessage assignPayload = ToClientConverter.acdClientMessage(itemId, messageType);

                assignMessage.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageType, userId, fromEmail, false, 1, lvInteraction.getId()));
                assignMessage.put(PAYLOAD, assignPayload.toJSON());
                AgentEventsHandler.sendMessageToAgent(tenantId, userId, assignMessage.toString());
            }

            // Every step from here on needs the agent object. Their order matters, because later
            // events assume the interaction is already locked and answered.
            if (lvAgent != null) {
                if (setWorkByResult == 0) {
                    lvAgent.increaseAssignedByMediatype(lvInteraction.getMediatype(), lvInteraction.getInitialVideo());
                }

                // After the counters change, the agent's ready channels are published under the
                // VCC id.
                KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(lvAgent.getTenantId(),
                        IDConvertor.getInstance().getVCCUserId(lvAgent.getTenantId(), lvAgent.getId()), lvAgent.getReadyChannel(null));

                AgentEventsHandler.lockInteractionSuccess(tenantId, itemId, userId, lvAgent.getName(),
                        lvAgent.getEmail(), lvInteraction);

                final Long agentVccId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
                KafkaEventGenerator.getInstance().sendInteractionAnsweredEvent(tenantId, lvInteraction, agentVccId);
                // A single timestamp is shared by the accepted, exit-queue and assigned events so
                // consumers can match them.
                final Instant sharedTimestamp = Instant.now();
                // IVR branch: taken for IVR transfers, when sendSkillId is false and ivrState is
                // present. It emits transfer-initiated, offered, accepted, transfer-completed and
                // assigned events. A non-numeric scriptId or a missing key throws, and the outer
                // catch then skips every remaining step.
                if (!sendSkillId && ivrState != null) {
                    KafkaEventGenerator.getInstance().sendTransferInitiatedByIVREvent(tenantId,
                            lvInteraction,
                            Long.parseLong(ivrState.getString(IVR_SCRIPT_ID)),
                            ivrState.getString(IVR_MODULE_ID),
                            ivrState.getString(IVR_MODULE_NAME),
                            agentVccId, null);
                    // For bot actions, -8000 is passed as the source of the transfer, and the same
                    // id is used for the agent-ended event below.
                    if (isBotAction) {
                        KafkaEventGenerator.getInstance().sendInteractionTransferred2AgentProtobufEvent(tenantId, lvInteraction,
                                -8000L, agentVccId);
                    }

                    KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, lvInteraction, agentVccId, false);
                    KafkaEventGenerator.getInstance()
                            .sendInteractionAgentAcceptedEvent(tenantId, lvInteraction, agentVccId, false, sharedTimestamp);
                    KafkaEventGenerator.getInstance().sendTransferCompletedEventForIVRInitiator(tenantId, lvInteraction,
                            Long.parseLong(ivrState.getString(IVR_SCRIPT_ID)),
                            ivrState.getString(IVR_MODULE_ID),
                            ivrState.getString(IVR_MODULE_NAME),
                            agentVccId, true);
                    KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(tenantId, lvInteraction, agentVccId, true,
                            sendSkillId, sharedTimestamp);
                    if (isBotAction) {
                        KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, lvInteraction, -8000L);
                    }
                } else {
                    // Direct ACD branch: accepted, exit-queue and assigned events, with skill id
                    // sending forced on.
                    KafkaEventGenerator.getInstance()
                            .sendInteractionAgentAcceptedEvent(tenantId, lvInteraction, agentVccId, true, sharedTimestamp);
                    KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, lvInteraction, sharedTimestamp);
                    KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(tenantId, lvInteraction, agentVccId, true,
                            true, sharedTimestamp);
                }

                // Called for every media type. The utility receives the interaction as it is at
                // this point.
                Utilities.startAutoPushbackTimer4EmailInteraction(lvInteraction);

                // Publish the assignment to the agent
                if (!isBotAction) {
                    // Bot actions skip the internal assignment event and the search index update.
                    Events.send(new InteractionAssignedToAgentEvent(lvInteraction, tenantId, agentVccId, AssignedToAgentMode.ACD));
                    SearchKafkaProducer.getInstance().sendInteractionAssignedEvent(tenantId, lvInteraction, agentVccId);
                }

                // For non-chat media, the assigned time is set in epoch seconds and persisted,
                // then connectors run: email uses the email path, any other non-chat type the
                // social path.
                if (lvInteraction.getMediatype() != MediaType.CHAT.getId()) {
                    lvInteraction.setAssignedTime(System.currentTimeMillis() / 1_000);

                    /* Update the assigned time of the interaction */
                    Interaction.updateAssignedTime(lvInteraction.getTenantId(), lvInteraction.getId(), lvInteraction.getAssignedTime());

                    if (lvInteraction.getMediatype() == MediaType.EMAIL.getId()) {
                        ConnectorProcessor.processConnectors4AcceptedEmail(
                                tenantId, lvAgent, lvInteraction.getId(), lvInteraction);
                    } else {
                        ConnectorProcessor.processConnectors4AcceptedSocial(
                                tenantId, lvAgent, lvInteraction.getId(), lvInteraction);
                    }
                }

                // Chat acceptance goes to the customer side only for non-Salesforce chats.
                // RightNow chats get an assign message on the RightNow server plus its accept
                // handling, and other chats get the standard accept message.
                if ((lvInteraction.getMediatype() == MediaType.CHAT.getId())
                        && (lvInteraction.getSubmediaType() != SubMediaType.SALESFORCE_CHAT.getId())) {

                    Long profileId = JSONUtil.getLong(message, PROFILE_ID, -1L);

                    if (Utilities.isRNChat(lvInteraction.getId())) {
                        JSONObject rnChatserverMessage = new JSONObject();
                        rnChatserverMessage.put("msgType",
                                MessageType.RN_RECV_ASSIGN_AGENT_TO_INTERACTION.getMsgId());
                        rnChatserverMessage.put("interactionId", itemId);
                        rnChatserverMessage.put("agentId", String.valueOf(lvAgent.getRightNowChatId()));
                        rnChatserverMessage.put("externalUserId",
                                String.valueOf(lvAgent.getExternalUserId()));

                        SccAppContextUtil.getService(MessageService.class)
                                .sendRightNowAssignAgentMessage(tenantId, rnChatserverMessage.toString());
                        AgentEventsHandler.handleRightNOWChatAgentAccept(tenantId, profileId,
                                itemId, lvAgent);
                    } else {
                        AgentEventsHandler.sendChatAcceptToChatClient(tenantId, profileId,
                                itemId, lvAgent, lvInteraction);
                    }
                }

                // The agent's status is refreshed after all assignment side effects, so it
                // reflects the new assigned counters.
                Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);

                // Analytics records the assignment with the current time in milliseconds, whereas
                // the stored assigned time above is in seconds.
                VCCAnalyticsEventGenerator.getInstance()
                        .submitAssignedToAgent(tenantId, itemId, agentVccId, System.currentTimeMillis());
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * After a rejection, increments the queued totals for the cherry-picking users of the
     * interaction's SCC group, for the interaction's ACD media type.
     */
    public static void sendRejectedInteractionToCherryPickingUsers(
            Long tenantId, Interaction lvInteraction) {
        try {
            Field.INTERACTION_ID.setValue(lvInteraction.getId());
            LOGGER.debug("Sending item to Cherry Picking users");

            // A null user list ends the method silently. A null after filtering is logged as a
            // missing group.
            List<Long> lvUsersInGroup
                    = HandleChatMessages.getUsersFromGroup(tenantId, lvInteraction.getSccGroupId());

            if (lvUsersInGroup == null) {
                return;
            }

            // The group's users are filtered by Agents.filterBySetting against this interaction
            // before any counter changes.
            lvUsersInGroup = Agents.getInstance().filterBySetting(tenantId, lvUsersInGroup, lvInteraction);

            if (lvUsersInGroup == null) {
                LOGGER.error("group not found: {}", lvInteraction.getSccGroupId());
                return;
            }

            LOGGER.debug("send to cherry picking users: {}", lvUsersInGroup);
            Agents.getInstance().incrementQueuedTotalForCherryPickUsers(
                    tenantId, lvUsersInGroup, Agents.getACDMediaType(lvInteraction.getMediatype()));
        } catch (Exception ex) {
            LOGGER.error("Error while sending rejected interaction to cherry pick users", ex);
        }
    }

    /**
     * Handle message from ACD.
     *
     * @param tenantId
     * @param itemId
     * @param userId
     * @param userEmail
     * @param reason
     */
    public static void handleRefuseItemToAgent(
            Long tenantId, String itemId, Long userId, String userEmail, int reason) {
        // reason arrives already unboxed. Only the ids are checked, and userEmail is used only for
        // logging and the header.
        try {
            if ((tenantId == null) || (itemId == null) || (userId == null)) {
                return;
            }

            Field.INTERACTION_ID.setValue(itemId);
            Field.USER_ID.setValue(userId);

            LOGGER.debug("userEmail[{}] reason[{}]", userEmail, reason);

            Interaction lvInteraction = InteractionSearch.getItem(tenantId, itemId, false);

            if (lvInteraction == null) {
                LOGGER.error("Interaction not found: {}", itemId);
                return;
            }

            // Reason 1 sends no reject message and notifies no cherry-pick users. The rejected
            // Kafka event is still emitted below when the agent is found.
            if (reason != 1) {
                int messageType;

                if (lvInteraction.getPreviewChat() == 1) {
                    messageType = MessageType.MSG_PREVIEW_REJECT_ITEM.getMsgId();
                } else {
                    messageType = MessageType.MSG_AID_REJECT_ITEM.getMsgId();
                }

                // Cherry-pick users are updated before the agent is told about the rejection.
                sendRejectedInteractionToCherryPickingUsers(tenantId, lvInteraction);

                JSONObject message = new JSONObject();
                ClientMessage payload = ToClientConverter.acdClientMessage(itemId, messageType);
                message.put(CONTEXT, AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, messageType, userId, userEmail, false, 1, lvInteraction.getId()));
                message.put(PAYLOAD, payload.toJSON());
                AgentEventsHandler.sendMessageToAgent(tenantId, userId, message.toString());
            }

            // Status changes and events need the agent object. A missing agent leaves only the
            // reject message, if any, sent.
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, "", -1, EventType.AGENT_EVENTS);

            if (lvAgent != null) {
                boolean isOnCall = lvAgent.isBusyOnCall();
                LOGGER.debug("isOnCall: {}", isOnCall);

                // A refuse with reason = 1 does not change the agent status
                if (!isOnCall && (reason != 1)) {
                    // An agent busy on a call, or a reason of 1, keeps the current status.
                    // Otherwise the status is changed to -5000.
                    Long previousStatusId = lvAgent.getCurrentStatus();
                    lvAgent.changeStatus(-5000L, true);
                    // The VCC refuse message is sent only when the status actually changed to
                    // -5000, so repeated refusals do not send it again.
                    if (previousStatusId != -5000L) {
                        HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, lvAgent.getId());
                    }
                }

                // Emitted for every reason, including 1, carrying the VCC user id and the original
                // reason.
                KafkaEventGenerator.getInstance().sendInteractionRejectedEvent(tenantId, lvInteraction,
                        IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId()), reason);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Handle message from ACD.
     *
     * @param tenantId
     * @param itemId
     * @param userId
     */
    public static void handleInteractionTimeout(Long tenantId, String itemId, Long userId) {
        try {
            if ((tenantId == null) || (itemId == null) || (userId == null)) {
                return;
            }

            Field.INTERACTION_ID.setValue(itemId);
            Field.USER_ID.setValue(userId);

            // Builds a one-element list with the timed-out interaction and status 1. The
            // interaction service is then asked to check that list on behalf of the user.
            JSONArray allItems = new JSONArray();
            {
                JSONObject item = new JSONObject();
                item.put("interactionId", itemId);
                item.put("status", 1);
                allItems.put(item);
            }

            AgentEventsHandler.sendCheckStatus2InteractionService(tenantId, allItems, userId);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Handle message from ACD.
     *
     * @param tenantId
     */
    public static void handleSyncAgents(Long tenantId) {
        try {
            if (tenantId == null) {
                return;
            }

            // Synchronization is delegated entirely to Agents for the whole tenant. A null tenant
            // does nothing.
            Agents.getInstance().syncAgentsWithACD(tenantId);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Builds the message that tells the ACD an offer was rejected, using the same key names that
     * handleEvent reads. Returns null if building the JSON throws.
     */
    public static JSONObject toJSONAgentOfferReject(
            Long tenantId, String itemId, Long userId, String userEmail, int reason) {
        try {
            JSONObject lvJSON = new JSONObject();
            // The type is ACD_RECV_OFFER_ITEM_REJECT. With org.json, putting a null value removes
            // the key, so a null userEmail or itemId is simply absent from the message.
            lvJSON.put("msgType", MessageType.ACD_RECV_OFFER_ITEM_REJECT.getMsgId());
            lvJSON.put(TENANT_ID, tenantId);
            lvJSON.put(ITEM_ID, itemId);
            lvJSON.put(USER_ID, userId);
            lvJSON.put(USER_EMAIL, userEmail);
            lvJSON.put("reason", reason);
            return lvJSON;
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
            return null;
        }
    }
}
