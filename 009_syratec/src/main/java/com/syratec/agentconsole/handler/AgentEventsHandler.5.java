package com.syratec.agentconsole.handler;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionListWithTotals;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.task.Five9InteractionDeferredComfortMessageTask;
import com.syratec.agentconsole.model.task.Five9InteractionRequeueTask;
import com.syratec.agentconsole.model.task.Five9Task;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.InteractionDataCacheService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These static helpers send chat accept, comfort and terminate messages to clients and agents,
 * keep the chat data current, and manage the comfort and requeue timers.
 */
public final class AgentEventsHandler implements BaseMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);

    public static void sendChatAcceptToChatClient(Long tenantId, Long profileId, String interactionId, Agent agent, Interaction interaction) {
        if (agent == null) {
            return;
        }
        // Any timer already running for this interaction is cancelled before a requeue timer may
        // be started for it.
        Five9Timer.getInstance().cancelTimer(interactionId);

        LOGGER.debug("Sending Chat welcome message: profileId[{}], userId[{}]", profileId, agent.getId());

        if (profileId <= 0) {
            profileId = Utilities.getProfileIdFromInteractionId(tenantId, interactionId);
        }

        if(interaction.getPreviewChat() == 0){
            ConnectorProcessor.processConnectors4AcceptedChat(tenantId, agent, interactionId, interaction);
        }

        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);

        if(profileOptions.isChatRequeueEnabled()) {
            int timeout = profileOptions.getChatRequeueIdleTime();
            Long groupId = profileOptions.getGroupId();
            // The requeue timer is armed only when both the idle time and the group are positive.
            // A failure while building or starting it is only logged, and the accept still goes
            // ahead.
            if(timeout > 0 && groupId > 0) {
                try {
                    JSONObject parameters = new JSONObject();
                    JSONObject header2 = new JSONObject();
                    header2.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
                    parameters.put("header", header2);
                    parameters.put("action", 1);
                    parameters.put("interactionId", interactionId);
                    parameters.put("userId", Utilities.convertToJSONString(agent.getId()));
                    parameters.put("tenantId", Utilities.convertToJSONString(tenantId));
                    parameters.put("groupId", Utilities.convertToJSONString(groupId));
                    parameters.put("profileId", Utilities.convertToJSONString(profileId));
                    parameters.put("mediaType", MediaType.CHAT.getId());

                    Five9Task task = new Five9InteractionRequeueTask(tenantId, parameters, interactionId);
                    Five9Timer.getInstance().startTimer(interactionId, task, timeout, true);

                    KafkaEventGenerator.getInstance().sendInteractionStartedRequeueTimerEvent(tenantId, interaction, timeout);
                }
                catch (Exception e) {
                    LOGGER.error("Error while handling message", e);
                }
            }
        }

        String lvWelcomeMessage = null;

        // Preview chats and chats handled by a chatbot get no welcome text. Otherwise the agent's
        // own message wins, and the profile's message is the fallback.
        if(interaction.getPreviewChat() == 0 && interaction.getChatbotName() == null){
            lvWelcomeMessage = agent.getChatWelcomeMessage();

            if (Utilities.isEmpty(lvWelcomeMessage)) {
                lvWelcomeMessage = profileOptions.getWelcomeMessage();
            }
        }


        Long userId = agent.getId();
        Long integratedUserId = IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId());
        // The VCC user id replaces the agent id only when the lookup gives a positive value. The
        // resulting id also forms the message id, for example "agent.42.<millis>".
        if (integratedUserId > 0) {
            userId = integratedUserId;
        }

        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                "agent." + userId + "." + System.currentTimeMillis(),
                agent.getChatName(),
                1,
                lvWelcomeMessage,
                1,
                tenantId, userId, new JSONArray().put(userId), null, null);

        WebhookInvokerFactory.create(interaction).invokeAccept(interactionId, agent);

        // The client gets a copy, so clearing the content for the bot user does not change the
        // message stored and sent to the agent below.
        ChatMessage messageToClient = new ChatMessage(chatMessage);

        // chat bot user: the client gets the accept without content
        if (-8000L == agent.getId() ){
            messageToClient.updateContent(null);
        }

        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, messageToClient, MessageType.MSG_CHAT_AGENT_ACCEPT.getMsgId(),
                agent.getId()
        );

        // Chat data is written only when a welcome text exists. The accept is still sent to the
        // client without it.
        if (!Utilities.isEmpty(lvWelcomeMessage)) {
            HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        }

        JSONArray activeUsersList = chatMessage.getActiveUsersList();
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 0, activeUsersList);

        Long sccMainUserId = chatMessage.getMainUserId();

        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        // For VCC tenants the main user id is translated to its SCC id before the agent is
        // messaged and the timers are armed.
        if (tenantsService.tenantIsVCC(tenantId)) {
            sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
        }

        if (!Utilities.isEmpty(lvWelcomeMessage)) {
            HandleChatMessages.sendChatMessageToAgent(tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId(), sccMainUserId);
        }
        // Timers are scheduled last, after the accept has been sent, and only for non-preview
        // chats.
        scheduleTimers(interaction, tenantId, profileId, interactionId, sccMainUserId, chatMessage.getMainUserId(), activeUsersList);
    }

    private static void scheduleTimers(Interaction interaction, Long tenantId, Long profileId, String interactionId, Long sccMainUserId, Long mainUserId, JSONArray activeUsersList) {
        if(interaction != null && interaction.getPreviewChat() == 0){
            scheduleChatComfortMessageTimer(tenantId, profileId, interactionId, mainUserId, sccMainUserId, activeUsersList);
            HandleChatMessages.scheduleChatAutoCloseTimer(tenantId, profileId, interactionId, mainUserId, sccMainUserId, activeUsersList);
        }
    }

    public static void scheduleChatComfortMessageTimer(
            Long tenantId, Long profileId, String interactionId, Long chatOwnerId, Long sccChatOwnerId, JSONArray chatUserIds) {
        // A null owner id passes this check. Only the bot user id skips the comfort timer.
        if(chatOwnerId != null && chatOwnerId == -8000L){
            LOGGER.debug("Comfort message is not supported for chat bots, not scheduling timer for profileId[{}]", profileId);
            return;
        }

        InteractionDataCacheService.Data callbackData = InteractionDataCacheService.getData(tenantId, interactionId);

        if (!callbackData.isComfortMessageEnabled() || Utilities.isEmpty(callbackData.getComfortMessage())) {
            LOGGER.debug("Comfort message is not enabled for chatOwnerId[{}], profileId[{}]", sccChatOwnerId, profileId);
            return;
        }
        try {
            // The timeout is in seconds. If scheduling fails, the error is logged and the timer is
            // not retried.
            int timeout = callbackData.getComfortMessageTimeoutInSeconds(); // seconds
            Five9TimerInteractionHelper.startScheduledTask(interactionId,
                    new Five9InteractionDeferredComfortMessageTask(tenantId, profileId, interactionId, sccChatOwnerId, chatUserIds),
                    timeout,
                    true);
        } catch (Exception e) {
            LOGGER.error("Can't create Five9InteractionDeferredComfortMessageTask timer interactionId[{}] profileId[{}] userId[{}]", interactionId, profileId, sccChatOwnerId, e);
        }

    }

    public static void sendChatComfortMessage(Long tenantId, Long profileId, String interactionId, Long userId, JSONArray chatUsers ) {
        InteractionDataCacheService.Data callbackData = InteractionDataCacheService.getData(tenantId, interactionId);

        // This is checked again when the timer fires, so a comfort message that was disabled or
        // emptied after scheduling is not sent.
        if (!callbackData.isComfortMessageEnabled() || Utilities.isEmpty(callbackData.getComfortMessage())) {
            return;
        }
        // For a chat that has already ended, the pending comfort task is cancelled by its task
        // class name and nothing is sent.
        if (HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {
            LOGGER.debug("Interaction is not active, cancelling timer");
            Five9TimerInteractionHelper.cancelTimer(interactionId, Five9InteractionDeferredComfortMessageTask.class.getSimpleName());
            return;
        }

        // Build ChatMessage and send this to all active users
        Long integratedUserId = userId;
        // If the agent is not found, the message is sent as "System" with id 0.
        Agent agent = Agents.getInstance().getAgent(tenantId, integratedUserId);
        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                Utilities.getMessageId(agent != null ? agent.getFive9UserId() : 0L),
                agent != null ? agent.getChatName() : "System",
                1,
                callbackData.getComfortMessage(),
                1,
                tenantId,
                agent != null ? agent.getId() : 0L,
                chatUsers, null, null);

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

    public static void sendChatTerminateToChatClientFromMW(Long tenantId, Long profileId, Interaction interaction, Agent agent, int terminatedBy, String msgFlowSrc) {
        sendChatTerminateToChatClientInternal(tenantId, profileId, interaction, agent, terminatedBy, msgFlowSrc);
    }

    public static void sendChatTerminateToChatClient(Long tenantId, Long profileId, Interaction interaction, Agent agent, int terminatedBy) {
        // A null flow source selects the path that does not come from MW.
        sendChatTerminateToChatClientInternal(tenantId, profileId, interaction, agent, terminatedBy, null);
    }

    private static void sendChatTerminateToChatClientInternal(Long tenantId, Long profileId, Interaction interaction, Agent agent, int terminatedBy, String msgFlowSrc) {
        if (agent == null || interaction == null) {
            return;
        }
        // The terminate text comes from the agent's own message first, then the profile's, and
        // falls back to an empty string so the content is never null.
        String lvTerminateMessage = agent.getChatTerminateAgentMessage();


        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
            lvTerminateMessage = profileOptions.getTerminateMessage();
        }

        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            lvTerminateMessage = "";
        }

        Long integratedUserId = agent.getId();
        TenantsService tenantsService = SccAppContextUtil.getService(TenantsService.class);
        if (tenantsService.tenantIsVCC(tenantId)) {
            integratedUserId = IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId());
        }

        int lvMessageType = MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId();
        // 2: terminated by the chat client
        if (terminatedBy != 2) {
            lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
            KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, interaction, IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()));
        }

        ChatMessage chatMessage = new ChatMessage(
                interaction.getId(),
                UUID.randomUUID().toString(),
                agent.getChatName(),
                1,
                lvTerminateMessage,
                terminatedBy,
                tenantId,
                integratedUserId,
                lvMessageType
        );
        HandleChatMessages.sendChatMessageToClientMW(tenantId, interaction.getId(), chatMessage, lvMessageType, agent.getId(), msgFlowSrc);

        HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        // Terminate paths write 1 with an empty user list, where accept and comfort messages write
        // 0 with the active users.
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());

        // The webhook result maps 2 to USER and every other value to AGENT. The comfort timer is
        // cancelled after the webhook call.
        WebhookInvokerFactory.create(tenantId, interaction.getId()).invokeTerminate(interaction.getId(), agent, terminatedBy == 2 ? TerminatedByType.USER : TerminatedByType.AGENT);
        Five9TimerInteractionHelper.cancelTimer(interaction.getId(), Five9InteractionDeferredComfortMessageTask.class.getSimpleName());

        VCCAnalyticsEventGenerator.getInstance().submitChatTerminated(tenantId,interaction.getId(), integratedUserId);
    }

    public static void sendNoAgentChatTerminateToChatClient(Long tenantId, Long profileId, String interactionId, int terminatedBy) {
        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
        String lvTerminateMessage = profileOptions.getTerminateMessage();

        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            lvTerminateMessage = "";
        }

        // No agent is involved, so the sender is "System" with user id -1.
        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                UUID.randomUUID().toString(),
                "System",
                1,
                lvTerminateMessage,
                terminatedBy, tenantId,
                -1L, null, null, null
        );
        TerminatedByType terminatedByType = TerminatedByType.SYSTEM;
        int lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
        // Only a client-ended chat (2) changes the message type and the webhook result; every
        // other value is reported as SYSTEM.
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

    public static void sendNoServiceChatTerminateToChatClient(Long tenantId, Long profileId, String interactionId, int terminatedBy) {
        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
        String lvTerminateMessage = profileOptions.getNoServiceMessage();

        if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
            // This default text is used when the profile has no no-service message.
            lvTerminateMessage = "We are currently unable to service your request.";
        }

        ChatMessage chatMessage = new ChatMessage(
                interactionId,
                UUID.randomUUID().toString(),
                "System",
                3,
                lvTerminateMessage,
                terminatedBy, tenantId,
                -1L, null, null, null
        );
        // This path always sends an agent terminate to the client and reports SYSTEM to the
        // webhook, whatever terminatedBy says.
        TerminatedByType terminatedByType = TerminatedByType.SYSTEM;
        int lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, lvMessageType, null);
        HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());

        WebhookInvokerFactory.create(tenantId, interactionId).invokeTerminate(interactionId, null, terminatedByType);
        Five9TimerInteractionHelper.cancelTimer(interactionId, Five9InteractionDeferredComfortMessageTask.class.getSimpleName());
    }

    public static void refreshAgentItems(Long tenantId, Agent agent) {
        int lvStartId = -1;
        SccAppConfigService configService = SccAppContextUtil.getService(SccAppConfigService.class);
        // This value caps how many interactions are fetched (default 50). It is separate from the
        // fixed batch size of 50 used below.
        int lvStopId = configService.getAppSvcSetting("agentconsole").getInt("max_refresh_items", 50);
        Interaction interaction;
        Long lvUserId = -1L;
        String lvSuccessMsg;
        try {
            lvUserId = agent.getId();

            InteractionListWithTotals interactionListWithTotals = agent.getInteractions(lvStartId, lvStopId, null, 0, false);
            List<Interaction> listOfInteractions = interactionListWithTotals.getInteractionList();

            // With no interactions, one message still goes out so the agent's list is refreshed;
            // it has first, count and last all set to 1.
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
                int maxPackets = 50;
                int first = 1, count = 1, last = 0;
                LOGGER.debug("Total items in queue: {}", queueOfInteractions.size());
                while (!queueOfInteractions.isEmpty()) {
                    jsonListOfInteractions = new JSONArray();

                    if (queueOfInteractions.isEmpty()) {
                        break;
                    }

                    int max = maxPackets;
                    if (queueOfInteractions.size() <= maxPackets) {
                        max = queueOfInteractions.size();
                        last = 1;
                    }

                    // Each pass sends at most 50 interactions. For example, 120 queued items go
                    // out as batches of 50, 50 and 20, with count 1, 2 and 3. The first flag is 1
                    // only on the first batch, and the last flag is 1 only on the third. Exactly
                    // 50 items make a single batch that is both first and last.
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
                    first = 0;
                    count++;
                }

            }

        } catch (Exception e1) {
            LOGGER.error("Error while handling message", e1);
            sendMsgError(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_GET_ITEMS.getMsgId(), lvUserId, agent.getEmail(), false, 0, null);
        }
    }


    /**
     * This routes paged and non-paged get-items requests; all other message types skip the
     * handlers.
     */
    public static void processGetItems(MessageType messageType, Long tenantId, String fromEmail, Long userId, JSONObject body) {
        // When this tenant flag is on, neither get-items handler runs. The offered-items request
        // to the ACD below is sent for every message type, whatever the flag says.
        if(!Tenants.isEnableFreedomGetItems(tenantId)) {
            if (messageType == MessageType.MSG_AGENT_GET_ITEMS) {
                handleGetItems(tenantId, fromEmail, userId, body);
            } else if (messageType == MessageType.MSG_AGENT_GET_ITEMS_NON_PAGED) {
                handleGetItemsNonPaged(tenantId, fromEmail, userId, body);
            }
        }

        requestOfferedItemsFromACD(tenantId, fromEmail, userId);
    }

}
