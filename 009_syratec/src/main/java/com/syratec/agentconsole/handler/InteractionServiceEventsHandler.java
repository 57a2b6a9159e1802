/*
 * Receives JSON events from the interaction service queue and turns each one into agent-console
 * actions. These actions are ACD queue messages, agent status and count changes, chat session
 * cleanup, transcript saves, transfer records, and notifications to the event generators,
 * analytics, search producers and internal Events. handleEvent reads the ids, resolves the tenant
 * from the domain when the event has none, fills the logging context and starts the flow timer,
 * then switches on the message type to one private static handler. Most handlers load the
 * interaction, map the event's user id to an SCC user id and fetch the agent from the Agents
 * registry, stopping or taking a no-agent path when none is found. The dispose handler and the
 * status-check handler share disposeInteraction, and the status-check handler also replays accept
 * for listed interactions.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ACDMessage;
import com.syratec.agentconsole.converters.ToACDConverter;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.event.InteractionTransferredToAgentEvent;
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
import com.syratec.agentconsole.model.InteractionTranfer;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.FirstResponseService;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.transcript.service.TranscriptUtil;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageFlowTimerUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.SubMediaType;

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
 * Holds no instance fields: every handler is a private static method, so the single instance only
 * routes events, and all state lives in the registries and services the handlers call.
 */
public final class InteractionServiceEventsHandler implements BaseMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(InteractionServiceEventsHandler.class);
    
    /**
     * Keys read from the top level of each incoming event; INTERACTION_ID is also the key of every
     * entry in a status check list.
     */
    private static final String DOMAIN_ID = "domainId";
    private static final String INTERACTION_ID = "interactionId";
    private static final String TENANT_ID = "tenantId";
    private static final String USER_ID = "userId";
    
    /**
     * Warning texts shared by the handlers that stop early when the interaction or the agent
     * lookup returns null.
     */
    private static final String INTERACTION_NOT_FOUND = "Interaction not found";
    private static final String USER_NOT_FOUND = "SCC User not found";
    
    /**
     * Status codes as they arrive in the "status" field of each interactionStatusList entry; any
     * value outside 0 to 3 falls to the default branch of the switch in handleStatusCheckResponse.
     */
    private class StatusCheckState {
        public static final int STATUS_UNKNOWN = 0;
        public static final int STATUS_NEW = 1;
        public static final int STATUS_ASSIGNED = 2;
        public static final int STATUS_TERMINATED = 3;
    };
    
    /**
     * Private so that only SingletonHolder creates the instance.
     */
    private InteractionServiceEventsHandler() {
    }
    
    /**
     * The JVM initialises this holder class once, on the first getInstance call, so the instance
     * is created lazily without explicit locking.
     */
    private static class SingletonHolder { 
        public static final InteractionServiceEventsHandler INSTANCE = new InteractionServiceEventsHandler();
    }
    
    public static InteractionServiceEventsHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * The eight message types this handler accepts; canHandleEvent tests membership here, and
     * handleEvent has one switch case for each of them, so adding a type needs both an entry here
     * and a case there.
     */
    static final Set<MessageType> eventTypes = Stream.of(
      MessageType.SFGW_IS_AC_ACCEPT_INTERACTION,
      MessageType.SFGW_IS_AC_DISPOSE_INTERACTION,
      MessageType.SFGW_IS_AC_END_INTERACTION,
      MessageType.SFGW_IS_AC_NEW_INTERACTION,
      MessageType.SFGW_IS_AC_REJECT_INTERACTION,
      MessageType.SFGW_IS_AC_STATUS_CHECK_RESPONSE,
      MessageType.SFGW_IS_AC_TRANSFER_TO_AGENT,
      MessageType.SFGW_IS_AC_TRANSFER_TO_CAMPAIGN)
        .collect(Collectors.toCollection(HashSet::new));
    
    /**
     * Converts the numeric message id to a MessageType and reports whether it is one of the eight
     * types in eventTypes.
     */
    @Override
    public boolean canHandleEvent(JSONObject textEvent) {
        return eventTypes.contains(MessageType.fromMsgId(getEventType(textEvent)));
    }
    
    @Override
    public void handleEvent(JSONObject textEvent) {
        // Start time in milliseconds for the elapsed time that the finally block writes into the
        // logging context.
        long start = System.currentTimeMillis();
        int msgId = getEventType(textEvent);
        // An absent interaction id yields null and an absent domain, user or tenant id yields -1,
        // and handlers are still called with those values.
        String interactionId = JSONUtil.getString(textEvent, INTERACTION_ID, null, true);
        Long domainId = JSONUtil.getLong(textEvent, DOMAIN_ID, -1L, true);
        Long userId = JSONUtil.getLong(textEvent, USER_ID, -1L, true);
        Long tenantId = JSONUtil.getLong(textEvent, TENANT_ID, -1L, true);
        // Only -1 triggers the lookup; an event carrying tenantId 0 or any other value uses it as
        // is. If the domain lookup also yields -1, the event is dropped before the logging context
        // or timer is touched.
        if (tenantId == -1L) { // no tenantId in the message - resolve it from the domainId
            tenantId = IDConvertor.getInstance().getSCCTenantId(domainId);
            if (tenantId == -1L) {
                LOGGER.warn("Cannot find tenantId for domainId: {}", domainId);
                return;
            }
        }
     
        // Context fields are set before the timer starts and before dispatch, so every log line
        // the handler writes carries tenant, interaction and user.
        MessageType msgType = MessageType.fromMsgId(msgId);
        msgType.addLoggingContext();
        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
        LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
        LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);
        
        // Started here and stopped in the finally block, so the timer is closed even when a
        // handler returns early or throws.
        MessageFlowTimerUtil.startMsgFlowTimer(msgType);
        
        LOGGER.debug("Starting to process message from InteractionService queue: {}", textEvent);
        try {
            // Each handler catches its own exceptions, so the catch below mostly covers failures
            // in the dispatch itself rather than in the handlers.
            switch (msgType) {
                case SFGW_IS_AC_ACCEPT_INTERACTION:
                    handleAcceptInteraction(tenantId, interactionId, userId);
                    break;
                case SFGW_IS_AC_DISPOSE_INTERACTION:
                    handleDisposeInteraction(tenantId, interactionId, userId, textEvent);
                    break;
                case SFGW_IS_AC_END_INTERACTION:
                    handleEndInteraction(tenantId, interactionId, userId);
                    break;
                case SFGW_IS_AC_NEW_INTERACTION:
                    handleNewInteraction(tenantId, interactionId);
                    break;
                case SFGW_IS_AC_REJECT_INTERACTION:
                    handleRejectInteraction(tenantId, interactionId, userId, textEvent);
                    break;
                case SFGW_IS_AC_STATUS_CHECK_RESPONSE:
                    handleStatusCheckResponse(tenantId, userId, textEvent);
                    break;
                case SFGW_IS_AC_TRANSFER_TO_AGENT:
                    handleTransfer2Agent(tenantId, interactionId, userId, textEvent);
                    break;
                case SFGW_IS_AC_TRANSFER_TO_CAMPAIGN:
                    handleTransfer2Campaign(tenantId, interactionId, userId, textEvent);
                    break;
                // Reached for a type outside the eight cases, for example when handleEvent is
                // called without a prior canHandleEvent check; the raw message id is added to the
                // log context before the error is written.
                default:
                    LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, msgId);
                    LOGGER.error("Unsupported message type [{}]", msgId);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        } finally {
            // For example, a start of 1,000 ms and an end of 1,250 ms records 250 as the elapsed
            // time.
            long elapsedTime = System.currentTimeMillis() - start;
            
            LoggingContext.setLogContext(LoggingContext.Field.ELAPSED_TIME, elapsedTime);
            MessageFlowTimerUtil.stopMsgFlowTimer();
            LOGGER.debug("Finished handling event");
        }
    }
    
    /**
     * Queues a newly created interaction: after the created and enter-queue events, it sends an
     * ACD item with STATUS_NEW in the interaction's own group, then notifies analytics and search.
     * Uses getItemAlone, like the end, campaign-transfer and status-check paths, while accept,
     * reject, dispose and agent transfer use getItem.
     */
    private static void handleNewInteraction(Long tenantId, String interactionId) {
        
    	try {
            // get interaction details from view
            Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            // With no interaction nothing is published; no event, ACD message or analytics record
            // is sent.
            if (lvInteraction == null) {
                LOGGER.warn(INTERACTION_NOT_FOUND);
                return;
            }
            LOGGER.debug("Handling new interaction");
            KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, lvInteraction);
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction);
            // build ACD message, set initial video status of quque item
            ACDItem lvACDItem = new ACDItem(
                    lvInteraction.getId(),
                    Long.valueOf(lvInteraction.getDatePublished()),
                    ACDItem.getACDMediaType(lvInteraction.getMediatype()),
                    lvInteraction.getGroupId(),
                    ACDItem.STATUS_NEW,
                    lvInteraction.getId(),
                    Long.valueOf(lvInteraction.getSCCProfileId()),
                    (int) lvInteraction.getRelevancy(),
                    lvInteraction.getSubmediaType());
            // The initial video flag and last agent id are not constructor arguments, so they must
            // be set before toJSON builds the payload or ACD would not receive them. The
            // interaction id is passed twice to the constructor above, and relevancy is narrowed
            // to int by the cast.
            lvACDItem.setInitialVideo(lvInteraction.getInitialVideo());
            lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
            // send message to ACD
            Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());
            
            // Analytics and search are notified only after the ACD message has been sent; an
            // exception in the ACD send skips both.
            VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, lvInteraction);
            SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, lvInteraction);
    	 }
        catch(Exception ex)
        {
        	LOGGER.error("Error while handling message", ex);
        }
    }
    
    /**
     * Records that an agent accepted an interaction. The agent's distribution type for the media
     * type decides between acknowledging an ACD offer and reporting a cherry pick, and both
     * branches end by refreshing the agent's current status. Also called from
     * handleStatusCheckResponse to accept an interaction implicitly.
     */
    private static void handleAcceptInteraction(Long tenantId, String interactionId, Long userId) {
    	try {
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (lvInteraction == null) {
                LOGGER.warn(INTERACTION_NOT_FOUND);
                return;
            }
            // The user id carried by the event is converted to the SCC user id, which is the key
            // the Agents registry is looked up by.
            Long sccUserId = Tenants.getSCCUserId(tenantId, userId); 
            LOGGER.debug("Handling accept interaction for SCCUserId[{}]", sccUserId);
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
            if (lvAgent == null) {
                LOGGER.warn(USER_NOT_FOUND);
                return;
            }
            int lvMediaType = lvInteraction.getMediatype();
            // check if agent supports ACD for this mediatype
            int lvType = lvAgent.getDistributionType(lvMediaType);
            Long lvProfileId = Long.valueOf(lvInteraction.getSCCProfileId());

            // In ACD queue mode the ACD offered the item, so it gets an accept for that offer.
            // Non-chat media also record the assigned time and run connectors; chat skips both.
            if (lvType == AgentSettings.ACD_ACD_QUEUE) {
                // get coresponding ACD message
                LOGGER.debug("ACD Mode for mediatype[{}]", lvMediaType);
                ACDMessage payLoad = ToACDConverter.acdOfferItemAccept(
                        lvAgent.getTenantId(), interactionId, lvAgent.getId(), lvAgent.getEmail());
                // send message to ACD
                Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), payLoad.toJSON().toString());

                //if email send assign time and save to DB
                if (lvMediaType != MediaType.CHAT.getId()) {
                    // Stored in whole seconds through integer division; for example, 12,345 ms
                    // becomes 12.
                    lvInteraction.setAssignedTime(System.currentTimeMillis() / 1000);
                    Interaction.updateAssignedTime(lvInteraction.getTenantId(), lvInteraction.getId(),
                            lvInteraction.getAssignedTime());
                    // Email runs the email connectors; every other non-chat media type runs the
                    // social connectors.
                    if (lvMediaType == MediaType.EMAIL.getId()) {
                        ConnectorProcessor.processConnectors4AcceptedEmail(tenantId, lvAgent, interactionId, lvInteraction);
                    } else {
                        ConnectorProcessor.processConnectors4AcceptedSocial(tenantId, lvAgent, interactionId, lvInteraction);
                    }
                }
            } else {
                // Cherry pick
                // update status of agent
                LOGGER.debug("Cherry Pick Mode for mediatype[{}]", lvMediaType);
                // In cherry-pick mode the agent took the item directly, so ACD receives a
                // cherry-pick message carrying the media type and profile id in addition to the
                // agent details.
                ACDMessage payLoad = ToACDConverter.cherryPickItem(
                        lvAgent.getTenantId(), interactionId, lvAgent.getId(), 
                        lvAgent.getEmail(), lvMediaType, lvProfileId);
                // send status change message to ACD
                Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), payLoad.toJSON().toString());

                //If interaction is chat then notify whole pod that interaction is accepted
                if (lvMediaType == MediaType.CHAT.getId()) {
                    // Adds one to the agent's initial video count when the interaction's own flag
                    // is exactly 1; for example, an agent count of 2 and a flag of 1 gives 3,
                    // while a flag of 0 or 2 keeps 2.
                    int videoCount = lvAgent.getInitialVideo()
                            + (lvInteraction.getInitialVideo() == 1 ? 1 : 0);
                    HandleChatMessages.sendVCCStatusMessage(tenantId, lvAgent.getId(),
                            1, videoCount);
                }
            }

            // Runs after either branch, so the agent's status is refreshed only after the ACD
            // message has been sent.
            Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
    	   }
    	   catch(Exception ex) {
    		   LOGGER.error("Error while handling message", ex);
    	   }
    }

    /**
     * Handles an agent rejecting an offered interaction. The agent status changes only under the
     * condition checked below, but the ACD reject message and the analytics record are always sent
     * once the interaction and agent are found.
     */
    private static void handleRejectInteraction(Long tenantId, String interactionId, Long userId, JSONObject textEvent) {

    	try {
    		Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
    		if (lvInteraction == null) {
    			LOGGER.warn(INTERACTION_NOT_FOUND);
    			return;
    		}
    		// An absent reason reads as 0, which takes the status-change path below whenever the
    		// agent is not busy on a call.
    		int reason = JSONUtil.getInt(textEvent, "reason", 0, true);
    		Long sccUserId = Tenants.getSCCUserId(tenantId, userId); 
    		Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
    		if (lvAgent == null) {
    			LOGGER.warn(USER_NOT_FOUND);
    			return;
    		}
    		boolean isOnCall = lvAgent.isBusyOnCall();
    		Long previousStatusId = lvAgent.getCurrentStatus();

    		LOGGER.debug("Handling reject interaction: SCC UserId: {}, reason: {}, isOnCall: {}", sccUserId, reason, isOnCall);

    		// if agent is not busy on call
    		if (!isOnCall && reason != 1) {
    			lvAgent.changeStatus(-5000L, true);  // change state of agent
    			// The refuse message goes out only when the status was not already -5000 before
    			// this reject, so a repeated reject changes nothing visible to the client.
    			if (previousStatusId != -5000L) {
    			    HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, lvAgent.getId());
    			}
    		}
    		/* Client can reject by system in automatic mode - just inform that agent has rejected  */
    		Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(),
    				ACDEventsHandler.toJSONAgentOfferReject(lvAgent.getTenantId(), interactionId, lvAgent.getId(), lvAgent.getEmail(), reason).toString());

    		// Analytics receives the VCC user id converted from the SCC id and the interaction's
    		// VCC group id, not the SCC values used above.
    		VCCAnalyticsEventGenerator.getInstance().submitAgentRejected(tenantId, interactionId,
    				IDConvertor.getInstance().getVCCUserId(tenantId, sccUserId), lvInteraction.getVccGroupId());
    	}
    	catch(Exception ex) {
    		LOGGER.error("Error while handling message", ex);
    	}
    }

    /**
     * Reads the disposition id and close flag from the event body and delegates to
     * disposeInteraction. An absent dispositionId becomes DISPOSITION_NOT_DEFINED and an absent
     * isClose becomes 0, which is an open disposition.
     */
    private static void handleDisposeInteraction(Long tenantId, String interactionId, Long userId, JSONObject textEvent) {
    	try{

    		JSONObject body = JSONUtil.getJSONObject(textEvent, "body");

    		Long dispositionId = JSONUtil.getLong(body, "dispositionId", Long.valueOf(DispositionType.DISPOSITION_NOT_DEFINED.getId()), true);
    		int isClose = JSONUtil.getInt(body, "isClose", 0, true);
    		
    		disposeInteraction(tenantId, interactionId, userId, dispositionId, isClose);

    	}catch (Exception ex) {
    		LOGGER.error("Error while handling message", ex);
    	}
    }

    /**
     * Sets a disposition and, when isClose is 1, closes the interaction. When the user is not in
     * the Agents registry, a close goes through closeNoAgentInteraction and an open disposition is
     * only broadcast and published. Otherwise the agent records it first and must return 1 before
     * anything else happens. Both paths end with a search event.
     */
    private static void disposeInteraction(Long tenantId, String interactionId, Long userId, Long dispositionId, int isClose) {
    	try {
    		LOGGER.debug("Handling dispose interaction");
    		Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
    		if (lvInteraction == null) {
    			LOGGER.warn(INTERACTION_NOT_FOUND);
    			return;
    		}

    		Long sccUserId = Tenants.getSCCUserId(tenantId, userId);

    		Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
    		// In this path the message's disposition id is passed on without the mapping applied
    		// below for a found agent; closeNoAgentInteraction applies its own mapping.
    		if (lvAgent == null) {
    			LOGGER.warn("SCC User not found: {}", sccUserId);
    			if (isClose == 1) {
    				closeNoAgentInteraction(lvInteraction, sccUserId, dispositionId);  // close interaction if there is no agent assigned
    			} else {
    				// The broadcast uses an empty sender email because there is no agent object to
    				// read one from.
    				AgentEventsHandler.sendDispositionToAll(tenantId, sccUserId, "", interactionId, dispositionId);
    				KafkaEventGenerator.getInstance().sendInteractionOpenDispositionSetEvent(tenantId, lvInteraction, IDConvertor.getInstance().getVCCUserId(tenantId, sccUserId), dispositionId);
    				VCCAnalyticsEventGenerator.getInstance().submitSetOpenDisposition(tenantId, interactionId,
    						IDConvertor.getInstance().getVCCUserId(tenantId, sccUserId), dispositionId,
    						DispositionHandler.isVCCDispositionId(tenantId, dispositionId), -1L);
    			}
    			// Sent for both the close and the open case of the no-agent path, just before
    			// returning.
    			SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction, dispositionId,
    					isClose, IDConvertor.getInstance().getVCCUserId(tenantId, sccUserId));
    			return;
    		}

    		String fromEmail = lvAgent.getEmail();
    		// Stays null in this method and is passed as is to setDispositionFromMW and
    		// closeInteraction.
    		String msgFlowSrc = null;

    		int lvMediaType = lvInteraction.getMediatype();
    		Long lvProfileId = Long.valueOf(lvInteraction.getSCCProfileId());

    		/* Disposition IDs from DISPOSITION_ID_1 upward are treated as dropped */
    		dispositionId = (dispositionId < DispositionType.DISPOSITION_ID_1.getId() ?
    				dispositionId : DispositionType.DISPOSITION_DROPPED.getId());

    		// From here on every call receives the mapped id, not the one read from the message.
    		LOGGER.debug("Agent set dispositionId[{}], IsClosed[{}], mediatype[{}], profileId[{}], AgentStatus[{}]",
    				dispositionId, isClose, lvMediaType, lvProfileId, lvAgent.getCurrentStatus());

    		int lvResult;
    		// A result of 1 means the agent recorded the disposition; any other value is logged
    		// and returns, so no close, broadcast, analytics or search event follows.
    		lvResult = lvAgent.setDispositionFromMW(interactionId, dispositionId, isClose, lvMediaType, msgFlowSrc,
    				DispositionHandler.isVCCDispositionId(tenantId, dispositionId));

    		if (lvResult != 1) {
    			LOGGER.error("Failed to disposition interaction: lvResult: {}", lvResult);
    			return;
    		}
    		// Only the value 1 closes; 0, the default, and any other value record an open
    		// disposition that is broadcast to the group.
    		if (isClose == 1) {
    			closeInteraction(lvInteraction, lvAgent, dispositionId, msgFlowSrc);
    		} else {
    			AgentEventsHandler.sendDispositionToAll(tenantId, sccUserId, fromEmail, interactionId, dispositionId);
    			// Computed once and used for both the open-disposition event and the analytics
    			// record.
    			Long agentVCCId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
    			KafkaEventGenerator.getInstance().sendInteractionOpenDispositionSetEvent(tenantId, lvInteraction, agentVCCId, dispositionId);
    			VCCAnalyticsEventGenerator.getInstance().submitSetOpenDisposition(tenantId, interactionId, agentVCCId, dispositionId,
    					DispositionHandler.isVCCDispositionId(tenantId, dispositionId), -1L);
    		}

    		// Sent for both closed and open dispositions, with the VCC id of the agent who set it.
    		SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction, dispositionId, isClose,
    				IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId()));

    	}catch (Exception ex) {
    		LOGGER.error("Error while handling message", ex);
    	}
    }

    /**
     * Closes an interaction held by a logged-in agent. It removes the interaction from the ACD
     * queue and tells the group, lowers the agent's counts, runs chat- or email-specific
     * finishing, publishes the dispositioned event and analytics, sends the internal event, and
     * refreshes the agent's status last. Only RuntimeException is caught, which covers everything
     * the calls here can throw unchecked.
     */
    private static void closeInteraction(
            Interaction interaction, Agent agent, Long dispositionId, String msgFlowSrc) {
        try {
        	Long tenantId = Long.valueOf(interaction.getTenantId());
            Long profileId = Long.valueOf(interaction.getSCCProfileId());

            LOGGER.debug("Handling close interaction");
            // send remove from queueto ACD & status change to client (all group workmates)
            AgentEventsHandler.sendInteractionTerminateToACD(tenantId, interaction.getId(), interaction.getMediatype());
            // Runs right after the ACD terminate and before the agent's counts are lowered, so the
            // group learns of the close even if a later step fails.
            AgentEventsHandler.sendTerminateInteractionToAll(tenantId, agent.getId(), agent.getEmail(), interaction.getId(), dispositionId);
            // update counts in status - close interaction
            agent.removeCount(interaction.getMediatype(), interaction.getInitialVideo());
            // Chat!! send disconnect to client (if not already sent and complete and save transcription
            if (interaction.getMediatype() == MediaType.CHAT.getId()) {
            	
            	// The first response time is stored in seconds with this agent and profile before
            	// the sessions are removed; the service is fetched from the application context on
            	// every call.
            	FirstResponseService eventService = SccAppContextUtil.getService(FirstResponseService.class);
            	eventService.insertFirstResponseTime(tenantId, interaction.getId(), System.currentTimeMillis() / 1000, agent.getId(), profileId);
            	
            	ChatSessionsManager.getInstance().removeAllAgentSessions(agent.getTenantId(), interaction.getId());
            	// Checked after the agent sessions are removed; only a chat not yet terminated
            	// gets a terminate sent to its client.
            	boolean isChatTerminated = HandleChatMessages.isChatAlreadyTerminated(tenantId, interaction.getId());
            	if (!isChatTerminated) {
            		LOGGER.info("Terminating chat that has not been terminated");
            		// The after-chat-work flag is cleared on the interaction object before that
            		// object is passed to the terminate call.
            		interaction.setHasAfterChatWork(false);
            		AgentEventsHandler.sendChatTerminateToChatClientFromMW(tenantId, profileId, interaction, agent,
            				1, msgFlowSrc);
            	}
            	LOGGER.debug("HandleInteractionServiceEvents::closeInteraction() - Check and send chat transcript");
            	// Requested whether or not the chat had already been terminated, using the closing
            	// agent's email.
            	HandleChatMessages.submitChatTranscriptRequest(tenantId, interaction, agent.getEmail());
            }
            // A separate check from the chat branch; since the media type has one value, at most
            // one of the two transcript paths runs.
            if (interaction.getMediatype() == MediaType.EMAIL.getId()) {
                LOGGER.debug("Check and send email transcript");
                TranscriptUtil.saveEmailTranscriptToFile(tenantId, interaction.getId(), agent.getEmail(), "", true);
            }
            // The agent's VCC id is derived from the SCC id for this event and again for the
            // analytics record below.
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()), dispositionId);
            VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, interaction,
            		IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()), dispositionId,
                    DispositionHandler.isVCCDispositionId(tenantId, dispositionId), -1L);

            Events.send(new InteractionDispositionedEvent(interaction, tenantId));

            // Refreshed last, after removeCount above, so the published status reflects the
            // lowered counts.
            Agents.getInstance().updateCurrentStatusOfAgent(agent);
        } catch (RuntimeException ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Closes an interaction when no agent object is in the registry. The agentId here is the SCC
     * user id from the message and may be -1 or 0. Only a positive id is loaded from the database,
     * and only a loaded agent gets the transcript request and the disposition record. The
     * terminate, events and analytics go out in every case.
     */
    private static void closeNoAgentInteraction(Interaction interaction, Long agentId, Long dispositionId) {
        try {
            Long tenantId = Long.valueOf(interaction.getTenantId());
            Long profileId = Long.valueOf(interaction.getSCCProfileId());
            
            LOGGER.debug("Handling close no agent");
            AgentEventsHandler.sendInteractionTerminateToACD(tenantId, interaction.getId(), interaction.getMediatype());
            AgentEventsHandler.sendTerminateInteractionToAll(tenantId, 
            		agentId, "", interaction.getId(), dispositionId);
            
            Agent nonLoggedInAgent = null;
            // For example, agentId -1 skips the load, so nonLoggedInAgent stays null and both
            // guarded steps below are skipped.
            if (agentId > 0) {
                nonLoggedInAgent = Agents.getInstance().loadUserFromDatabase(tenantId, agentId);
            }
            if (interaction.getMediatype() == MediaType.CHAT.getId()) {
            	
            	FirstResponseService eventService = SccAppContextUtil.getService(FirstResponseService.class);
            	// Recorded with agentId even when it is not positive, since this call is not
            	// guarded by the load above.
            	eventService.insertFirstResponseTime(tenantId, interaction.getId(), System.currentTimeMillis() / 1000, agentId, profileId);
            	
                ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, interaction.getId());
                boolean isChatTerminated = HandleChatMessages.isChatAlreadyTerminated(tenantId, interaction.getId());
                if (!isChatTerminated) {
                    LOGGER.info("Terminating chat that has not been terminated");
                    // Uses the no-agent client terminate with the value 3, while
                    // handleEndInteraction passes 2 to the same call.
                    AgentEventsHandler.sendNoAgentChatTerminateToChatClient(tenantId, profileId, interaction.getId(), 3);
                }
                LOGGER.debug("Check and send chat transcript");
                if (nonLoggedInAgent != null) {
                	HandleChatMessages.submitChatTranscriptRequest(tenantId, interaction, nonLoggedInAgent.getEmail());
                }
            }
            if (interaction.getMediatype() == MediaType.EMAIL.getId()) {
                LOGGER.debug("Check and send email transcript");
                // Saved with an empty agent email, since no logged-in agent supplies one.
                TranscriptUtil.saveEmailTranscriptToFile(tenantId, interaction.getId(), "", "", true);
            }

            // Ids below DISPOSITION_NO_DISPOSITION are kept and the rest become
            // DISPOSITION_DROPPED, and only then is the result turned into the profile's system
            // disposition id. Swapping the two steps would clamp the system id instead of the
            // message's id.
            dispositionId = (dispositionId < DispositionType.DISPOSITION_NO_DISPOSITION.getId() ?
                    dispositionId : DispositionType.DISPOSITION_DROPPED.getId());
            dispositionId = DispositionHandler.getSystemDispositionId(tenantId, Long.valueOf(interaction.getSCCProfileId()), dispositionId);
            
            // Computed from the system disposition id and reused for both the agent record and the
            // analytics record, so they agree.
            boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
            
            if (nonLoggedInAgent != null) {
                LOGGER.debug("dispositionId: {}, mediatype: {}, profileId: {}", dispositionId, interaction.getMediatype(), profileId);
                // Always records a closed disposition, with 1 as the close flag and a null
                // message-flow source.
                nonLoggedInAgent.setDispositionFromMW(interaction.getId(), dispositionId, 1, interaction.getMediatype(), null, isUnifiedDisposition);
            }
            
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, 
                    IDConvertor.getInstance().getVCCUserId(tenantId, agentId), dispositionId);
            VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, interaction, 
            		IDConvertor.getInstance().getVCCUserId(tenantId, agentId), dispositionId, isUnifiedDisposition, -1L);

            // The internal event is sent after the external events and analytics, as in
            // closeInteraction.
            Events.send(new InteractionDispositionedEvent(interaction, tenantId));
        } catch (RuntimeException ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }
    
    /**
     * Moves an interaction from the sending agent to another agent named by the body's toUserId, a
     * VCC id. The sender's counts are lowered, the target becomes the worker, and a fixed sequence
     * of events is published: transferred, offered, accepted, assigned, transfer completed for the
     * sender, and ended for the sender. Statuses, chat data, a transfer record, analytics and
     * search follow.
     */
    private static void handleTransfer2Agent(Long tenantId, String interactionId, Long userId, JSONObject textEvent) {
    	try {
            LOGGER.debug("Handling transfer to agent");
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
            
            JSONObject body = JSONUtil.getJSONObject(textEvent, "body");
            
            // An absent toUserId reads as -1 and stops the transfer before any agent lookup or
            // change.
            Long toVCCUserId = JSONUtil.getLong(body, "toUserId", -1L);
            if (toVCCUserId == -1L) {
                LOGGER.warn("toVCCUserId not found");
                return;
            }
            
            Long sccUserId = Tenants.getSCCUserId(tenantId, userId);
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
            if (lvAgent == null) {
                LOGGER.warn(USER_NOT_FOUND);
                return;
            }
            
            // The target's SCC id drives setWorkBy, the status broadcast and the transfer record,
            // while its VCC id is used in events, analytics and search.
            Long sccToUserId = Tenants.getSCCUserId(tenantId, toVCCUserId);
            
            // The sender's counts for this media type and initial video flag are lowered before
            // the work is reassigned to the target.
            lvAgent.removeCount(lvInteraction.getMediatype(), lvInteraction.getInitialVideo());
            Agent.setWorkBy(tenantId, interactionId, sccToUserId, true, lvInteraction.getMediatype(), 0L, lvInteraction.getInitialVideo());
            
            Long fromVCCUserId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
            KafkaEventGenerator.getInstance().sendInteractionTransferred2AgentEvent(tenantId, lvInteraction, fromVCCUserId, toVCCUserId);
            Events.send(new InteractionTransferredToAgentEvent(lvInteraction, tenantId, fromVCCUserId, toVCCUserId));
            
            KafkaEventGenerator.getInstance().sendInteractionOfferedEvent(tenantId, lvInteraction, toVCCUserId, false);
            // One timestamp is shared by the accepted and assigned events so both report the same
            // moment.
            Instant sharedTimestamp = Instant.now();
            KafkaEventGenerator.getInstance().sendInteractionAgentAcceptedEvent(tenantId, lvInteraction, toVCCUserId,
            		false, sharedTimestamp);
            KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(
            		tenantId, lvInteraction, toVCCUserId, true, false, sharedTimestamp);
            
            KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(tenantId, lvInteraction, fromVCCUserId, true);
            KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, lvInteraction, fromVCCUserId);
            Events.send(new InteractionAssignedToAgentEvent(
            		lvInteraction, tenantId, toVCCUserId, AssignedToAgentMode.ACD));
            
            // The usernames field becomes the target's VCC id as text; for example, 42 becomes
            // "42".
            lvInteraction.setUsernames(toVCCUserId.toString());
            // Refreshes the sending agent's status after its counts were lowered, then broadcasts
            // status 1 for the target SCC user to all agents.
            Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
            
            LOGGER.debug("sendStatusToFlowUsers statusId[{}]", 1L);
            Agents.getInstance().sendAgentStatusToAllAgents(lvAgent.getTenantId(), 1L, sccToUserId);
            // Called for every media type; the chat data is replaced with a one-element array
            // holding the target's VCC id, for example [42].
            HandleChatMessages.updateChatSpecificData(tenantId, interactionId, 0, new JSONArray().put(toVCCUserId));
            
            // Records the sender and target SCC users with -1 for the group, since this transfer
            // has no target group.
            InteractionTranfer interactionTranfer = new InteractionTranfer(interactionId,
                    sccUserId, sccToUserId, -1L, tenantId,
                    Long.parseLong(lvInteraction.getSCCProfileId()), lvInteraction.getMediatype(), lvInteraction.getSccGroupId());
            interactionTranfer.saveTransfer();
            
            // Analytics takes the VCC ids of both ends, and -1 as the last argument.
            VCCAnalyticsEventGenerator.getInstance().submitTransferToAgent(tenantId, interactionId,
            		IDConvertor.getInstance().getVCCUserId(tenantId, sccUserId), toVCCUserId, -1L);
            
            SearchKafkaProducer.getInstance().sendInteractionTransferedToAgentEvent(tenantId, lvInteraction, toVCCUserId);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }

    /**
     * Re-queues an interaction into the campaign's default group when no sending agent is in the
     * registry. It removes the item from the current ACD queue and publishes exit queue,
     * transferred to skill, enter queue, transfer completed and agent ended, each with -1 as the
     * from user. It then clears chat data and sends a new ACD item.
     */
    private static void handleNoAgentTransfer2Campaign(Long tenantId, Interaction lvInteraction, Long groupId, Long toSkillId) {
        try {
            LOGGER.debug("Handling no agent transfer to campaign");
            // remove from queue
            AgentEventsHandler.sendInteractionTerminateToACD(tenantId, lvInteraction.getId(), lvInteraction.getMediatype());
            
            // Exit from the old queue is published before the transfer and the entry into the new
            // skill's queue, so consumers see the events in that order.
            KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, lvInteraction, Instant.now());
            KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(tenantId, lvInteraction, -1L, toSkillId);
            Events.send(new InteractionTransferredToSkillEvent(lvInteraction, tenantId, -1L, toSkillId));
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction, toSkillId);
            KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(tenantId, lvInteraction, -1L, true);
            KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, lvInteraction, -1L);
            
            // For chat, agent sessions are removed and the chat-specific data is emptied with an
            // empty array.
            if (lvInteraction.getMediatype() == MediaType.CHAT.getId()) {
                ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, lvInteraction.getId());
                // delete chat specific data
                HandleChatMessages.updateChatSpecificData(tenantId, lvInteraction.getId(), 0, new JSONArray());
            }
            
            LOGGER.debug("Re-enter new queue");
            // Built like a new item but with the campaign's default group instead of the
            // interaction's own group, and with STATUS_NEW so ACD queues it again.
            ACDItem lvACDItem = new ACDItem(
                    lvInteraction.getId(),
                    Long.valueOf(lvInteraction.getDatePublished()),
                    ACDItem.getACDMediaType(lvInteraction.getMediatype()),
                    groupId,
                    ACDItem.STATUS_NEW,
                    lvInteraction.getId(),
                    Long.valueOf(lvInteraction.getSCCProfileId()),
                    (int) lvInteraction.getRelevancy(),
                    lvInteraction.getSubmediaType());
            lvACDItem.setInitialVideo(lvInteraction.getInitialVideo());
            lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
            Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());
            // save info about interaction transfer to DB for reporting
            InteractionTranfer interactionTranfer = new InteractionTranfer(lvInteraction.getId(),
                    -1L, -1L, groupId, tenantId,
                    Long.parseLong(lvInteraction.getSCCProfileId()), lvInteraction.getMediatype(), 
                    lvInteraction.getSccGroupId());
            // The record carries -1 for both the from and to users and the target group id.
            interactionTranfer.saveTransfer();
            // Analytics receives -1 as the from user and the target skill id.
            VCCAnalyticsEventGenerator.getInstance().submitTransferToSkill(tenantId, lvInteraction.getId(), -1L, toSkillId, -1L);
            
            SearchKafkaProducer.getInstance().sendInteractionTransferedToSkillEvent(tenantId, lvInteraction, toSkillId);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }
    
    /**
     * Transfers an interaction to a campaign named by the body's toCampaignName. The name resolves
     * to its default group and then to that group's VCC skill id. Without an agent in the registry
     * the no-agent variant takes over; otherwise the agent releases the work, and events, status
     * refresh, chat cleanup, a new ACD item, a transfer record, analytics and search follow.
     */
    private static void handleTransfer2Campaign(Long tenantId, String interactionId, Long userId, JSONObject textEvent) {
    	try {
            LOGGER.debug("Handling transfer to campaign");
            Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (lvInteraction == null) {
                LOGGER.warn(INTERACTION_NOT_FOUND);
                return;
            }
            
            JSONObject body = JSONUtil.getJSONObject(textEvent, "body");
            
            // An absent campaign name stops the transfer before any group or agent lookup.
            String profileName = JSONUtil.getString(body, "toCampaignName", null);
            if (profileName == null) {
                LOGGER.warn("Profile name not found");
                return;
            }
            
            // A group id of -1 means the profile has no default group and stops the transfer.
            Long groupId = Utilities.getDefaultGroupId4Profile(tenantId, profileName);
            if (groupId == -1L) {
                LOGGER.warn("Default groupId not found for profile: [{}]", profileName);
                return;
            }
            // Skill id used in every event, analytics and search call below; the group id is what
            // goes to ACD and the transfer record.
            Long toSkillId = IDConvertor.getInstance().getVCCSkillId(tenantId, groupId);
            
            Long sccUserId = Tenants.getSCCUserId(tenantId, userId); 
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
            if (lvAgent == null) {
                LOGGER.warn(USER_NOT_FOUND);
                // The interaction, group and skill already resolved are handed over, so the
                // no-agent path re-queues into the same campaign.
                handleNoAgentTransfer2Campaign(tenantId, lvInteraction, groupId, toSkillId);
                return;
            }
            
            // The agent gives up the interaction, with the target group id and the interaction's
            // media type and initial video flag.
            int lvResult = lvAgent.setWorkByAbandon(
                    interactionId, lvInteraction.getMediatype(),
                    groupId, lvInteraction.getInitialVideo());
            
            // A result other than 1 stops the transfer events and the queue and database steps
            // that follow.
            if (lvResult != 1) {
                LOGGER.error("ERROR handling message: lvResult[{}]", lvResult);
                return;
            }
            
            // The agent's VCC id is the from user in the transfer, completed and ended events
            // published below.
            Long vccUserId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
            KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(tenantId, lvInteraction, vccUserId, toSkillId);
            
            Events.send(new InteractionTransferredToSkillEvent(lvInteraction, tenantId, vccUserId, toSkillId));
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, lvInteraction, toSkillId);
            KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(tenantId, lvInteraction, vccUserId, true);
            KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(tenantId, lvInteraction, vccUserId);
            
            // Refreshed before the chat cleanup and before the interaction is sent back to ACD.
            Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
            
            if (lvInteraction.getMediatype() == MediaType.CHAT.getId()) {
                ChatSessionsManager.getInstance().removeAllAgentSessions(lvAgent.getTenantId(), interactionId);
                HandleChatMessages.updateChatSpecificData(lvAgent.getTenantId(), interactionId, 0, new JSONArray());
            }
            
            // Queued again as a new item in the campaign's default group; the interaction's own
            // group is not used.
            ACDItem lvACDItem = new ACDItem(
                    lvInteraction.getId(),
                    Long.valueOf(lvInteraction.getDatePublished()),
                    ACDItem.getACDMediaType(lvInteraction.getMediatype()),
                    groupId,
                    ACDItem.STATUS_NEW,
                    lvInteraction.getId(),
                    Long.valueOf(lvInteraction.getSCCProfileId()),
                    (int) lvInteraction.getRelevancy(),
                    lvInteraction.getSubmediaType());
            lvACDItem.setLastAgentId(lvInteraction.getLastAgentId());
            lvACDItem.setInitialVideo(lvInteraction.getInitialVideo());
            Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());
            // The record carries the sending SCC user, -1 as the target user and the target group
            // id.
            InteractionTranfer interactionTranfer = new InteractionTranfer(interactionId,
                    sccUserId, -1L, groupId, tenantId,
                    Long.parseLong(lvInteraction.getSCCProfileId()), lvInteraction.getMediatype(), 
                    lvInteraction.getSccGroupId());
            interactionTranfer.saveTransfer();
            
            VCCAnalyticsEventGenerator.getInstance().submitTransferToSkill(tenantId, interactionId,
            		IDConvertor.getInstance().getVCCUserId(tenantId, sccUserId), toSkillId, -1L);
            SearchKafkaProducer.getInstance().sendInteractionTransferedToSkillEvent(tenantId, lvInteraction, toSkillId);
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }
    
    /**
     * Ends an interaction from the service side. A chat already terminated stops it before
     * anything is loaded. Otherwise the ended event is published, and the worked-by SCC user
     * decides the rest: with no agent in the registry the interaction is closed and dispositioned
     * as dropped here, and with an agent only the chat data, webhook and timers are handled.
     */
    private static void handleEndInteraction(Long tenantId, String interactionId, Long userId) {
    	try {
    		LOGGER.debug("Handling end interaction");

    		if (HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {
    			LOGGER.info("Interaction already terminated");
    			return;
    		}

    		Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
    		if (lvInteraction == null) {
    			LOGGER.warn("Interaction not found");
    			return;
    		}

    		// The worked-by SCC id, not the event's user id, identifies the agent looked up below.
    		Long sccMainUserId = lvInteraction.getWorkedBySCCId();
    		Long sccProfileId = Long.valueOf(lvInteraction.getSCCProfileId());

    		// Published before the agent lookup, so both branches send the ended event exactly
    		// once.
    		KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, lvInteraction,
    				IDConvertor.getInstance().getVCCUserId(tenantId, sccMainUserId));

    		Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccMainUserId); 
    		if (lvAgent == null) {
    			LOGGER.warn("No agent is assigned to this interaction - remove from queue");
    			// The terminate to ACD always carries the chat media type, whatever the
    			// interaction's own media type is.
    			AgentEventsHandler.sendInteractionTerminateToACD(tenantId, interactionId, MediaType.CHAT.getId());
    			AgentEventsHandler.sendTerminateInteractionToAll(tenantId, -1L, "", interactionId, -1L); 
                AgentEventsHandler.sendNoAgentChatTerminateToChatClient(tenantId, sccProfileId, interactionId, 2);

                // The profile's system disposition for DISPOSITION_DROPPED is used, and the
                // unified flag is derived from it.
                long dispositionId = DispositionHandler.getSystemDispositionId(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()),
                        DispositionType.DISPOSITION_DROPPED.getId());
                boolean isUnifiedDisposition = DispositionHandler.isVCCDispositionId(tenantId, dispositionId);
    			// The If keeps an existing positive resDate and otherwise takes the first bound
    			// value; wasResponded is always set to 1.
    			String query = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
                DispositionHandler.setDisposition(query, tenantId, interactionId, dispositionId, isUnifiedDisposition);
    			KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, lvInteraction, Instant.now());
    			KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(tenantId, lvInteraction);
    			// The dispositioned event carries 0 as the user, while the analytics and search
    			// calls below carry -1.
    			KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction,
    			        0L, dispositionId);
    			VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, lvInteraction, -1L,
    					dispositionId, isUnifiedDisposition, -1L);
    			Events.send(new InteractionDispositionedEvent(lvInteraction, tenantId));
                // The search event uses the close flag 1 and -1 as the user.
                SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, lvInteraction,
                        dispositionId, 1, -1L);
    		} else {
    			// With an assigned agent nothing is dispositioned here. The chat is only updated,
    			// the terminate webhook is invoked as ended by the user, and the deferred comfort
    			// message and auto-close timers are cancelled, as on the customer's own terminate.
    			HandleChatMessages.updateChatSocialItems(tenantId, interactionId);
    			WebhookInvokerFactory.create(lvInteraction).invokeTerminate(interactionId, lvAgent, TerminatedByType.USER);
                Five9TimerInteractionHelper.cancelTimer(interactionId, "Five9InteractionDeferredComfortMessageTask");
                Five9TimerInteractionHelper.cancelTimer(interactionId, "Five9InteractionChatAutoCloseTask");
    		}
    	}catch (Exception ex) {
    		LOGGER.error("Error while handling message", ex);
    	}
    }

    /**
     * Applies the status list from a status check response. Each entry's interactionId and status
     * are read, the log context is updated, and entries whose interaction is not found are
     * skipped. The status and worked-by id then select between re-offering, accepting, closing
     * with a system disposition, or ignoring. The try wraps the whole loop, so an exception here
     * ends all remaining entries.
     */
    private static void handleStatusCheckResponse(Long tenantId, Long userId, JSONObject textEvent) {
        try {
            LOGGER.debug("Handling status check response");
            
            JSONObject body = JSONUtil.getJSONObject(textEvent, "body");
            // getJSONArray, getString and getInt throw JSONException when a key is absent, which
            // ends the loop in the catch below; exceptions inside accept and dispose are caught by
            // those methods and do not stop the loop.
            JSONArray items = body.getJSONArray("interactionStatusList");
            for (int i = 0; i < items.length(); ++i) {
                String itemId = items.getJSONObject(i).getString(INTERACTION_ID);
                int status = items.getJSONObject(i).getInt("status");
                
                // Overrides the interaction id set in handleEvent, so each item's log lines carry
                // its own id.
                LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, itemId);
                LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);
                
                Interaction lvInteraction = InteractionSearch.getItemAlone(tenantId, itemId, false);
                if (lvInteraction == null)
                    continue;

                // For example, status 2 with a worked-by id of 1 accepts the interaction, and
                // status 3 with a worked-by id of 1 accepts and then closes it. Any status with a
                // worked-by id other than 1 either closes or is ignored.
                switch (status) {
                    case StatusCheckState.STATUS_UNKNOWN:
                        // STATUS_UNKNOWN acts only for the SALESFORCE_CHAT submedia type;
                        // interactions of every other submedia type are left untouched.
                        if (lvInteraction.getSubmediaType() == SubMediaType.SALESFORCE_CHAT.getId()) {
                            if (lvInteraction.getWorkedBySCCId() == 1L) {
                                LOGGER.info("STATUS_UNKNOWN - and WorkedbyId 1 - Implicitly re-offer interaction the agent");
                                // Re-offers to the event's user with an empty string argument and
                                // the interaction's group and profile.
                                ACDEventsHandler.handleOfferItemToAgent(tenantId, itemId, userId, "", lvInteraction.getGroupId(), Long.valueOf(lvInteraction.getSCCProfileId()));
                                
                            } else {
                                LOGGER.info("STATUS_UNKNOWN - if Open Close the interaction as Closed in Salesforce");
                                // Closes, with the close flag 1, using the profile's system
                                // disposition for DISPOSITION_PREVIEW_CHAT_REJECTED, the same id
                                // used by every other close in this switch.
                                disposeInteraction(tenantId, itemId, userId, DispositionHandler.getSystemDispositionId(
                                    tenantId, Long.valueOf(lvInteraction.getSCCProfileId()),
                                    DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId()), 1);
                            }
                        }
                        break;
                    case StatusCheckState.STATUS_NEW:
                        // A new interaction with a worked-by id of 1 needs no action; any other
                        // worked-by id is closed.
                        if (lvInteraction.getWorkedBySCCId() == 1L) {
                            LOGGER.info("STATUS_NEW and WorkedbyId 1 - Ignore");
                            break;
                        } else {
                            LOGGER.warn("STATUS_NEW and WorkedbyId > 1 - not suppose to happen - close item");
                            disposeInteraction(tenantId, itemId, userId, DispositionHandler.getSystemDispositionId(
                                tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId()), 1);
                        }
                        break;
                    case StatusCheckState.STATUS_ASSIGNED:
                        // A worked-by id of 1 means the accept was not yet recorded here, so it is
                        // replayed with the event's user.
                        if (lvInteraction.getWorkedBySCCId() == 1L) {
                            LOGGER.info("STATUS_ASSIGNED and WorkedbyId 1 - Implicitly accept interaction by user");
                            handleAcceptInteraction(tenantId, itemId, userId);
                            break;
                        } else {
                            LOGGER.info("STATUS_ASSIGNED and WorkedbyId > 1 - already assigned - Ignore");
                            break;
                        }
                    case StatusCheckState.STATUS_TERMINATED:
                        if (lvInteraction.getWorkedBySCCId() == 1L) {
                            LOGGER.info("STATUS_TERMINATED and WorkedbyId 1 - Implicitly accept and close interaction");
                            // The accept runs first, so disposeInteraction finds the interaction
                            // accepted by this agent before closing it.
                            handleAcceptInteraction(tenantId, itemId, userId);
                            disposeInteraction(tenantId, itemId, userId, DispositionHandler.getSystemDispositionId(
                                tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId()), 1);
                        } else {
                            LOGGER.info("STATUS_TERMINATED - if Open Close the interaction as Closed in Salesforce");
                            disposeInteraction(tenantId, itemId, userId, DispositionHandler.getSystemDispositionId(
                                tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId()), 1);
                        }
                        break;
                    // Statuses outside 0 to 3 close the interaction only for the SALESFORCE_CHAT
                    // submedia type, using the same system disposition as above.
                    default:
                        if (lvInteraction.getSubmediaType() == SubMediaType.SALESFORCE_CHAT.getId()) {
                            LOGGER.warn("Unknown - if Open Close the interaction as Closed in Salesforce");
                            disposeInteraction(tenantId, itemId, userId, DispositionHandler.getSystemDispositionId(
                                tenantId, Long.valueOf(lvInteraction.getSCCProfileId()), DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId()), 1);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error while handling message", ex);
        }
    }
}
