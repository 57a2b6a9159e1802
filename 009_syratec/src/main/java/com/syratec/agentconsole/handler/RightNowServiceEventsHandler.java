/*
 * Receives chat-server events as JSON, filters them against a fixed set of message types and sends
 * each one to a private static routine for new chat requests, terminations, transfers to an agent
 * or a queue, error notices, or conference joins and leaves. handleEvent sets up tenant and
 * interaction logging context and a message-flow timer, then clears the timer in a finally block.
 * The routines share one pattern: they read the tenant, the interaction id and the chat-server
 * agent id from the payload, load the Interaction, and map the external agent id to an internal
 * user through SCCDataService. They then update the agent, chat-session, ACD and stored-transfer
 * state and publish Kafka, in-process and analytics events. Each routine catches its own
 * exceptions, so one bad event does not stop the caller.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.event.InteractionTransferredToAgentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.event.model.AssignedToAgentMode;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.AuthorContact;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.InteractionTranfer;
import com.syratec.agentconsole.model.Profiles;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageFlowTimerUtil;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles events sent by the RightNow chat server.
 */
public final class RightNowServiceEventsHandler implements BaseMessageHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(RightNowServiceEventsHandler.class);

  /**
   * JSON keys shared by the payload readers below; every routine reads the tenant and interaction
   * id through them.
   */
  private static final String TENANT_ID = "tenantId";
  private static final String QUEUE_NAME = "queueName";
  private static final String AGENT_ID = "agentId";
  private static final String INTERACTION_ID = "interactionId";
  /**
   * Keeps track of events that this component can handle.
   */
  static final Set<MessageType> eventTypes = Stream.of(
      MessageType.RN_SEND_CHATSERVER_CHAT_CONFEREE_JOINED,
      MessageType.RN_SEND_CHATSERVER_CHAT_CONFEREE_LEFT,
      MessageType.RN_SEND_CHATSERVER_CHAT_TERMINATE,
      MessageType.RN_SEND_CHATSERVER_CHAT_TRANSFERRED_TO_AGENT,
      MessageType.RN_SEND_CHATSERVER_CHAT_TRANSFERRED_TO_QUEUE,
      MessageType.RN_SEND_CHATSERVER_ERROR_MESSAGE,
      MessageType.RN_SEND_CHATSERVER_NEW_CHAT_REQUEST
  ).collect(Collectors.toCollection(HashSet::new));

  /**
   * A private constructor plus the holder class below make getInstance the only way to obtain the
   * handler.
   */
  private RightNowServiceEventsHandler() {
  }

  /**
   * The JVM initializes this holder class once, on the first call to getInstance, so the instance
   * is created lazily and exactly once.
   */
  private static class SingletonHolder {
    public static final RightNowServiceEventsHandler INSTANCE = new RightNowServiceEventsHandler();
  }

  public static RightNowServiceEventsHandler getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public boolean canHandleEvent(JSONObject textEvent) {
    // Checks that there is an event type in the message and the event type is that which this component responds to.
    return textEvent.has("msgType") && eventTypes.contains(MessageType.fromMsgId(textEvent.getInt("msgType")));
  }

  @Override
  public void handleEvent(JSONObject textEvent) {
    // Captured before any parsing so the elapsed time logged in the finally block covers the whole
    // dispatch.
    long start = System.currentTimeMillis();

    int msgId = this.getEventType(textEvent);
    String interactionId = JSONUtil.getString(textEvent, INTERACTION_ID, null, true);
    Long tenantId = JSONUtil.getLong(textEvent, TENANT_ID, -1L, true);

    if (tenantId == null) {
      LOGGER.warn("Tenant not found");
      return;
    }

    // Logging context is set before dispatch so that every log line written by the handler
    // routines carries the tenant and interaction.
    LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
    LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);

    MessageType msgType = MessageType.fromMsgId(msgId);
    msgType.addLoggingContext();
    // The flow timer started here is stopped in the finally block, so it also stops when a handler
    // throws or the catch block returns.
    MessageFlowTimerUtil.startMsgFlowTimer(msgType);

    try {
      // Try/catch block makes sure that any uncaught exceptions won't interrupt the flow.
      switch (msgType) {
        case RN_SEND_CHATSERVER_CHAT_TERMINATE:
          // When the payload has no isDropped flag the default is false, so the chat is closed
          // with the closed-in-Oracle disposition rather than the dropped one.
          handleRNChatClientTerminate(textEvent, JSONUtil.getBoolean(textEvent, "isDropped", false));
          break;
        case RN_SEND_CHATSERVER_NEW_CHAT_REQUEST:
          handleRNChatRequest(textEvent);
          break;
        case RN_SEND_CHATSERVER_CHAT_CONFEREE_JOINED:
          handleRNChatConfereeJoined(textEvent);
          break;
        case RN_SEND_CHATSERVER_CHAT_CONFEREE_LEFT:
          handleRNChatConfereeLeft(textEvent);
          break;
        case RN_SEND_CHATSERVER_CHAT_TRANSFERRED_TO_AGENT:
          // Triggered as event for transfer to agent.
          handleRNChatTransferToAgent(textEvent);
          break;
        case RN_SEND_CHATSERVER_CHAT_TRANSFERRED_TO_QUEUE:
          // Triggered as event for transfer to queue.
          handleRNChatTransferToQueue(textEvent);
          break;
        case RN_SEND_CHATSERVER_ERROR_MESSAGE:
          // Triggered as event for error response.
          handleRNChatErrorMessage(textEvent);
          break;
        default:
          // A type with no branch only records its numeric id in the logging context; nothing else
          // is done.
          LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, msgId);
          break;
      }
    } catch (Exception ex) {
      // The return inside the catch block still runs the finally block, so the elapsed time and
      // timer stop are recorded for failed events too.
      LOGGER.error("Error while handling message", ex);
      return;
    } finally {
      // The elapsed time is stored in the logging context before the debug line, so that final log
      // entry carries it.
      long elapsedTime = System.currentTimeMillis() - start;
      LoggingContext.setLogContext(LoggingContext.Field.ELAPSED_TIME, elapsedTime);
      MessageFlowTimerUtil.stopMsgFlowTimer();

      LOGGER.debug("Finished handling event");
    }

  }

  /**
   * Conference joins are only logged; a missing or non-integer agentId makes getInt throw, and the
   * exception is caught and logged here.
   */
  private static void handleRNChatConfereeJoined(JSONObject chatMessage) {
    try {
      final int userId = chatMessage.getInt(AGENT_ID);
      LOGGER.info("Add to conference is not supported yet. userId[{}]", userId);
    } catch (Exception e) {
      LOGGER.error("Error while handling message", e);
    }
  }

  /**
   * Mirrors the join routine: a conference leave is only logged, with the same handling of a bad
   * agentId.
   */
  private static void handleRNChatConfereeLeft(JSONObject chatMessage) {
    try {
      final int userId = chatMessage.getInt(AGENT_ID);
      LOGGER.info("Left conference is not supported yet. userId[{}]", userId);
    } catch (Exception e) {
      LOGGER.error("Error while handling message", e);
    }
  }

  /**
   * Requeues a chat an agent handed to a queue. It finds the target profile and group, frees the
   * agent, clears chat sessions and data, sends a new ACD item for the target group and stores a
   * transfer record with no target user.
   */
  private static void handleRNChatTransferToQueue(final JSONObject chatMessage) {
    try {
      final Long tenantId = JSONUtil.getLong(chatMessage, TENANT_ID, -1L);
      final String interactionId = chatMessage.getString(INTERACTION_ID);
      final int fromAgentId = chatMessage.getInt(AGENT_ID);
      Long profileId = JSONUtil.getLong(chatMessage, "profileId", -1L);
      // The queue name wins over the payload's profileId when it maps to a profile: with profileId
      // 7 and a queue mapped to 12, 12 is used; with an empty or unknown queue name the helper
      // gives -1 and 7 stays.
      long profileIdForQueueName = getProfileIdFromQueueName(tenantId, chatMessage.optString(QUEUE_NAME));
      // setting profile id from queue name if we get a proper value for it
      if (profileIdForQueueName != -1L) {
        profileId = profileIdForQueueName;
      }

      Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
      if (lvInteraction == null) {
        LOGGER.warn("Interaction not found");
        return;
      }

      // The chat-server agent id is mapped to an internal user id; -1 means no mapping and ends
      // the chat through the terminate routine instead of transferring it.
      long fromSccUserId = getUserIdFromRnUserId(tenantId, String.valueOf(fromAgentId));
      if (fromSccUserId == -1) {
        LOGGER.error(
            "HandleInteractionServiceEvents::handleRNChatTransferToQueue No user is found " +
                "for queue name [{}] and agentId[{}]. Terminate chat.", chatMessage.optString(QUEUE_NAME), fromAgentId
        );
        handleRNChatClientTerminate(chatMessage, false);
        return;
      }

      // The resolved profile gives the target group, and the group is converted to the external
      // skill id used in the transfer events and analytics.
      Long groupId = Profiles.getGroupId(tenantId, profileId);
      Long toSkillId = IDConvertor.getInstance().getVCCSkillId(tenantId, groupId);

      LOGGER.info("HandleRightnowServiceEvents::handleRNChatTransferToQueue - SCCUserId:[{}]", fromSccUserId);

      Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromSccUserId);
      if (lvAgent == null) {
        handleRNChatClientTerminate(chatMessage, false);
        return;
      }

      // Any result other than 1 skips the events, the status update, session cleanup, ACD requeue
      // and transfer record below.
      int lvResult = lvAgent.setWorkByAbandon(interactionId, lvInteraction.getMediatype(), groupId, lvInteraction.getInitialVideo());
      if (lvResult != 1) {
        LOGGER.error("HandleRightnowServiceEvents::handleRNChatTransferToQueue - setWorkByAbandon() Error");
        return;
      }

      // The external user id of the releasing agent is the "from" user in every event below.
      final Long vccUserId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
      KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(tenantId, lvInteraction, vccUserId, toSkillId);
      Events.send(new InteractionTransferredToSkillEvent(lvInteraction, tenantId, vccUserId, toSkillId));
      KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction, toSkillId);
      KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(tenantId, lvInteraction, vccUserId, true);
      KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, lvInteraction, vccUserId);

      LOGGER.debug("HandleRightnowServiceEvents::handleRNChatTransferToQueue - Update agent status");
      Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
      // Sessions and chat data are cleared for the interaction. The agent-transfer routine instead
      // stores the new agent's id in the chat data array.
      ChatSessionsManager.getInstance().removeAllAgentSessions(lvAgent.getTenantId(), interactionId);

      // Reset the chat specific data of the interaction.
      HandleChatMessages.updateChatSpecificData(lvAgent.getTenantId(), interactionId, 0, new JSONArray());

      // The requeue item reuses the interaction's publish date, relevancy and profile, but carries
      // the new group id and status NEW. It keeps the last agent id so that the ACD can see who
      // handled it before.
      ACDItem lvACDItem = new ACDItem(
          lvInteraction.getId(), lvInteraction.getDatePublishedAsLong(), ACDItem.getACDMediaType(lvInteraction.getMediatype()),
          groupId, ACDItem.STATUS_NEW, lvInteraction.getId(), Long.valueOf(lvInteraction.getSCCProfileId()),
          (int) lvInteraction.getRelevancy(), lvInteraction.getSubmediaType()
      );
      lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());

      Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());

      // The transfer record holds -1 as the target user and the group id as the target. The
      // agent-transfer routine does the reverse, with a user and a group of -1.
      InteractionTranfer interactionTranfer = new InteractionTranfer(
          interactionId, fromSccUserId, -1, groupId, tenantId,
          Long.valueOf(lvInteraction.getSCCProfileId()), lvInteraction.getMediatype(),
          lvInteraction.getSccGroupId()
      );
      interactionTranfer.saveTransfer();

      VCCAnalyticsEventGenerator.getInstance().submitTransferToSkill(
          tenantId, interactionId, IDConvertor.getInstance().getVCCUserId(tenantId, fromSccUserId),
          toSkillId, -1L
      );
    } catch (Exception e) {
      LOGGER.error("HandleRightnowServiceEvents::handleRNChatTransferToQueue EXCEPTION", e);
    }
  }

  /**
   * Moves a chat from one agent to another. The source agent's count drops, the interaction is
   * assigned to the target user, and transfer, offered, accepted, assigned, completed and ended
   * events are published before the target is stored in chat data and a transfer record.
   */
  private static void handleRNChatTransferToAgent(JSONObject chatMessage) {
    try {
      final Long tenantId = JSONUtil.getLong(chatMessage, TENANT_ID, -1L);
      final String interactionId = chatMessage.getString(INTERACTION_ID);
      // toAgentId is read as an internal user id directly, unlike agentId, which is a chat-server
      // id mapped through getUserIdFromRnUserId.
      final long toSccUserId = chatMessage.getLong("toAgentId");
      final int fromAgentId = chatMessage.getInt(AGENT_ID);

      Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
      if (lvInteraction == null) {
        LOGGER.error("HandleRightnowServiceEvents::handleRNChatTransferToAgent - Interaction not found");
        return;
      }

      long fromSccUserId = getUserIdFromRnUserId(tenantId, String.valueOf(fromAgentId));
      // A -1 from either the payload's target or the source lookup terminates the chat with the
      // closed disposition rather than leaving it half-transferred.
      if (toSccUserId == -1 || fromSccUserId == -1) {
        LOGGER.error(
            "HandleRightnowServiceEvents::handleRNChatTransferToAgent No agent is found " +
                "for toSccUserId[{}] or rn user [{}] or [{}]. Terminate chat.", toSccUserId, fromSccUserId, fromAgentId
        );
        handleRNChatClientTerminate(chatMessage, false);
        return;
      }

      LOGGER.info("HandleRightnowServiceEvents::handleRNChatTransferToAgent - SCCUserId:[{}]", fromSccUserId);

      Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromSccUserId);
      if (lvAgent == null) {
        LOGGER.error("HandleRightnowServiceEvents::handleRNChatTransferToAgent - SCC User not found");
        handleRNChatClientTerminate(chatMessage, false);
        return;
      }

      final Long toVCCUserId = Tenants.getVCCUserId(tenantId, toSccUserId);

      // The source agent's count for this media type drops before the interaction is marked as
      // worked by the target user.
      lvAgent.removeCount(lvInteraction.getMediatype(), lvInteraction.getInitialVideo());
      Agent.setWorkBy(tenantId, interactionId, toSccUserId, true, lvInteraction.getMediatype(), 0L, lvInteraction.getInitialVideo());


      final Long fromVCCUserId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
      KafkaEventGenerator.getInstance().sendInteractionTransferred2AgentEvent(tenantId, lvInteraction, fromVCCUserId, toVCCUserId);
      Events.send(new InteractionTransferredToAgentEvent(lvInteraction, tenantId, fromVCCUserId, toVCCUserId));

      KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, lvInteraction, toVCCUserId, false);
      // One Instant is shared so the accepted and assigned events for the target agent carry the
      // same timestamp.
      Instant sharedTimestamp = Instant.now();
      KafkaEventGenerator.getInstance().sendInteractionAgentAcceptedEvent(tenantId, lvInteraction, toVCCUserId, false, sharedTimestamp);
      KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(tenantId, lvInteraction, toVCCUserId, true, false, sharedTimestamp);
      KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(tenantId, lvInteraction, fromVCCUserId, true);
      KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, lvInteraction, fromVCCUserId);
      Events.send(new InteractionAssignedToAgentEvent(lvInteraction, tenantId, toVCCUserId, AssignedToAgentMode.ACD));

      // The interaction's usernames field is set to the target agent's external user id in string
      // form.
      lvInteraction.setUsernames(toVCCUserId.toString());
      Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);

      LOGGER.debug("HandleRightnowServiceEvents::handleRNChatTransferToAgent - sendStatusToFlowUsers statusId:[{}]", 1L);
      // The status update goes to all agents of the source agent's tenant and names the target
      // user.
      Agents.getInstance().sendAgentStatusToAllAgents(lvAgent.getTenantId(), 1L, toSccUserId);

      // Store the new agent in the chat specific data of the interaction.
      HandleChatMessages.updateChatSpecificData(tenantId, interactionId, 0, new JSONArray().put(toVCCUserId));

      InteractionTranfer interactionTranfer = new InteractionTranfer(
          interactionId, fromSccUserId, toSccUserId, -1, tenantId,
          Long.valueOf(lvInteraction.getSCCProfileId()), lvInteraction.getMediatype(),
          lvInteraction.getSccGroupId()
      );
      interactionTranfer.saveTransfer();

      VCCAnalyticsEventGenerator.getInstance().submitTransferToAgent(
          tenantId, interactionId, IDConvertor.getInstance().getVCCUserId(tenantId, fromSccUserId),
          toVCCUserId, -1L
      );
    } catch (Exception e) {
      LOGGER.error("HandleRightnowServiceEvents::handleRNChatTransferToAgent EXCEPTION", e);
    }
  }

  /**
   * Returns -1 for a null or empty queue name without a lookup. Because callers use optString, a
   * missing queueName key arrives here as an empty string.
   */
  private static long getProfileIdFromQueueName(final long tenantId, final String queueName) {
    long profileIdForQueueName = -1L;
    if (queueName != null && !queueName.isEmpty()) {
      LOGGER.error("HandleRightnowServiceEvents::handleRNChatTransferToQueue find profile for queuename:[{}]", queueName);
      profileIdForQueueName = Profiles.getProfileId(tenantId, queueName);
    }
    LOGGER.debug("Found profile id:[{}] for queueName:[{}]", profileIdForQueueName, queueName);
    return profileIdForQueueName;
  }

  /**
   * The user lookup goes through the SCCDataService from the application context. Callers treat a
   * -1 result as no matching user.
   */
  private static long getUserIdFromRnUserId(final long tenantId, final String rnUserId) {
    final long userId = SccAppContextUtil.getService(SCCDataService.class).getUserFromExternalUserId(tenantId, rnUserId);
    LOGGER.debug("Found userId:[{}] for rnUserId:[{}]", userId, rnUserId);
    return userId;
  }

  /**
   * Closes a chat. It stores a system disposition, tells agents and the ACD to drop the
   * interaction, and publishes exit-queue, abandoned, ended and dispositioned events. If the
   * handling agent is loaded it also updates that agent's disposition, counts and status.
   */
  private static void handleRNChatClientTerminate(JSONObject chatMessage, boolean isDropped) {
    try {
      final long tenantId = JSONUtil.getLong(chatMessage, TENANT_ID, -1L);
      String lvInteractionId = chatMessage.getString(INTERACTION_ID);
      // The disposition is closed-in-Oracle unless the caller passes isDropped; only the event
      // dispatch can pass true, and the transfer routines always pass false.
      long disposition = DispositionType.DISPOSITION_CLOSED_IN_ORACLE.getId();
      if (isDropped) {
        disposition = DispositionType.DISPOSITION_DROPPED.getId();
      }

      Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
      if (lvInteraction == null) {
        LOGGER.debug("HandleChatMessages::handleRNChatClientTerminate: interactionId[{}] not found", lvInteractionId);
        return;
      }

      // If the payload cannot be parsed as a client chat message, a chat error tagged with the
      // client-terminate message id is sent. Nothing is dispositioned or sent to agents.
      ChatMessage lvChatMessage = ChatMessage.parseChatMessage(tenantId, lvInteractionId, chatMessage, ChatMessage.FROM_CLIENT);
      if (lvChatMessage == null) {
        LOGGER.error("HandleChatMessages::handleRNChatClientTerminate Invalid Message:[{}] ", chatMessage);
        HandleChatMessages.sendChatError(tenantId, lvInteractionId, MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId());
        return;
      }

      // The system disposition id is found from the interaction's profile and the chosen
      // disposition type. Whether it is a unified id then decides how setDisposition, analytics
      // and the agent record handle it.
      Long dispositionId = DispositionHandler.getSystemDispositionId(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), disposition);

      final boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);

      // The statement marks the item as responded and keeps an existing positive resDate,
      // otherwise taking the first bound value, and sets the disposition time.
      DispositionHandler.setDisposition(
          "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?",
          tenantId, lvInteractionId, dispositionId, isUnifiedDisposition);


      LOGGER.debug("Send terminate to all agents to close screen pop");
      AgentEventsHandler.sendTerminateInteractionToAll(tenantId, -1L, "", lvInteractionId, -1L);

      // Telling the ACD is what stops the terminated chat from being offered to another agent.
      LOGGER.debug("Send terminate to ACD not to offer this terminated chat again!");
      AgentEventsHandler.sendInteractionTerminateToACD(tenantId, lvInteractionId, MediaType.CHAT.getId());

      KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, lvInteraction, Instant.now());
      KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(tenantId, lvInteraction);
      // The external id of the agent who worked the chat is resolved before the agent lookup, so
      // the ended event names that user even if the agent is not loaded.
      Long vccUserId = IDConvertor.getInstance().getVCCUserId(tenantId, lvInteraction.getWorkedBySCCId());
      KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, lvInteraction, vccUserId);
      Events.send(new InteractionDispositionedEvent(lvInteraction, tenantId));

      Long sccUserId = lvInteraction.getWorkedBySCCId();
      LOGGER.debug("ChatMessage is not null, userId is [{}], interactionId is [{}]",
          sccUserId, lvInteractionId);

      Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
      // Without a loaded agent, the dispositioned event uses user 0 and analytics uses -1, and no
      // agent state changes.
      if (lvAgent == null) {
        LOGGER.debug("Agent is null, we can not change the status");
        KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction, 0L, dispositionId);
        VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(
            tenantId, lvInteraction, -1L, dispositionId,
            isUnifiedDisposition, -1L);
      } else {
        KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction, vccUserId, dispositionId);
        VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(
            tenantId, lvInteraction, vccUserId, dispositionId,
            isUnifiedDisposition, -1L);

        // The disposition is recorded on the agent before the chat count is reduced and the status
        // recomputed, so the status reflects the freed slot.
        lvAgent.setDisposition(lvInteractionId, dispositionId, 1, MediaType.CHAT.getId(), isUnifiedDisposition);
        lvAgent.removeCount(MediaType.CHAT.getId(), lvInteraction.getInitialVideo());
        Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);

        boolean hasActiveChat = HandleChatMessages.doesAgentHaveRNActiveChat(tenantId, sccUserId);
        LOGGER.debug("Try to change agent status to available on VCC! [{}], hasActiveChat: [{}], isBusyOnChat: [{}]",
            lvAgent.getFive9UserId(), hasActiveChat, lvAgent.isBusyOnChat());

        // The agent is returned to the start of the status flow, and a status message is sent,
        // only when no other chat-server chat is still active for that user.
        if (!hasActiveChat) {
          AgentEventsHandler.handleAgentStateFlow(tenantId, lvAgent.getEmail(), sccUserId, true,
              MessageType.MSG_AGENT_START_STATUS_FLOW.getMsgId());
          HandleChatMessages.sendVCCStatusMessage(tenantId, sccUserId, 0, 0);
        }
      }
    } catch (Exception e) {
      LOGGER.error("HandleRightnowServiceEvents::handleChatClientTerminate EXCEPTION", e);
    }
  }

  /**
   * Forwards a chat-server error either to all agents of the tenant or to the agent working the
   * interaction. broadcast is required, so a payload without it throws and is logged.
   */
  private static void handleRNChatErrorMessage(JSONObject chatMessage) {
    try {
      final long tenantId = JSONUtil.getLong(chatMessage, TENANT_ID, -1L);
      String lvInteractionId = chatMessage.getString(INTERACTION_ID);
      int messageId = chatMessage.getInt("messageId");
      boolean broadcast = chatMessage.getBoolean("broadcast");

      LOGGER.debug("HandleRightnowServiceEvents::handleRNChatErrorMessage chatMessage:[{}] ", chatMessage);

      if (broadcast) {
        AgentEventsHandler.sendMsgErrorToAll(tenantId, EventType.INTERACTION_EVENTS, messageId, 0, lvInteractionId);

      } else {
        // The target user comes from the interaction; when that user is not loaded as an agent the
        // error is dropped without a log.
        Long userId = Tenants.getSCCUserIdFromInteractionId(tenantId, lvInteractionId);
        Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId);
        if (lvAgent != null) {
          AgentEventsHandler.sendMsgError(tenantId, EventType.INTERACTION_EVENTS, messageId, userId, lvAgent.getEmail(), false, 0, lvInteractionId);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error while handling message", e);
    }
  }

  /**
   * Handles a new RightNow chat request.
   */
  private static void handleRNChatRequest(final JSONObject chatMessage) {
    // The ids are read outside the try block so the catch block can still name the interaction in
    // the chat error it sends.
    final String interactionId = JSONUtil.getString(chatMessage, INTERACTION_ID, null, true);
    final Long tenantId = JSONUtil.getLong(chatMessage, TENANT_ID, -1L, true);
    try {
      Long profileId = JSONUtil.getLong(chatMessage, "profileId", -1L);
      String question = chatMessage.optString("question");
      String emailAddress = chatMessage.getString("emailAddress");
      String chatId = chatMessage.getString("chatId");
      String fname = chatMessage.getString("fname");
      String lname = chatMessage.getString("lname");
      // The queue name is mapped to a profile for RightNow chat.
      String queueName = chatMessage.optString(QUEUE_NAME);

      // The queue name overrides the payload's profileId the same way as in the queue-transfer
      // routine; the resulting profile gives the routing group.
      long profileIdForQueueName = getProfileIdFromQueueName(tenantId, queueName);
      if (profileIdForQueueName != -1L) {
        profileId = profileIdForQueueName;
      }
      Long groupId = Profiles.getGroupId(tenantId, profileId);
      LOGGER.debug(
          "HandleRightnowServiceEvents::handleRNChatRequest profile[{}], queueName[{}], profileIdForQueueName[{}], groupId[{}]", profileId,
          queueName, profileIdForQueueName, groupId
      );

      // A long question is shortened to its first 50 characters: an 80-character question keeps
      // characters 0 to 49, and one of 50 or fewer is left as is.
      if (!question.isEmpty() && question.length() > 50) {
        question = question.substring(0, 50);
      }

      // Timezone, location and account number are set to empty strings because the chat request
      // carries no values for them.
      final AuthorContact lvChatAuthor = new AuthorContact()
          .setFirstname(fname)
          .setLastname(lname)
          .setName(fname + " " + lname)
          .setEmail(emailAddress)
          .setTimezone("")
          .setLocation("")
          .setAccountNumber("");

      String title = "Chat";

      // The interaction is built as a CHAT item titled "Chat". The value 50 is passed again to the
      // ACD item, in the slot where the queue-transfer routine passes the interaction's relevancy.
      Interaction interaction = HandleChatMessages.createInteraction(tenantId, interactionId, profileId, groupId, question, lvChatAuthor.getName(),
          new JSONArray(), lvChatAuthor.getFirstname(), lvChatAuthor.getLastname(), lvChatAuthor.getEmail(), lvChatAuthor.getLocation(), lvChatAuthor.getTimezone(), title,
          MediaType.CHAT.getId(), null, 0L, 0, null, 50, false);
      interaction.setSocialItemId(chatId);

      LOGGER.debug("HandleRightnowServiceEvents::handleNewChatRequest Interaction[{}] created", interactionId);

      // The interaction is saved before the created event and chat-data insert, so both refer to a
      // stored item.
      Interaction.saveItem(interaction);

      KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, interaction);

      // New chats insert their chat-specific row; the transfer routines update it later.
      HandleChatMessages.insertChatSpecificData(tenantId, interactionId, 0, new JSONArray());

      VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, interaction);
      // The ACD item uses the interaction id twice, as in the queue-transfer routine, and is
      // routed to the group resolved from the profile.
      ACDItem lvACDItem = new ACDItem(
          interactionId, interaction.getDatePublishedAsLong(), ACDItem.MEDIA_TYPE_CHAT, groupId, ACDItem.STATUS_NEW, interactionId, profileId, 50,
          interaction.getSubmediaType()
      );
      lvACDItem.setLastAgentId(interaction.getLastAgentId());

      KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, interaction);

      // The ACD message is sent last, after the enter-queue event, so the interaction is stored
      // and announced before it can be offered.
      Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());
      LOGGER.debug("Interaction sent to ACD");

    } catch (Exception e) {
      LOGGER.error("Error while handling message", e);
      // Any failure, including a missing required field such as emailAddress, chatId, fname or
      // lname, is answered with a chat error tagged with the client-request message id.
      HandleChatMessages.sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
    }
  }


}
