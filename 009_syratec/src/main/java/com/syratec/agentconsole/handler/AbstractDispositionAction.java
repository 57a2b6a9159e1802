/*
 * Sets a disposition on one interaction, either from a user request or as a system disposition.
 * For user requests, doInitialize reads the lock, interaction id, disposition, unified flag,
 * message source and isClose from the body. System dispositions read nothing from the body except
 * setting lockId to -1, so the disposition, closed flag and unified flag come from the public
 * setters or the field defaults. doExecute loads the interaction, checks its state and resolves
 * the owning agent, and the agent applies the disposition. It then takes the closed or open path
 * and publishes search and connector events. A system disposition that finds no agent is handled
 * instead by handleUnassignedInteractions, which updates the stored item directly and, when
 * closing, terminates the interaction and finishes chat or email work without an agent.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.event.AgentsAssignmentCountChangeEvent;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.service.FirstResponseService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

abstract class AbstractDispositionAction extends AbstractInteractionAction {
    protected Interaction interaction;

    /**
     * Defaults to the no-disposition id, so a system disposition whose id is never set still
     * carries a defined value.
     */
    private long dispositionId = DispositionType.DISPOSITION_NO_DISPOSITION.getId();
    private boolean isUnifiedDisposition = false;
    protected Agent agent;
    private String msgFlowSrc = null;
    /**
     * Only the value 1 selects closing; 0 or any other value takes the open-disposition path, here
     * and in handleUnassignedInteractions.
     */
    private int closed = 0;

    public AbstractDispositionAction(Logger logger, Long tenantId, Long actorId, String actorEmail, ActionStatusReporter actionStatusReporter) {
        super(logger, tenantId, actorId, actorEmail, actionStatusReporter, false);
    }

    public AbstractDispositionAction(Logger logger, Long tenantId, Long actorId, String actorEmail, ActionStatusReporter actionStatusReporter, boolean systemDisposition) {
        super(logger, tenantId, actorId, actorEmail, actionStatusReporter, systemDisposition);
    }

    @Override
    protected void doExecute() throws ActionException {
        Long ownerId = getOwnerId();
        String interactionId = getInteractionId();

        // For RN chats, an id below the no-disposition id is replaced by the dropped id; other
        // interactions keep the value as given.
        if (Utilities.isRNChat(interactionId)) {
            if (dispositionId < DispositionType.DISPOSITION_NO_DISPOSITION.getId()) {
                dispositionId = DispositionType.DISPOSITION_DROPPED.getId();
            }
        }

        logger.debug("handleSetDisposition: tenantId[{}] lvInteractionId[{}] userId[{}] - start",
                tenantId, interactionId, actorId);

        // Must be loaded before checkInteractionState, which reads this field, and before every
        // later step that uses interaction.
        interaction = getInteraction();

        checkInteractionState();

        // System dispositions act for the SCC user currently working the interaction; user
        // dispositions convert the request's owner id instead.
        Long sccOwnerId = interaction.getWorkedBySCCId();
        if (!isSystemDisposition()) {
            sccOwnerId = toSccUserId(ownerId);
        }

        agent = Agents.getInstance().getAgentForAction(tenantId, sccOwnerId);

        // Only system dispositions tolerate a missing agent; for a user disposition a null agent
        // goes on to checkAgentFound.
        if(isSystemDisposition() && agent == null ) {
            handleUnassignedInteractions(sccOwnerId);
            return;
        }

        checkAgentFound(agent, sccOwnerId);

        logger.debug("Agent sets disposition: tenantId[{}] user[{}] interactionId[{}] lvDispositionId[{}] IsClosed[{}] mediaType[{}] profileId[{}]",
                tenantId, sccOwnerId, interactionId,
                dispositionId, closed, interaction.getMediatype(), interaction.getSCCProfileId());
        logger.debug("CURRENT STATUS OF THE AGENT {}", agent.getCurrentStatus());

        // The agent applies the disposition first, and checkResult sees its result before any
        // closed or open side effects or events run.
        int lvResult = agent.setDispositionFromMW(interactionId, dispositionId, closed, interaction.getMediatype(), msgFlowSrc,
                DispositionHandler.isVCCDispositionId(tenantId, dispositionId), actorId);

        checkResult(lvResult);

        if (closed == 1) {
            setClosedDisposition();
        } else {
            setOpenDisposition();
        }

        // The search event gets the owner id as received, not the converted SCC id used for the
        // agent lookup.
        SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, dispositionId, closed, ownerId);

        ConnectorProcessor.processConnectors4DispositionedInteraction(tenantId, agent, interactionId, closed,
                isUnifiedDisposition, dispositionId, interaction.getMediatype());

        sendSuccessMessage();
    }

    /**
     * Overridable hook; the base version passes false as the second argument.
     */
    protected void checkInteractionState() throws ActionException {
        checkInteractionState(interaction, false);
    }

    /**
     * Overridable so subclasses can supply the interaction another way; doExecute relies on it
     * only to fill the field.
     */
    protected Interaction getInteraction() {
        return InteractionSearch.getItem(tenantId, getInteractionId(), false);
    }

    @Override
    protected void doInitialize(JSONObject body) {
        if(!isSystemDisposition()) {
            setLockId(body.optInt("lockId", -1));
            setInteractionId(body.getString("interactionId"));
            // A missing dispositionId becomes -1; a missing or non-positive is_unified_disposition
            // gives false.
            dispositionId = JSONUtil.getLong(body, "dispositionId", -1L);
            isUnifiedDisposition = JSONUtil.getLong(body, "is_unified_disposition", -1L) > 0;

            // msgFlowSrc is optional: a read failure is logged at debug level and the field stays
            // null.
            try {
                msgFlowSrc = JSONUtil.getString(body, "msgFlowSrc");
            } catch (Exception e) {
                logger.debug("Error getting msgFlowSrc", e);
            }

            closed = body.getInt("isClose");
        }
        else {
            setLockId(-1);
        }
    }

    private void setClosedDisposition() {
        String interactionId = getInteractionId();
        int lvMediaType = interaction.getMediatype();

        // When the disposition came from the "MW" source, the terminate broadcast is skipped; null
        // or any other source broadcasts.
        if (msgFlowSrc == null || !"MW".equals(msgFlowSrc)) {
            AgentEventsHandler.sendTerminateInteractionToAll(tenantId, actorId, actorEmail, interactionId, dispositionId);
        }

        logger.debug("Disposition as closed for tenantId[{}] interactionId[{}] mediaType[{}]", tenantId, interactionId, lvMediaType);

        // The agent's count for this media type is reduced before the chat or email is closed.
        agent.removeCount(lvMediaType, interaction.getInitialVideo());

        // Media types other than chat and email get no media-specific close, but still get the
        // events below.
        if (lvMediaType == MediaType.CHAT.getId()) {
            closeChatInteraction();
        } else if (lvMediaType == MediaType.EMAIL.getId()) {
            closeEmailInteraction();
        }

        KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, toVccUserId(agent.getId()), dispositionId);

        VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, interaction, toVccUserId(agent.getId()), dispositionId,
                isUnifiedDisposition, getVccSupervisorId());

        Events.send(new InteractionDispositionedEvent(interaction, tenantId));

        logger.debug("Updating current status of the agent for tenantId[{}] interactionId[{}] from[{}]", tenantId, interactionId, agent.getEmail());

        // Refreshed only after the count change and the events above, so the new status reflects
        // the removed interaction.
        Agents.getInstance().updateCurrentStatusOfAgent(agent);

        cancelTimers(interaction);
    }

    /**
     * Closing path for a chat with no agent: user id 0 stands in for the agent in the
     * first-response record, the end event and the terminate message. Unlike closeChatInteraction,
     * it sends the termination itself and invokes the terminate webhook as SYSTEM.
     */
    private void closeNoAgentChatInteraction() {
        String interactionId = getInteractionId();
        Long lvProfileId = Long.parseLong(interaction.getSCCProfileId());
        FirstResponseService firstResponseService = SccAppContextUtil.getService(FirstResponseService.class);

        firstResponseService.insertFirstResponseTime(tenantId, interactionId, System.currentTimeMillis() / 1000, 0L, -1L);

        ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, interactionId);

        // Skipped when the chat is already terminated, so the customer is not sent a second
        // terminate message or webhook call.
        if (!HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {
            logger.debug("terminating chat that has not been terminated");

            interaction.setHasAfterChatWork(false);

            ProfileOptions profileOptions = new ProfileOptions(tenantId, lvProfileId);

            String lvTerminateMessage = profileOptions.getTerminateMessage();

            // A null or empty terminate message from the profile is sent as an empty text.
            if (lvTerminateMessage == null || lvTerminateMessage.length() < 1) {
                lvTerminateMessage = "";
            }
            KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, interaction, IDConvertor.getInstance().getVCCUserId(tenantId, 0L));
            ChatMessage chatMessage = new ChatMessage(interaction.getId(), UUID.randomUUID().toString(), "System", ChatMessage.TYPE_TEXT, lvTerminateMessage, ChatMessage.FROM_SERVER, tenantId, 0L,
                    MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId());
            HandleChatMessages.sendChatMessageToClientMW(tenantId, interaction.getId(), chatMessage, MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId(), 0L, msgFlowSrc);
            HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
            HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());

            WebhookInvokerFactory.create(tenantId, interaction.getId()).invokeTerminate(interaction.getId(), null, TerminatedByType.SYSTEM);

            cancelTimers(interaction);

            VCCAnalyticsEventGenerator.getInstance().submitChatTerminated(tenantId, interaction.getId(), 0L);
        }

        // Transcript failures are only logged, so the disposition still completes; RN chats never
        // get a transcript here.
        try {
            logger.debug("Check and send chat transcript");

            if(!Utilities.isRNChat(interaction.getId())) {
                HandleChatMessages.processCustomerChatTranscript(tenantId, interaction);
            }
        } catch (Exception ex) {
            logger.error("Failed to process and send chat transcript", ex);
        }
    }

    private void closeChatInteraction() {
        String interactionId = getInteractionId();
        Long lvProfileId = Long.parseLong(interaction.getSCCProfileId());
        FirstResponseService firstResponseService = SccAppContextUtil.getService(FirstResponseService.class);

        firstResponseService.insertFirstResponseTime(agent.getTenantId(), interactionId, System.currentTimeMillis() / 1000,
                agent.getId(), -1L);

        ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, interactionId);

        // The chat client is told to terminate only if the chat has not been terminated already,
        // which avoids a duplicate termination.
        boolean isChatTerminated = HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId);

        if (!isChatTerminated) {
            logger.debug("Agent disposition for tenantId[{}] lvProfileId[{}] - terminating chat that has not been terminated", tenantId, lvProfileId);
            interaction.setHasAfterChatWork(false);

            AgentEventsHandler.sendChatTerminateToChatClientFromMW(tenantId, lvProfileId, interaction, agent, 1, msgFlowSrc);
        }

        try {
            logger.debug("Check and send chat transcript checking for tenantId[{}] chatId[{}] from[{}]",
                    tenantId, interactionId, agent.getEmail());

            if(!Utilities.isRNChat(interaction.getId())) {
                HandleChatMessages.processCustomerChatTranscript(tenantId, interaction);
            }
        } catch (Exception ex) {
            logger.error("Failed to process and send chat transcript for tenantId[{}] chatId[{}] from[{}]",
                    tenantId, interactionId, agent.getEmail(), ex);
        }
    }

    private void closeEmailInteraction() {
        String interactionId = getInteractionId();
        Long lvProfileId = Long.parseLong(interaction.getSCCProfileId());

        logger.debug("Check and send email transcript for tenantId[{}] profileId[{}] interactionId[{}] from[{}]",
                tenantId, lvProfileId, interactionId, agent.getEmail());

        // The transcript is sent under the disposing agent's email; handleUnassignedInteractions
        // makes the same call with an empty email.
        AsyncEventsHandler.processCustomerEmailTranscript(tenantId, lvProfileId, interactionId, agent.getEmail(), "", true);
    }

    private void setOpenDisposition() {
        String interactionId = getInteractionId();

        if (msgFlowSrc == null || !"MW".equals(msgFlowSrc)) {
            AgentEventsHandler.sendDispositionToAll(tenantId, actorId, actorEmail, interactionId, dispositionId);
        }

        // Stays 0 when agent is null, which happens when handleUnassignedInteractions reaches this
        // method.
        long userId = 0L;
        if (agent != null) {
            userId = toVccUserId(agent.getId());
        }

        KafkaEventGenerator.getInstance().sendInteractionOpenDispositionSetEvent(tenantId, interaction, userId, dispositionId);

        VCCAnalyticsEventGenerator.getInstance().submitSetOpenDisposition(tenantId, interactionId, userId, dispositionId,
                isUnifiedDisposition, getVccSupervisorId());
    }

    public void setDispositionId(Long dispositionId) {
        this.dispositionId = dispositionId;
    }

    public void setUnifiedDisposition(boolean isUnifiedDisposition) {
        this.isUnifiedDisposition = isUnifiedDisposition;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    /**
     * Returns -1 unless a subclass supplies a supervisor; the value is passed only to the
     * analytics calls.
     */
    protected Long getVccSupervisorId() {
        return -1L;
    }

    /**
     * Returns an empty string instead of null when no agent was resolved.
     */
    protected String getAgentMail() {
        return (agent != null) ? agent.getEmail() : "";
    }

    /**
     * Open case: writes the disposition straight to the stored item, records history with user 0,
     * broadcasts it, sends a search event with owner 0 and reports success. Closed case:
     * terminates through ACD and for everyone, closes email or chat work without an agent, and
     * emits abandoned, dispositioned and analytics events.
     */
    private void handleUnassignedInteractions(long sccMainUserId) {
        logger.debug("No agent is assigned to this interaction, removing from cherry pick and the ACD");

        if (closed != 1) {
            DispositionHandler.setDisposition("UPDATE socialitems SET dispositionTime=?, lastDispositionId = ? WHERE id = ?",
                    tenantId, interaction.getId(), dispositionId, isUnifiedDisposition);
            DispositionHandler.setDispositionHistory(interaction.getId(), dispositionId, tenantId, 0L);

            setOpenDisposition();

            SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, dispositionId,
                    closed, 0L);
            sendSuccessMessage();
            return;
        }
        long lvProfileId = Long.parseLong(interaction.getSCCProfileId());

        AgentEventsHandler.sendInteractionTerminateToACD(tenantId, interaction.getId(), interaction.getMediatype());

        // For email, an id below the no-disposition id is swapped for it only in the broadcast;
        // the database write and the events still use dispositionId.
        long alternativeDispositionId = dispositionId;

        if (interaction.getMediatype() == MediaType.EMAIL.getId() && dispositionId < DispositionType.DISPOSITION_NO_DISPOSITION.getId()) {
            alternativeDispositionId = DispositionType.DISPOSITION_NO_DISPOSITION.getId();
        }

        // No user performs this termination, so the actor is sent as -1 with an empty email.
        AgentEventsHandler.sendTerminateInteractionToAll(tenantId, -1L, "", interaction.getId(), alternativeDispositionId);

        DispositionHandler.setDisposition(
                "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?",
                tenantId, interaction.getId(), dispositionId, isUnifiedDisposition);

        // The last agent may exist even though no agent was found for the action; a null result
        // means the interaction is treated as leaving the queue.
        Agent lastAgent = Agents.getInstance().getAgent(tenantId, sccMainUserId, true);

        if (interaction.getMediatype() == MediaType.EMAIL.getId()) {
            AsyncEventsHandler.processCustomerEmailTranscript(tenantId, lvProfileId, interaction.getId(), "", "", true);
        } else if (interaction.getMediatype() == MediaType.CHAT.getId()) {
            closeNoAgentChatInteraction();
        }

        if (lastAgent == null) {
            KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId, interaction, Instant.now());
        }

        KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(tenantId, interaction);

        // With a last agent, the dispositioned event carries that agent's VCC id and an
        // assignment-count change is raised; without one, the event carries a null user.
        if (lastAgent != null) {
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction,
                    IDConvertor.getInstance().getVCCUserId(tenantId, lastAgent.getId()), dispositionId);
            Events.send(new AgentsAssignmentCountChangeEvent(lastAgent, MediaType.getMediaTypeFromInt(interaction.getMediatype()),
                    AgentsAssignmentCountChangeEvent.Change.INTERACTION_REMOVED));
        } else {
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, null, dispositionId);
        }

        VCCAnalyticsEventGenerator.getInstance().submitSetClosedDisposition(tenantId, interaction, -1L, dispositionId,
                isUnifiedDisposition, -1L);

        Events.send(new InteractionDispositionedEvent(interaction, tenantId));

        // The closed flag here is always 1 and the owner -1, since this path is reached only when
        // closing without an agent.
        SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(tenantId, interaction, dispositionId,
                1, -1L);

        sendSuccessMessage();
    }
}
