package com.syratec.agentconsole.handler;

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
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.ChatbotUtils;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import java.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static handlers for the agent side of an interaction: results of a cherry-pick lock, accept
 * requests, terminate to the ACD, and system requeue of chat and email items.
 */
public final class AgentEventsHandler implements BaseMessageHandler{
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentEventsHandler.class);

	public static void handleCherryPickItemFailed(Long p_TenantId,String p_InteractionId,Long p_UserId,String p_Email,boolean p_InternalError,Long p_SCCUserID) {
		// Default reply, kept when the error was internal, the interaction is not found, or the
		// worked-by id is below 1.
		ClientMessage body = ToClientConverter.error(MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_InteractionId, 0L);
		try {
			if (!p_InternalError) {
				Interaction lvInteraction = InteractionSearch.getItemAlone(p_TenantId,p_InteractionId,true);
				if (lvInteraction != null) {
					// A null worked-by id throws here and lands in the catch, which still sends
					// the failure with the default body.
					long lvWorkedById = lvInteraction.getWorkedById().longValue();

					// Worked-by 1 maps to code -8 and anything above 1 maps to -9. Zero or lower
					// keeps the default code 0.
					if (lvWorkedById == 1L) { 
						body = ToClientConverter.error(MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_InteractionId, -8L,p_SCCUserID);
					} else 	if (lvWorkedById > 1L) { 
						body = ToClientConverter.error(MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_InteractionId, -9L,p_SCCUserID);
					}  
				}
			}
			sendMsgError(p_TenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_UserId, p_Email, false , 0, p_InteractionId,body.toJSON());    
		} catch (Exception ex) {
			LOGGER.error("Error while handling message", ex);
			sendMsgError(p_TenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_UserId, p_Email, false , 0, p_InteractionId,body.toJSON());    
		}
	}

	public static void handleCherryPickItemSuccess(Long p_TenantId,String p_InteractionId, Long p_UserId, int p_MediaType, String p_Email, Long p_SCCProfileId) {

		try {
			Agent lvAgent = Agents.getInstance().getAgent(p_TenantId,p_UserId, p_Email,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(),EventType.INTERACTION_EVENTS);
			// A missing agent or interaction returns without telling the agent. Only an exception
			// reaches the error reply below.
			if (lvAgent == null) {
				LOGGER.error("Agent not found");
				return;
			}
			Interaction lvInteraction = InteractionSearch.getItem(p_TenantId,p_InteractionId,false);
			if (lvInteraction == null) {
				LOGGER.error("Interaction not found");
				return;
			}
			ChatbotUtils.setChatbotTransferInfo(p_TenantId, lvInteraction);
			lockInteractionSuccess(p_TenantId,p_InteractionId,lvAgent.getId(),lvAgent.getName(),p_Email,lvInteraction);
			// The assigned count is raised before the ready-channel event, so that event is
			// computed from the new count.
			lvAgent.increaseAssignedByMediatype(p_MediaType,lvInteraction.getInitialVideo());
			Long agentVccId = IDConvertor.getInstance().getVCCUserId(lvAgent.getTenantId(), lvAgent.getId());
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(lvAgent.getTenantId(),agentVccId,lvAgent.getReadyChannel(null));	
			KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(p_TenantId,lvInteraction,agentVccId,true);
			// One instant is shared so the accepted, exit-queue and assigned events carry the same
			// time. The offered event and the analytics call take their own clocks.
			Instant sharedTimestamp = Instant.now();
			KafkaEventGenerator.getInstance().sendInteractionAgentAcceptedEvent(p_TenantId,lvInteraction,agentVccId,true,sharedTimestamp);
			KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(p_TenantId,lvInteraction,sharedTimestamp);
			KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(p_TenantId,lvInteraction,agentVccId,false,true,sharedTimestamp);
			Events.send(new InteractionAssignedToAgentEvent(lvInteraction,p_TenantId,agentVccId,AssignedToAgentMode.CHERRY_PICK));
			VCCAnalyticsEventGenerator.getInstance().submitAssignedToAgent(p_TenantId,p_InteractionId,agentVccId,System.currentTimeMillis());
			SearchKafkaProducer.getInstance().sendInteractionAssignedEvent(p_TenantId,lvInteraction,agentVccId);
			if(p_MediaType==MediaType.CHAT.getId())
			{
				// Adds one only when the interaction's initial video is exactly 1. For example, an
				// agent value of 2 and an interaction value of 1 give 3.
				int videoCount = lvAgent.getInitialVideo()+((lvInteraction.getInitialVideo()==1)?1:0);
				HandleChatMessages.sendVCCStatusMessage(p_TenantId,lvAgent.getId(),1,videoCount);
				TenantsService tenantService = ((TenantsService) SccAppContextUtil.getService(
						TenantsService.class));
				// VCC tenants prefer the profile id mapped by Tenants and fall back to the given
				// one when none is mapped. Other tenants always use the given id.
				if(tenantService.tenantIsVCC(p_TenantId))
				{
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
				ConnectorProcessor.processConnectors4AcceptedEmail(p_TenantId, lvAgent, p_InteractionId, lvInteraction);
				Utilities.startAutoPushbackTimer4EmailInteraction(lvInteraction);
			}
			else{
				ConnectorProcessor.processConnectors4AcceptedSocial(p_TenantId, lvAgent, p_InteractionId, lvInteraction);
			}
			// The agent's current status is refreshed only after the counters and events above.
			Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
		}
		catch(Exception ex)
		{
			LOGGER.error("Error while handling message", ex);
			// Unlike the failure handler, this error carries no body.
			sendMsgError(p_TenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(), p_UserId, p_Email, false , 0, p_InteractionId);
		}

	}
	/**
	 * Errors here are only logged and no error reply goes back to the agent. The agent lookup is
	 * made with an empty email.
	 */
	public static void handleAcceptInteraction(Long p_TenantId, Long p_AgentId, JSONObject p_JsonHeader, JSONObject p_PayLoad)
	{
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
			// Legacy interactions use the agent id as it arrives; others are first mapped to the
			// SCC user id.
			Long sccUserId = p_AgentId;
			if(!lvInteraction.isLegacy())
				sccUserId = Tenants.getSCCUserId(p_TenantId,p_AgentId);
			Agent lvAgent = Agents.getInstance().getAgent(p_TenantId, sccUserId, lvAgentEmail,MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId(),EventType.INTERACTION_EVENTS);
			if (lvAgent == null) {
				LOGGER.error("Agent Not Found [{}]", sccUserId);
				return;
			}
			lvMediaType = lvInteraction.getMediatype();
			// The payload "type" overrides the agent's distribution type for this media. Only 2
			// sends an offer-accept; 3 and every other value send the same cherry-pick lock
			// request.
			lvType = JSONUtil.getInt(p_PayLoad,"type", lvAgent.getDistrubutionType(lvMediaType),true);
			// A non-numeric profile id throws here. The catch only logs it, so the agent gets no
			// reply.
			lvProfileId = Long.parseLong(lvInteraction.getSCCProfileId());
			ACDMessage payLoad;
			if (lvType ==2) {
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
	
	public static void sendInteractionTerminateToACD(Long p_TenantID, String p_InteractionId, int p_MediaType) {
		try {
			// Time is sent in epoch seconds, and group and profile are sent as -1.
			ACDItem lvACDItem = new ACDItem(p_InteractionId, System.currentTimeMillis()/1000L, ACDItem.getACDMediaType(p_MediaType), -1L, ACDItem.STATUS_TERMINATED, "", -1L, 1, 0);
			Messaging.getInstance().sendACDMessage(p_TenantID,lvACDItem.toJSON().toString());
		}catch(Exception ex){
				LOGGER.error("Error while sending intx terminate to ACD", ex);
		}
	
	}

	/**
	 * Requeues a chat or email item taken from an agent. Email returns the item to the ACD with
	 * its original publish time; other media first release it from the agent, and only chat is
	 * sent back to a group.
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
			// interactionId, mediaType, userId and tenantId are required, and a missing key throws
			// and is only logged. profileId alone is optional and defaults to -1.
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
			if(lvMediaType==MediaType.CHAT.getId())
			{
				if(!HandleChatMessages.isChatStillActiveWithAgent(lvTenantId,lvInteractionId, lvUserId))
				{
					LOGGER.info("Chat is not active with agent[{}]",lvUserId);
					return;
				}
				// Both chat timers are cancelled before anything is requeued.
				Utilities.cancelComfortMessageTimer4ChatInteraction(lvInteraction);
				Utilities.cancelAutoCloseMessageTimer4ChatInteraction(lvInteraction);
			}
			if (lvMediaType==MediaType.EMAIL.getId()) {
				if(!Utilities.isItemActiveWithAgent(lvTenantId, lvInteractionId, lvUserId))
				{
					LOGGER.info("Item is not active with agent[{}]", lvUserId);
					return;
				}
			}
			// An email already replied to since it was assigned is left with the agent.
			if (lvMediaType==MediaType.EMAIL.getId()) {
					if (Utilities.isItemRepliedByAgent(lvTenantId,lvInteractionId, lvInteraction.getAssignedTime())) {
						LOGGER.info("Item is replied by agent");
						return;
					}
					Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvUserId);
					if(lvAgent !=null) {
						lvAgent.setWorkByAbandon(lvInteractionId, lvMediaType, 0L, lvInteraction.getInitialVideo());
						sendWorkByAbandonSuccess(lvTenantId, lvUserId, lvAgent.getEmail(), lvInteractionId, IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvGroupId), lvMediaType);
						JSONObject lvMessage = new JSONObject();
						ClientMessage lvMsgPayLoad = ToClientConverter.interactionTerminate(lvInteractionId,null);
						lvMessage.put("context",getHeader(lvTenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_INTERACTION_TERMINATE.getMsgId(),
								IDConvertor.getInstance().getVCCUserId(lvTenantId, lvUserId),"",false,1,lvInteractionId));
						lvMessage.put("payLoad",lvMsgPayLoad.toJSON());
						sendMessageToAgent(lvTenantId,lvUserId,lvMessage.toString());
						// The refuse message goes out only when the status was not already -5000,
						// so a repeated change does not send it twice.
						Long lvOldStatusId = lvAgent.getCurrentStatus();
						lvAgent.changeStatus(-5000L,(lvAgent.getAgentSettings().getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING));
						if(lvOldStatusId!=-5000L )
							HandleChatMessages.sendVCCrefuseInteractionMessage(lvTenantId,lvAgent.getId());
					}
					else
					{
						// With no agent loaded, the email is removed straight from the agent store
						// and the count-change event is raised here.
						Agents.removeEmailInteractionFromAgent(lvTenantId,lvUserId, lvInteractionId);
						Events.send(new AgentsAssignmentCountChangeEvent(Agents.getInstance().getAgent(lvTenantId, lvUserId,true),
								MediaType.getMediaTypeFromInt(lvMediaType),AgentsAssignmentCountChangeEvent.Change.INTERACTION_REMOVED)); 
						sendWorkByAbandonSuccess(lvTenantId, lvUserId, "", lvInteractionId, IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvGroupId), lvMediaType);
					}
					// The email item keeps the original publish time and relevancy and goes back
					// as STATUS_NEW so the ACD queues it again.
					ACDItem lvACDItem = new ACDItem(lvInteraction.getId(), Long.valueOf(lvInteraction.getDatePublished()), ACDItem.getACDMediaType(lvInteraction.getMediatype()),
						     lvGroupId, ACDItem.STATUS_NEW, lvInteraction.getId(), Long.valueOf(lvInteraction.getSCCProfileId()), (int)lvInteraction.getRelevancy(), lvInteraction.getSubmediaType());
					lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
					lvACDItem.setInitialVideo(lvInteraction.getInitialVideo());
					Messaging.getInstance().sendACDMessage(lvTenantId, lvACDItem.toJSON().toString());
					// Cherry-pick users are notified with 3 for email here and with 2 for chat
					// below.
					sendTransferedInteractionToCherryPickingUsers(lvTenantId, lvInteractionId,lvGroupId,3);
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
				// The email path always ends here; the code below handles the other media.
				return;
			}
			Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, lvUserId,true);
			if (lvAgent == null) {
				return;
			}
			LOGGER.debug("Removing item from user[{}]", lvAgent.getEmail());
			int lvResult = lvAgent.setWorkByAbandon(lvInteractionId, lvMediaType, 0L, (lvInteraction !=null)?lvInteraction.getInitialVideo():0);
			// Only a result of 1 continues. Any other value stops before the abandon success or
			// any requeue is sent.
			if(lvResult !=1) {
				LOGGER.error("Failed to set work by abandon");
				return;
			}
			sendWorkByAbandonSuccess(lvTenantId,lvUserId,lvAgent.getEmail(),lvInteractionId,IDConvertor.getInstance().getVCCSkillId(lvTenantId,lvGroupId),lvMediaType);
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
				// The transfer message wins over the wait message. addEWTMessage is true only when
				// the transfer message itself is non-blank, so a chat that falls back to the wait
				// message gets false.
				String lvMessage = Utilities.getFirstNonEmptyString(profileOptions.getTransferMessage(),profileOptions.getWaitMessage());
				if(lvMessage!=null)
				{
					lvMsgPayLoad.put("transferMessage",lvMessage);
					lvMsgPayLoad.put("addEWTMessage",(Utilities.stripToNull(profileOptions.getTransferMessage())!=null)?true:false);
				}
				// This header carries the SCC user id as a string, whereas the email terminate
				// header uses the VCC user id.
				lvTransferMessage.put("context",getHeader(lvTenantId,EventType.INTERACTION_EVENTS,MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(),
						lvUserId.toString(),lvAgent.getEmail(),false,1,lvInteractionId));
				lvTransferMessage.put("payLoad",lvMsgPayLoad);
				sendMessageToChatClient(lvTenantId, lvInteractionId, lvTransferMessage.toString());
				if (lvInteraction!=null) {
					WebhookInvokerFactory.create(lvInteraction).invokeTransferToGroup(lvInteractionId, lvAgent, lvGroupId, Tenants.getGroupName(lvTenantId,lvGroupId));
				}
				Long lvOldStatusId = lvAgent.getCurrentStatus();
				lvAgent.changeStatus(-5000L,(lvAgent.getAgentSettings().getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING));
				if(lvOldStatusId!=-5000L )
					HandleChatMessages.sendVCCrefuseInteractionMessage(lvTenantId,lvAgent.getId());
				// Agent sessions and chat-specific data are cleared before the item is sent back
				// to the ACD.
				ChatSessionsManager.getInstance().removeAllAgentSessions(lvAgent.getTenantId(), lvInteractionId);
				HandleChatMessages.updateChatSpecificData(lvAgent.getTenantId(),lvInteractionId,0,new JSONArray());
				sendTransferedInteractionToCherryPickingUsers(lvTenantId, lvInteractionId,lvGroupId,2);
				// The chat item is stamped with the current time in seconds and a fixed relevancy
				// of 100, while its start time keeps the original publish time.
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
				// The ACD message follows the Kafka events, and the requeue record is saved last.
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), lvItem.toJSON().toString());
				Utilities.saveItemRequeue(lvTenantId, lvInteractionId, lvUserId, lvGroupId, lvMediaType,lvProfileId,lvInteraction.getVccGroupId());
			}
		} catch(Exception ex){
			LOGGER.error("Error while handling message", ex);
		}
	}
}
