/*
 * Moves an interaction out of the acting agent's hands and into a skill group. doInitialize reads
 * the interaction id and target group from the action JSON. doExecute then resolves the agent,
 * loads, checks and reloads the interaction, releases it with setWorkByAbandon, emits the transfer
 * events, saves the transfer and broadcasts a terminate message. Finally it branches on media
 * type: email, chat and any type other than the two work-item types go to a private helper that
 * also sends an ACD item for the target group, while work items only notify cherry-picking users.
 * The interaction field is set in doExecute and read by those helpers, so they only work after it.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.InteractionTranfer;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

abstract class AbstractTransferToSkillAction extends AbstractInteractionAction {
	
	/**
	 * Target group id as the client sent it. It is -1 until doInitialize or setToGroupId sets it,
	 * and also -1 when the action JSON has no toGroupId. doExecute converts it to the SCC group
	 * id, but events and analytics receive this unconverted value.
	 */
	private Long toGroupId = -1L;
	/**
	 * Set in doExecute and read by the media-specific helpers, which therefore depend on it having
	 * been assigned first.
	 */
	protected Interaction interaction = null;

	public AbstractTransferToSkillAction(Logger logger,
			Long tenantId, Long userId, String fromEmail, ActionStatusReporter actionStatusReporter) {
		super( logger, tenantId, userId, fromEmail, actionStatusReporter );
	}

	@Override
	public void doExecute() throws ActionException {
		String interactionId = getInteractionId();
		Long sccFromUserId = toSccUserId( getOwnerId() );
		// Owner and group ids are converted to SCC form for agent and transfer calls, while events
		// and client headers use the VCC user id.
		Long sccGroupId    = IDConvertor.getInstance().getSCCGroupId(tenantId, toGroupId);
		int lvResult = 0;
		long profileId = -1;
		InteractionTranfer it = null;

		logger.debug( "user [{}] interactionId [{}] groupId [{}]", actorEmail, interactionId, toGroupId );

		Agent lvAgent = Agents.getInstance().getAgentForAction( tenantId, sccFromUserId );
		checkAgentFound(lvAgent, sccFromUserId);

		// The first lookup validates the interaction state, passing true, and supplies the media
		// type used for the rest of the action, including the final switch.
		interaction = InteractionSearch.getItem( tenantId, interactionId, false );
		checkInteractionState( interaction, true );

		int mediaType = interaction.getMediatype();
		// Assigned time is read before the reload and later stamped onto the reloaded interaction
		// by the email and chat helpers before their connectors run.
		long connectorAssignedTime = Utilities.getIntrxAssignedTime(tenantId, interactionId);

		// Reloaded with getItemAlone, replacing the checked instance; everything after this line,
		// the helpers included, works on this copy, which may be null.
		interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);

		// Timers are cancelled before the null check, so this call receives whatever getItemAlone
		// returned.
		cancelTimers( interaction );

		if ( interaction != null ) {
			// The release result is checked at once, before any event is sent or the transfer is
			// saved.
			lvResult = lvAgent.setWorkByAbandon( interactionId, mediaType, sccGroupId, interaction.getInitialVideo() );
			checkResult( lvResult );
			// Long.parseLong throws NumberFormatException on a non-numeric profile id, which
			// happens after the agent has already been released.
			profileId = Long.parseLong( interaction.getSCCProfileId() );

			Long vccUserId = toVccUserId( lvAgent.getId() );
			// Events go out in a fixed order, each carrying the client-facing toGroupId and the
			// VCC user id: transferred-to-skill (Kafka and Events), enter-queue, transfer
			// completed for the initiator, then agent ended.
			KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent( tenantId, interaction, vccUserId, toGroupId );
            Events.send(new InteractionTransferredToSkillEvent(interaction, tenantId, vccUserId, toGroupId));
			KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent( tenantId, interaction, toGroupId );
			KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator( tenantId, interaction, vccUserId, true );
			KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent( tenantId, interaction, vccUserId );

			// Saved with -1 as the target user, since the destination is a group, and with the
			// interaction's current SCC group id as the last argument.
			it = new InteractionTranfer( interactionId, sccFromUserId, -1, sccGroupId, tenantId, profileId, mediaType, interaction.getSccGroupId() );
			it.saveTransfer();
			VCCAnalyticsEventGenerator.getInstance().submitTransferToSkill( tenantId, interactionId, vccUserId, toGroupId, getVccSupervisorId() );
			
			SearchKafkaProducer.getInstance().sendInteractionTransferedToSkillEvent( tenantId, interaction, toGroupId );
		}
		// Checked here as well so the result is also verified when no reloaded interaction was
		// found.
		checkResult( lvResult );

		logger.debug( "Updating current status of the agent" );
		Agents.getInstance().updateCurrentStatusOfAgent( lvAgent );

		// Send this information only to the user who performed the action.
		AgentEventsHandler.sendWorkByAbandonSuccess( tenantId, sccFromUserId, actorEmail, interactionId, toGroupId, mediaType );

		sendSuccessMessage();

		// Tells every user of the tenant that the interaction is terminated; the header is built
		// from the actor's VCC id.
		JSONObject terminateMessage = new JSONObject();
		ClientMessage payLoad = ToClientConverter.interactionTerminate( interactionId, null );
		terminateMessage.put( "context", AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_INTERACTION_TERMINATE.getMsgId(), toVccUserId( actorId ), actorEmail, true, 1, interactionId) );
		terminateMessage.put( "payLoad", payLoad.toJSON() );
		AgentEventsHandler.sendMessageToAll( tenantId, terminateMessage.toString());
		// Maps the media type captured from the first lookup; any type without its own case falls
		// to default, which handles it as social.
		switch ( MediaType.getMediaTypeFromInt( mediaType ) ) {
			case EMAIL: {
				executeEmailtransferActions( sccGroupId, lvAgent, connectorAssignedTime );
				break;
			}
			case ONLINEWORKITEM : {
				AgentEventsHandler.sendTransferedInteractionToCherryPickingUsers( tenantId, interactionId, sccGroupId, Agents.MEDIA_TYPE_ONLINE_WORKITEM );
				break;
			}
			case OFFLINEWORKITEM : {
				AgentEventsHandler.sendTransferedInteractionToCherryPickingUsers( tenantId, interactionId, sccGroupId, Agents.MEDIA_TYPE_OFFLINE_WORKITEM );
				break;
			}
			case CHAT: {
				executeChatTransferActions( sccGroupId, profileId, lvAgent, connectorAssignedTime );
				break;
			}
			default: {
				executeDefaultTransferActions( sccGroupId, profileId, lvAgent );
				break;
			}
		}
	}

    /**
     * Social and other unlisted media: notifies cherry-picking users, runs social connectors with
     * no interaction object, then builds an ACD item whose time is now in whole seconds (12345 ms
     * becomes 12) and whose start time is the publish date.
     */
    private void executeDefaultTransferActions(Long sccGroupId, long profileId, Agent lvAgent) {
        String interactionId = getInteractionId();
        AgentEventsHandler.sendTransferedInteractionToCherryPickingUsers( tenantId, interactionId, sccGroupId, Agents.MEDIA_TYPE_SOCIAL );
        ConnectorProcessor.processConnectors4TransferedSocial( tenantId, lvAgent, interactionId, null );
        ACDItem lvItem = new ACDItem( interactionId, System.currentTimeMillis() / 1000, ACDItem.MEDIA_TYPE_SOCIAL, sccGroupId, ACDItem.STATUS_NEW, interactionId, profileId, (int)interaction.getRelevancy(),
        		interaction.getSubmediaType());
        lvItem.setStartTime(Long.valueOf(interaction.getDatePublished()));
        lvItem.setInitialVideo(interaction.getInitialVideo());
        lvItem.setLastAgentId(interaction.getLastAgentId());
        sendACDMessage( lvAgent, lvItem );
    }

    private void executeEmailtransferActions(Long sccGroupId, Agent lvAgent,
			final long connectorAssignedTime) {
    	String interactionId = getInteractionId();
		AgentEventsHandler.sendTransferedInteractionToCherryPickingUsers( tenantId, interactionId, sccGroupId, Agents.MEDIA_TYPE_EMAIL );
        interaction.setAssignedTime(connectorAssignedTime);
		ConnectorProcessor.processConnectors4TransferedEmail( tenantId, lvAgent, interactionId, interaction );
		// Unlike the other helpers, this ACD item's time is the publish date. It is sent through
		// Messaging directly, so a send failure propagates out of doExecute instead of only being
		// logged.
		ACDItem lvACDItem = new ACDItem(interaction.getId(), Long.valueOf(interaction.getDatePublished()), ACDItem.getACDMediaType(interaction.getMediatype()), sccGroupId, ACDItem.STATUS_NEW, interaction.getId(), Long.valueOf(interaction.getSCCProfileId()), (int)interaction.getRelevancy(),interaction.getSubmediaType());
		lvACDItem.setLastAgentId(interaction.getLastAgentId());
		Messaging.getInstance().sendACDMessage( tenantId, lvACDItem.toJSON().toString() );
		lvAgent.sendIncidentBackToQueueRightNowServer( interactionId );
	}

	private void executeChatTransferActions(Long sccGroupId, long profileId,
			Agent lvAgent, final long connectorAssignedTime) {
    	String interactionId = getInteractionId();
		// The agent's chat sessions and chat-specific data (reset with 0 and an empty array) are
		// cleared before any notification goes out.
		ChatSessionsManager.getInstance().removeAllAgentSessions( lvAgent.getTenantId(), interactionId );
        HandleChatMessages.updateChatSpecificData(lvAgent.getTenantId(), interactionId, 0, new JSONArray());    
		AgentEventsHandler.sendTransferedInteractionToCherryPickingUsers( tenantId, interactionId, sccGroupId, Agents.MEDIA_TYPE_CHAT );
		interaction.setAssignedTime(connectorAssignedTime);
		ConnectorProcessor.processConnectors4TransferedChat( tenantId, lvAgent, interactionId, interaction );

		JSONObject transferMessage = new JSONObject();
		String groupName = Tenants.getGroupName( tenantId, sccGroupId );
		ProfileOptions profileOptions = new ProfileOptions(tenantId, Long.valueOf( interaction.getSCCProfileId() ));
		// The text falls back to the wait message when the transfer message is empty. The boolean
		// passed next is true only when stripToNull leaves the transfer message non-null, so the
		// wait-message fallback is flagged false.
		String lvMessage = Utilities.getFirstNonEmptyString( profileOptions.getTransferMessage(), profileOptions.getWaitMessage());
		ClientMessage payLoadTrxMsg = ToClientConverter.agentTransferToGroup( interactionId, lvMessage, Utilities.stripToNull(profileOptions.getTransferMessage()) != null, IDConvertor.getInstance().getVCCSkillId(tenantId, sccGroupId), MediaType.CHAT.getId(), lvAgent.getFive9UserId(), groupName);

		transferMessage.put( "context", AgentEventsHandler.getHeader( tenantId, EventType.INTERACTION_EVENTS, MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(), toVccUserId( actorId ), actorEmail, false, 1, interactionId) );
		transferMessage.put( "payLoad", payLoadTrxMsg.toJSON() );
		// The webhook is invoked before the chat client receives the transfer message.
		WebhookInvokerFactory.create( interaction ).invokeTransferToGroup( interactionId, lvAgent, sccGroupId, groupName );
		AgentEventsHandler.sendMessageToChatClient( tenantId, interactionId, transferMessage.toString() );
		ACDItem lvACDItem = new ACDItem( interactionId, System.currentTimeMillis() / 1000, ACDItem.MEDIA_TYPE_CHAT, sccGroupId, ACDItem.STATUS_NEW, interactionId, profileId, (int)interaction.getRelevancy(),interaction.getSubmediaType());
		lvACDItem.setStartTime(Long.valueOf(interaction.getDatePublished()));
		lvACDItem.setInitialVideo(interaction.getInitialVideo());
		lvACDItem.setLastAgentId(interaction.getLastAgentId());
		sendACDMessage( lvAgent, lvACDItem );
	}

    @Override
    protected void doInitialize( JSONObject action ) {
        setInteractionId(action.getString("interactionId"));
        setToGroupId(JSONUtil.getLong(action, "toGroupId", -1L));
    }

	/**
	 * Any exception from the ACD send is logged and swallowed, so the action still completes; the
	 * email helper bypasses this method.
	 */
	private void sendACDMessage(Agent lvAgent, ACDItem lvItem) {
    	try {
    		Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), lvItem.toJSON().toString() );
    	} catch (Exception e) {
    		logger.error( "Error sending ACD message: {}", e.getMessage(), e );
    	}
    }

	/**
	 * -1 is passed to analytics as the supervisor id unless a subclass overrides this method.
	 */
	protected Long getVccSupervisorId() {
        return -1L;
    }

	public void setToGroupId(Long toGroupId) {
		this.toGroupId = toGroupId;
	}
	protected Long getToGroupId() {
		return toGroupId;
	}

}
