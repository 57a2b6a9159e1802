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

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.RejectReason;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.mysql.cj.util.StringUtils;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentEventsHandler implements BaseMessageHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);

  /**
   * Both stores are shared by every agent and keyed by tenant and SCC user id. A full VCC state
   * update is applied only while an entry is still valid. Any direct status change invalidates the
   * entry, so an older snapshot cannot overwrite a newer explicit change.
   */
  private static PendingRequestStorage pendingVccStateRequestStorage = new PendingRequestStorage();
  private static PendingRequestStorage pendingReadyStateRequestStorage = new PendingRequestStorage();

  public static void agentTerminatedChat(
      Long lvTenantId,
      Long lvProfileId,
      Long lvSccUserId,
      String lvInteractionId,
      ChatMessage chatMessage,
      String fromEmail
  ) {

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
    // For VCC tenants the SCC id is passed separately. Delivery still uses the main user id from
    // the message.
    if (((TenantsService) SccAppContextUtil.getService(TenantsService.class))
        .tenantIsVCC(lvTenantId)) {
      sccMainUserId = Tenants.getSCCUserId(lvTenantId, chatMessage.getMainUserId());
    }

    HandleChatMessages.sendChatMessageToAgent(lvTenantId, chatMessage.getMainUserId(), lvInteractionId,
        chatMessage, messageType, sccMainUserId);
    HandleChatMessages.sendChatMessageToConferenceUsers(lvTenantId, lvInteractionId, chatMessage,
        messageType);

    Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
        messageType, EventType.INTERACTION_EVENTS);
    if (lvAgent == null) {
      return;
    }

    // If the profile mapping fails, it is only logged and the unmapped profile id is used.
    try {
      if (((TenantsService) SccAppContextUtil.getService(TenantsService.class))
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

    // Sessions are removed even when the chat was already terminated. Only the steps below run
    // once per interaction.
    if (HandleChatMessages.isChatAlreadyTerminated(lvTenantId, lvInteractionId)) {
      return;
    }

    HandleChatMessages.updateChatSocialItems(lvTenantId, lvInteractionId);

    // If the interaction is gone, the client and the connectors are not notified, although the
    // social items were already updated.
    Interaction lvInteraction = InteractionSearch.getItem(lvTenantId, lvInteractionId, false);
    if (lvInteraction != null) {
      sendChatTerminateToChatClient(lvTenantId, lvProfileId, lvInteraction, lvAgent, 1);

      ConnectorProcessor.processConnectors4TerminatedChat(lvTenantId, lvAgent, lvInteractionId,
          lvInteraction);
    }
  }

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
      // Without an interaction id no error reaches the agent; the failure is only logged by the
      // caller.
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

  public static void handleSaveReplyToHistory(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body
  ) {
    // Declared outside the try so the catch can send it in the error. It is null if reading it
    // failed.
    String lvInteractionId = null;
    try {
      lvInteractionId = body.getString("interactionId");
      String lvReplyMsg = body.getString("replyMsg");
      // profileId is optional and defaults to -1. It is mapped only for VCC tenants.
      Long lvSccVccProfileId = JSONUtil.getLong(body, "profileId", -1L);

      Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
          MSG_AGENT_SAVE_REPLY_TO_HISTORY.getMsgId(), EventType.INTERACTION_EVENTS);
      if (lvAgent == null) {
        return;
      }

      Long sccProfileId = lvSccVccProfileId;
      if (((TenantsService) SccAppContextUtil.getService(TenantsService.class))
          .tenantIsVCC(lvTenantId)) {
        sccProfileId = Tenants.getSCCProfileId(lvTenantId, lvSccVccProfileId);
      }
      String lvTitle = Utilities.getTitleFromcontent(lvReplyMsg);

      // Only a result of 1 counts as success. Any other value sends an error with status flag 0.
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

  public static void handleAgentReplyToSocial(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body
  ) {
    // Declared outside the try so the catch can send it in the error. It is null if reading it
    // failed.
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
      // parentId is the only optional field. Without it the reply is sent as null. A missing value
      // in any other field aborts with an error.
      try {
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
      if (((TenantsService) SccAppContextUtil.getService(TenantsService.class))
          .tenantIsVCC(lvTenantId)) {
        sccProfileId = Tenants.getSCCProfileId(lvTenantId, lvSccVccProfileId);
      }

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

  public static void sendTerminateInteractionToAll(
      Long lvTenantId,
      Long lvSccUserId,
      String userEmail,
      String interactionId,
      Long id
  ) {
    try {
      String sDispositionId;
      // Ids below DISPOSITION_NO_DISPOSITION's id are sent as DISPOSITION_NOT_DEFINED. A null id
      // fails on unboxing; it is caught, so nothing is broadcast.
      if (id >= DISPOSITION_NO_DISPOSITION.getId()) {
        sDispositionId = convertToJSONString(id);
      } else {
        sDispositionId = String.valueOf(DISPOSITION_NOT_DEFINED);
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
        sDispositionId = String.valueOf(DISPOSITION_NOT_DEFINED);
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

  public static void handleLogout(Long lvTenantId, String fromEmail, Long lvSccUserId) {
    try {
      // The agent is logged out first. If this throws, neither the channels event nor the logout
      // message is sent, and the client gets an error.
      Agents.getInstance().logoutAgent(lvTenantId, lvSccUserId);

      // send an empty ready channels update event
      KafkaEventGenerator.getInstance()
          .sendAgentReadyChannelsUpdateEvent(lvTenantId, IDConvertor.getInstance().getVCCUserId(lvTenantId, lvSccUserId),
              Collections.emptyList());

      sendLogoutMessageToAgent(lvTenantId, lvSccUserId, fromEmail, "");
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_LOGOUT.getMsgId(), lvSccUserId,
          fromEmail, false, 0, null);
    }
  }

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

  private static void doUpdateAgentState(Long lvTenantId, String fromEmail, Long lvSccUserId,
      boolean isOnCall,
      Long statusId) {
    try {

      // This lookup takes no email or message type, and a missing agent is only logged, with
      // nothing sent to the client.
      Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId);
      if (lvAgent == null) {
        LOGGER.error("Agent Not Found: {}", lvSccUserId);
        return;
      }

      // Locking on the Agent makes the validity checks and the updates atomic with the invalidate
      // calls in the doHandle methods, which lock the same way. Java monitors are reentrant, so
      // the nested synchronized blocks there do not deadlock when they lock this same instance.
      synchronized (lvAgent) {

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

  public static void handleVCCFullState(
      Long lvTenantId,
      String fromEmail,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body
  ) {
    // This is reported in the error message, so it names the last agent reached. It stays -1 if
    // the failure happens before the first element, for example when "states" is missing.
    Long sccUserId = -1L;
    try {
      JSONArray states = body.getJSONArray("states");
      // Errors inside doUpdateAgentState are only logged, so one failing agent does not stop the
      // loop. A missing field in an element throws here instead and skips all later elements.
      for (int i = 0; i < states.length(); i++) {
        JSONObject agentState = states.getJSONObject(i);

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
      // A refused interaction always forces status 1, whatever the body contains.
      doHandleChangeStatus(lvTenantId, fromEmail, userId, 1L);
    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_VCC_REFUSE_INTERACTION.getMsgId(),
          userId, fromEmail, false, 0, null);
    }
  }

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

      // Invalidate before applying the status, so a pending full-state update that runs after this
      // lock is released skips the ready status.
      pendingReadyStateRequestStorage.invalidate(lvTenantId, lvSccUserId);

      lvAgent.setManualStatus(lvStatusId);
      // ACD login is set only for status 0. Every other status logs the agent out of ACD.
      lvAgent.setAcdLogin(lvStatusId == 0);
      lvAgent.changeStatus(lvStatusId, true);
    }

    // This runs after the lock is released, so fetching offered items does not block other updates
    // for this agent.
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

      // Any non-zero status counts as on a call. For example, statusId 0 marks the agent available
      // and 3 marks the agent busy.
      doHandleVCCChangeStatus(lvTenantId, fromEmail, lvSccUserId, lvStatusId != 0);

    } catch (Exception ex) {
      LOGGER.error("Error while handling message", ex);
      sendMsgError(lvTenantId, EventType.AGENT_EVENTS, MSG_AGENT_CHANGE_STATUS.getMsgId(),
          lvSccUserId, fromEmail, false, 0, null);
    }
  }

  private static void doHandleVCCChangeStatus(Long lvTenantId, String fromEmail, Long lvSccUserId,
      boolean isOnCall) {
    Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvSccUserId, fromEmail,
        MSG_AGENT_CHANGE_STATUS.getMsgId(), EventType.AGENT_EVENTS);
    if (lvAgent == null) {
      return;
    }

    synchronized (lvAgent) {
      // Same rule as the ready status: once an explicit VCC call state is applied, a pending
      // full-state update no longer changes it.
      pendingVccStateRequestStorage.invalidate(lvTenantId, lvSccUserId);

      if (isOnCall) {
        lvAgent.vccBusyOnCallStatus();
      } else {
        lvAgent.vccAvailableOnCallStatus();
      }
    }
  }

  public static void handleRejectAIDInteraction(
      Long lvTenantId,
      Long lvSccUserId,
      JSONObject header,
      JSONObject body,
      int msgType
  ) {
    String lvInteractionId = null;
    // Reason defaults to AGENT. If "reason" is missing, the agent path below still runs. If
    // "interactionId" is missing, reason is never read and the id stays null.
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
      // Non-legacy interactions carry a VCC user id, which must be mapped to the SCC id before the
      // agent lookup.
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
      // A SYSTEM reject leaves the agent's status unchanged. The ACD reject and the analytics
      // event below are still sent.
      if (reason != RejectReason.SYSTEM.getValue()) {
        // set the manual status to 1 if on call
        if (isOnCall) {
          lvAgent.setManualStatus(1L);
        }

        // send to refused if not on call or not Oracle
        if (isOnCall && !StringUtils.isNullOrEmpty(lvAgent.getExternalUserId()) && Utilities.isRNChat(lvInteraction.getId())) {
          LOGGER.debug("Do not send Refused status for Oracle agent:[{}] and Oracle interaction:[{}] when on a call", lvAgent.getExternalUserId(), lvInteraction.getId());
        } else {
          lvAgent.changeStatus(-5000L, true);

          //notify user of status change, send VCCrefuseInteractionMessage only if status was not refused before
          if (previousStatusId != -5000L) {
            HandleChatMessages.sendVCCrefuseInteractionMessage(lvTenantId, lvAgent.getId());
          }
        }
      }

      // The reject goes to ACD under the agent's own tenant and id, even when the status was left
      // unchanged.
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
}
