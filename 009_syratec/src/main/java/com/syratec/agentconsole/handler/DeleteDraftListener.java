/*
 * Removes e-mail reply drafts when an interaction leaves an agent, reacting to four Spring
 * application events: a reply sent, a disposition, a transfer to another agent and a transfer to a
 * skill. Agent IDs from the event are converted with getSCCUserId before the database delete, then
 * converted back with getVCCUserId for the outgoing Kafka notification. Each path also hands the
 * stored draft files to DraftContentCleanupProcessor, which only queues their removal for later
 * processing.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.event.InteractionEmailReplySentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToAgentEvent;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.model.ChannelType;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.IDConvertor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class DeleteDraftListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteDraftListener.class);
    private final SCCDataService dataService;
    private final DraftContentCleanupProcessor draftContentCleanupProcessor;

    public DeleteDraftListener(SCCDataService dataService, DraftContentCleanupProcessor draftContentCleanupProcessor) {
        this.dataService = dataService;
        this.draftContentCleanupProcessor = draftContentCleanupProcessor;
    }

    /**
     * Receives the SCC agent id and maps it back to the VCC id, which is the id the published
     * event carries.
     */
    private void sendDraftDeletedEvent(Long tenantId, Interaction interaction, Long fromAgentId) {
        LOGGER.debug("Draft has been deleted, sending event");
        Long vccAgentId = IDConvertor.getInstance().getVCCUserId(tenantId, fromAgentId);
        KafkaEventGenerator.getInstance().sendInteractionDeletedEmailDraftEvent(tenantId, interaction, vccAgentId);
    }

    private void deleteDraftForAgent(Long tenantId, Interaction interaction, Long agentId) {
        // The deleted-draft event is sent only when the database reports a draft was actually
        // removed, but the file cleanup below is queued either way, so stored content is removed
        // even if no draft row existed.
        boolean draftDeleted = dataService.deleteDraftForAgent(tenantId, interaction.getId(), agentId);

        if (draftDeleted) {
            sendDraftDeletedEvent(tenantId, interaction, agentId);
        }

        draftContentCleanupProcessor.deleteDraftContent(tenantId, interaction.getId(), agentId);
    }

    /**
     * Clears every agent's draft for the interaction: a null agent id makes the cleanup task
     * target the interaction's whole drafts folder. No deleted-draft event is sent on this path.
     */
    private void deleteDraftsForInteraction(Long tenantId, Interaction interaction) {
        dataService.deleteDrafts(tenantId, interaction.getId());
        draftContentCleanupProcessor.deleteDraftContent(tenantId, interaction.getId(), null);
    }

    @EventListener
    public void deleteAllDraftsOnReply(InteractionEmailReplySentEvent event) {
        LOGGER.debug("E-mail interaction reply sent");

        // No channel check is made here, so the draft is deleted whatever the interaction's
        // channel; only the replying agent's draft is removed, not those of other agents.
        Long agentId = IDConvertor.getInstance().getSCCUserId(event.getTenantId(), event.getAgentId());
        deleteDraftForAgent(event.getTenantId(), event.getInteraction(), agentId);
    }

    @EventListener
    public void deleteAllDraftsOnClosing(InteractionDispositionedEvent event) {
        // Only EMAIL interactions are cleaned, and then for all agents at once; every other
        // channel just logs.
        if (event.getInteraction().getChannelType() == ChannelType.EMAIL) {
            LOGGER.debug("Interaction dispositioned: deleting e-mail interaction drafts");
            deleteDraftsForInteraction(event.getTenantId(), event.getInteraction());
        } else {
            LOGGER.debug("Interaction dispositioned: no cleanup actions");
        }
    }

    @EventListener
    public void deleteDraftOnAgentTransfer(InteractionTransferredToAgentEvent event) {
        if (event.getInteraction().getChannelType() == ChannelType.EMAIL) {
            LOGGER.debug("Interaction transferred to agent: deleting e-mail interaction draft");
            // The draft removed belongs to the agent handing the interaction over (fromAgentId),
            // not to the receiving agent.
            Long agentId = IDConvertor.getInstance().getSCCUserId(event.getTenantId(), event.getFromAgentId());
            deleteDraftForAgent(event.getTenantId(), event.getInteraction(), agentId);
        } else {
            LOGGER.debug("Interaction transferred to agent: no cleanup actions");
        }
    }

    @EventListener
    public void deleteDraftOnSkillTransfer(InteractionTransferredToSkillEvent event) {
        if (event.getInteraction().getChannelType() == ChannelType.EMAIL) {
            LOGGER.debug("Interaction transferred to skill: deleting e-mail interaction draft");
            // As with an agent transfer, the sending agent's draft is removed after its id is
            // converted to SCC numbering.
            Long agentId = IDConvertor.getInstance().getSCCUserId(event.getTenantId(), event.getFromAgentId());
            deleteDraftForAgent(event.getTenantId(), event.getInteraction(), agentId);
        } else {
            LOGGER.debug("Interaction transferred to skill: no cleanup actions");
        }
    }
}
