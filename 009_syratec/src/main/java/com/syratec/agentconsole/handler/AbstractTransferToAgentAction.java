/*
 * Moves an interaction from its current owner to another agent. doInitialize reads the interaction
 * id and target user from the body. doExecute validates both agents, reassigns the interaction and
 * publishes the transfer events. It then notifies the previous owner, the target and, for chat,
 * the chat client, and runs media-specific follow-up: chat requeue and comfort timers, the email
 * pushback timer and connector processing. The transfer record built in doExecute is saved in its
 * finally block together with the analytics submission, unless the transfer failed before success
 * was reported. Subclasses supply the success and error messages and may set a social item id or
 * supervisor id.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToAgentEvent;
import com.syratec.agentconsole.event.model.AssignedToAgentMode;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.InteractionTranfer;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.task.Five9InteractionRequeueTask;
import com.syratec.agentconsole.model.task.Five9Task;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

abstract class AbstractTransferToAgentAction extends AbstractInteractionAction {
	/**
	 * Target user as a VCC id, -1 when the body has no toUserId. It is converted to an SCC id for
	 * agent lookups and used as-is in events.
	 */
	private Long toUserId = -1L;
	private InteractionTranfer it = null;
	/**
	 * Cleared only when doExecute fails before the success message. That stops the finally block
	 * from saving the transfer and submitting analytics.
	 */
	private boolean syncToTransferTable = true;
	/**
	 * When a subclass sets this, the source agent is asked to assign this item once the
	 * interaction has moved.
	 */
	private String socialItemId = null;
	/**
	 * Loaded in doExecute and reloaded after reassignment. handleRequeueActions and
	 * createMessageForReceivingAgent read it, so they only work after that point.
	 */
	protected Interaction interaction;

	public AbstractTransferToAgentAction(
			Logger logger,
			Long tenantId,
			Long actorId,
			String actorEmail,
			ActionStatusReporter actionStatusReporter) {
		super(logger, tenantId, actorId, actorEmail, actionStatusReporter);
	}

	@Override
	public void doExecute() throws ActionException {
		// getOwnerId() fills the owner from the actor when none was set. This has to happen before
		// checkInteractionState reads the owner field.
		String interactionId = getInteractionId();
		Long vccFromUserId = getOwnerId();
		boolean successMessageSent = false;


		try {
			Long sccFromUserId = toSccUserId(vccFromUserId);
			Long sccToUserId = toSccUserId(toUserId);

			logger.debug("handleTransferToAgent: user [{}] interactionId [{}] toUserId [{}]", actorEmail, interactionId, toUserId);
			logger.debug("handleTransferToAgent: lvToSCC_VCC_UserId[{}] lvUserId[{}]", toUserId, sccFromUserId);

			// Example: an agent transferring to itself maps both ids to the same SCC id, so the
			// action fails with code 0 before any state changes.
			if (sccFromUserId.equals(sccToUserId)){
				logger.warn("From and to agent is the same, not transferring: {}", sccFromUserId);
				throw new ActionException(0);
			}

			// The interaction must exist, be open and be worked by the source owner, otherwise
			// checkInteractionState throws.
			interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
			checkInteractionState(interaction, true);

			int mediaType = interaction.getMediatype();

			Agent sourceAgent = Agents.getInstance().getAgentForAction(tenantId, sccFromUserId);

			checkAgentFound(sourceAgent, sccFromUserId);

			Agent targetAgentAux = Agents.getInstance().getAgent(tenantId, sccToUserId);

			// Target checks run in order: online items need the target logged in, then the media
			// type must be enabled, then the agent (or, if offline, its email or social totals)
			// must be under its limit. The first failure ends the action with that code.
			checkAgentLoggedIn (targetAgentAux, sccToUserId, mediaType);
			checkMediaEnabled(sccToUserId, mediaType);
			checkAgentMediaTypeReadiness(targetAgentAux, sccToUserId, mediaType);

			// The source agent's count is released before setWorkBy moves ownership to the target.
			sourceAgent.removeCount(mediaType, interaction.getInitialVideo());

			// Read before reassignment and written back on the reloaded interaction before the
			// connectors run.
			long connectorAssignedTime = Utilities.getIntrxAssignedTime(tenantId, interactionId);
			
			Agent.setWorkBy(sourceAgent.getTenantId(), interactionId, sccToUserId, true, mediaType, 0L, interaction.getInitialVideo());

			// Reload the interaction after reassignment
			interaction = InteractionSearch.getItem(tenantId, interactionId, false);

			// Update the Agent's current status
			Agents.getInstance().updateCurrentStatusOfAgent(sourceAgent);

			KafkaEventGenerator.getInstance().sendInteractionTransferred2AgentEvent(tenantId, interaction, vccFromUserId, toUserId);
			
			// Internal events
			Events.send(new InteractionTransferredToAgentEvent(interaction, tenantId, vccFromUserId, toUserId));
			
			// Offered Event
			KafkaEventGenerator.getInstance()
				.sendInteractionOfferedEvent(tenantId, interaction, toUserId, false);
			
			// Accepted Event
			Instant sharedTimestamp = Instant.now();
			// The accepted and assigned events share one timestamp, so both report the same
			// moment.
			KafkaEventGenerator.getInstance()
				.sendInteractionAgentAcceptedEvent(tenantId, interaction, toUserId, false, sharedTimestamp);
			
			// Assigned Event
			KafkaEventGenerator.getInstance()
				.sendInteractionAssignedEvent(tenantId, interaction, toUserId, true, false, sharedTimestamp);

			// Transfer Finished Event
			KafkaEventGenerator.getInstance()
				.sendTransferCompletedEventForAgentInitiator(tenantId, interaction, vccFromUserId, true);

			
			// Ended Event
			KafkaEventGenerator.getInstance()
				.sendInteractionAgentEndedEvent(tenantId, interaction, vccFromUserId);
			
			// Internal Events
			Events.send(new InteractionAssignedToAgentEvent(interaction, tenantId, toUserId, AssignedToAgentMode.ACD));
			
			SearchKafkaProducer.getInstance().sendInteractionTransferedToAgentEvent(tenantId, interaction, toUserId);	

			// Cancels timers of the previous owner. Chat auto-close is rescheduled below for the
			// new worker, taken from the reloaded interaction.
			cancelTimers(interaction);

			// Schedule the auto close timer for the new owner of a chat interaction
			if (interaction != null && mediaType == MediaType.CHAT.getId()){

				Long sccMainUserId = interaction.getWorkedBySCCId();
				Long ownerId = IDConvertor.getInstance().getVCCUserId(tenantId, sccMainUserId);
				Long profileId = Long.valueOf(interaction.getSCCProfileId());
				JSONArray activeUsersList = new JSONArray();
				activeUsersList.put(ownerId);

				HandleChatMessages.scheduleChatAutoCloseTimer(tenantId, profileId, interactionId,ownerId, sccMainUserId, activeUsersList);

			}

			// Update the receiving agent in its current status
			Agents.getInstance().sendAgentStatusToAllAgents(sourceAgent.getTenantId(), 1L, sccToUserId);

			// When the email target has no in-memory agent, its assignment is tracked by tenant
			// and user id instead.
			boolean startTimer = targetAgentAux == null && mediaType == MediaType.EMAIL.getId();
			if (startTimer) {
				Agents.trackAssignedEmailInteractions(tenantId, sccToUserId);
			}
			


			if (socialItemId != null){
				sourceAgent.assignItemToRightNowServer(interactionId, socialItemId);
			}


			// This must come before the success message, so a transfer the client is told of is
			// saved, and before handleRequeueActions(), which sets a group id on it.
			it = new InteractionTranfer(interactionId, sccFromUserId, sccToUserId, -1L, tenantId,
					Long.valueOf(interaction.getSCCProfileId()), mediaType, interaction.getSccGroupId());

			// From here on the client has been told of success. successMessageSent makes the catch
			// block log instead of rethrowing, so later failures still leave the transfer saved.
			sendSuccessMessage();
			successMessageSent = true;
			// Goes to the previous owner, so that agent's console drops the interaction.
			sendTerminateMessage();

			Agent toAgent = Agents.getInstance().getAgent(tenantId, sccToUserId);
			Agent fromAgent = Agents.getInstance().getAgent(tenantId, sccFromUserId);
			if (fromAgent != null) {
				interaction.setTransferInfo(fromAgent.getFive9UserId(), fromAgent.getName(), fromAgent.getEmail());
			}
			interaction.setUsernames(toUserId.toString());

			// Either agent may be null if not in memory. Its chat name is then an empty string in
			// this message.
			JSONObject messageToAgentReceivingTrx = createMessageForReceivingAgent(toAgent, fromAgent);
			AgentEventsHandler.sendMessageToAgent(tenantId, sccToUserId, messageToAgentReceivingTrx.toString());


			logger.debug("Updating current status of the receiving agent");
			if (toAgent != null) {
				Agents.getInstance().updateCurrentStatusOfAgent(toAgent);
			}
			// Chat cancels the previous interaction timer before handleRequeueActions may start a
			// new one under the same interaction id. The reverse order would cancel the fresh
			// requeue timer at once.
			if (mediaType == MediaType.CHAT.getId()) {
				WebhookInvokerFactory.create(interaction).invokeTransferToAgent(interactionId, fromAgent, toAgent);
				AgentEventsHandler.sendMessageToChatClient(tenantId, interactionId, messageToAgentReceivingTrx.toString());
				Five9Timer.getInstance().cancelTimer(interactionId);
				if (toAgent != null) {
					AgentEventsHandler.scheduleChatComfortMessageTimer(
							tenantId, Long.parseLong(interaction.getSCCProfileId()), interactionId,
							toAgent.getFive9UserId(), toAgent.getId(), new JSONArray().put(toAgent.getFive9UserId()));
				}

				handleRequeueActions();
				HandleChatMessages.updateChatSpecificData(tenantId, interactionId, 0, new JSONArray().put(toUserId));
				interaction.setAssignedTime(connectorAssignedTime);
				ConnectorProcessor.processConnectors4TransferedChat(tenantId, sourceAgent, interactionId, interaction);
			} else if (mediaType == MediaType.EMAIL.getId()) {
				interaction.setAssignedTime(connectorAssignedTime);
				// Restarts the pushback timer for the new owner after cancelTimers stopped the old
				// one.
				Utilities.startAutoPushbackTimer4EmailInteraction(interaction);
				ConnectorProcessor.processConnectors4TransferedEmail(tenantId, sourceAgent, interactionId, interaction);
			} else {
				interaction.setAssignedTime(connectorAssignedTime);
				ConnectorProcessor.processConnectors4TransferedSocial(tenantId, sourceAgent, interactionId, interaction);
			}
		} catch (ActionException | RuntimeException e){
			if (successMessageSent) {
				// The transfer already happened and the client was told so; it is still recorded.
				logger.error("Error completing transfer of interaction {}: {}", interactionId, e.getMessage(), e);
				return;
			}
			// A failure before the success message leaves no transfer record and no analytics
			// event. The exception goes up to execute(), which reports its code.
			syncToTransferTable = false;
			throw e;
		} finally {
			if (syncToTransferTable)
			{
				// Runs on success and on failures after the success message. An Error skips the
				// catch and also reaches here, which is why the record may still be null.
				if(it != null) it.saveTransfer();
				
				VCCAnalyticsEventGenerator.getInstance().submitTransferToAgent(tenantId, interactionId, vccFromUserId, toUserId, getVccSupervisorId());
			}
		}
	}

	/**
	 * Applies only when the profile enables chat requeue. The transfer record, saved later in the
	 * finally block, takes the profile's group id, and a requeue timer is started for the target.
	 */
	private void handleRequeueActions() {
		Long profileId = Long.valueOf(interaction.getSCCProfileId());
		ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);

		if (profileOptions.isChatRequeueEnabled()) {
			it.setGroupId(profileOptions.getGroupId());
			startRequeueTimer(profileOptions);
		}
	}

	/**
	 * The default passes -1 to analytics. Subclasses can override this to report a supervisor.
	 */
	protected Long getVccSupervisorId() {
		return -1L;
	}

	private void sendTerminateMessage() {
		String interactionId = getInteractionId();
		Long ownerId = getOwnerId();

		JSONObject terminateMessage = new JSONObject();

		ClientMessage payLoad = ToClientConverter.interactionTerminate(interactionId, null);
		terminateMessage.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_INTERACTION_TERMINATE.getMsgId(),
				toVccUserId(actorId), actorEmail, false, 1, interactionId));
		terminateMessage.put("payLoad", payLoad.toJSON());
		AgentEventsHandler.sendMessageToAgent(tenantId, toSccUserId(ownerId), terminateMessage.toString());
	}

	private JSONObject createMessageForReceivingAgent(Agent toAgent, Agent fromAgent) {
		long ownerId = getOwnerId();
		String interactionId = getInteractionId();

		// Create Message for Receiving Agent here
		JSONObject messageToAgentReceivingTrx = new JSONObject();
		messageToAgentReceivingTrx.put("context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS,
				MessageType.MSG_AGENT_TRX_ITEM.getMsgId(), toVccUserId(actorId), actorEmail, false, 1, interactionId));
		ClientMessage payLoadToAgentReceivingTrx = ToClientConverter.agentTransferAgent(interactionId, interaction,
				ownerId, getAgentChatName(fromAgent), toUserId, getAgentChatName(toAgent));
		messageToAgentReceivingTrx.put("payLoad", payLoadToAgentReceivingTrx.toJSON());
		return messageToAgentReceivingTrx;
	}


	/**
	 * The timer starts only when both the idle time and the group id are positive. For example, an
	 * idle time of 0 means no timer, even with requeue enabled. Errors are logged and swallowed,
	 * so the transfer still completes.
	 */
	private void startRequeueTimer(ProfileOptions profileOptions) {
		String interactionId = getInteractionId();
		int timeout = profileOptions.getChatRequeueIdleTime();
		Long groupId = profileOptions.getGroupId();

		if (timeout > 0 && groupId > 0) {
			try {
				JSONObject parameters = new JSONObject();
				JSONObject header = new JSONObject();
				header.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
				parameters.put("header", header);
				parameters.put("action", 1);
				parameters.put("interactionId", interactionId);
				parameters.put("userId", Utilities.convertToJSONString(toSccUserId(toUserId)));
				parameters.put("tenantId", Utilities.convertToJSONString(tenantId));
				parameters.put("groupId", Utilities.convertToJSONString(groupId));
				parameters.put("profileId", Utilities.convertToJSONString(profileOptions.getProfileId()));
				parameters.put("mediaType", MediaType.CHAT.getId());

				Five9Task task = new Five9InteractionRequeueTask(tenantId, parameters, interactionId);
				Five9Timer.getInstance().startTimer(interactionId, task, timeout, true);

				KafkaEventGenerator.getInstance().sendInteractionStartedRequeueTimerEvent(tenantId, interaction, timeout);
			} catch (Exception e) {
				logger.error("Error starting requeue timer: {}", e.getMessage(), e);
			}
		}
	}

	protected Long getToUserId() {
		return toUserId;
	}

    @Override
    protected void doInitialize(JSONObject body){
		// A missing interactionId makes getString throw, which execute(JSONObject) reports. A
		// missing toUserId becomes -1.
		setInteractionId(body.getString("interactionId"));
		setToUserId(JSONUtil.getLong(body, "toUserId", -1L));
    }

	public void setToUserId(Long toUserId) {
		this.toUserId = toUserId;
	}

	protected void setSocialItemId (String socialItemIdValue){
		this.socialItemId = socialItemIdValue;
	}

}
