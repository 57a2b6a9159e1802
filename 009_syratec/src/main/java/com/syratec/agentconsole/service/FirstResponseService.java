/*
 * Decides whether an agent's reply is the first response in an interaction, the agent's first, or
 * the agent's first since the last assignment, and records it. Per-interaction state
 * (FirstResponseInfo) is loaded from stored interaction data and kept in a map keyed by
 * interaction id, except that insertFirstResponseTime reloads it on every call. Set-add results
 * drive the decision: -1 in the agent set marks that someone has already replied, and a separate
 * after-transfer set is saved as a JSON array field. Spring events clear the after-transfer set
 * when an interaction is assigned and drop the interaction's state when it is dispositioned.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.event.InteractionAssignedToAgentEvent;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.handler.VCCAnalyticsEventGenerator;
import com.syratec.agentconsole.model.FirstResponseInfo;
import com.syratec.agentconsole.model.FirstResponseState;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class FirstResponseService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FirstResponseService.class);
    /**
     * Marker put in an interaction's agent set once any agent has replied, so a set add tells
     * whether a reply is the interaction's first.
     */
    private static final Long FIRST_RESPONSE_ANY_AGENT_ID = -1L;

    private final SCCDataService dataService;
    /**
     * Keyed by interaction id alone; entries are added by checkAndInsertFirstResponse and removed
     * on disposition.
     */
    private final Map<String, FirstResponseInfo> firstResponsesMap;

    public FirstResponseService(final SCCDataService dataService)
    {
        this.firstResponsesMap = new ConcurrentHashMap<>();
        this.dataService = dataService;
    }

    private FirstResponseState checkAndInsertFirstResponseTime(final Long tenantId,
                                                               final String interactionId,
                                                               final Long replyTime, final Long userId,
                                                               final Long profileId,
                                                               final FirstResponseInfo firstResponseInfo)
    {
        FirstResponseState result = FirstResponseState.NOT_FIRST_RESPONSE;
        // True only for the first reply in the interaction; the marker is added before the insert,
        // so it stays even if the insert fails.
        final boolean isFirstResponseInInteraction = firstResponseInfo.getAgentIds().add(FIRST_RESPONSE_ANY_AGENT_ID);

        // Example: a fresh interaction and agent 7 gives FIRST_INTERACTION_RESPONSE; agent 9 next
        // gives FIRST_AGENT_RESPONSE; agent 7 again after an assignment gives
        // FIRST_AGENT_RESPONSE_AFTER_TRANSFER.
        if (firstResponseInfo.getAgentIds().add(userId))
        {
            LOGGER.debug("insertFirstResponseTime - tenantId[{}] userId[{}]", tenantId, userId);
            // An agent's first reply also counts as their reply after the current transfer, so
            // that reply is not counted twice.
            firstResponseInfo.getAfterTransferAgentIds().add(userId);
            saveAfterTransferFirstResponseAgentIds(tenantId, interactionId,
                                                   firstResponseInfo.getAfterTransferAgentIds());

            final boolean inserted = SccAppContextUtil.getService(SCCDataService.class)
                .insertFirstResponse(tenantId, interactionId, replyTime, userId, profileId);

            // If the insert reports failure, the result stays NOT_FIRST_RESPONSE, though the agent
            // is already in both sets.
            if (inserted)
            {
                result = isFirstResponseInInteraction
                    ? FirstResponseState.FIRST_INTERACTION_RESPONSE : FirstResponseState.FIRST_AGENT_RESPONSE;
            }
        }
        else if (firstResponseInfo.getAfterTransferAgentIds().add(userId)) //check if first response after transfer
        {
            result = FirstResponseState.FIRST_AGENT_RESPONSE_AFTER_TRANSFER;
            //persist after transfer first response agent ids
            saveAfterTransferFirstResponseAgentIds(tenantId, interactionId,
                                                   firstResponseInfo.getAfterTransferAgentIds());
        }

        // Only first-interaction and first-agent results submit an analytics event; after-transfer
        // results do not.
        if (result == FirstResponseState.FIRST_AGENT_RESPONSE || result ==
            FirstResponseState.FIRST_INTERACTION_RESPONSE)
        {
            VCCAnalyticsEventGenerator.getInstance()
                .submitFirstAgentResponse(tenantId, interactionId,
                                          IDConvertor.getInstance().getVCCUserId(tenantId, userId));
        }

        return result;
    }

    public FirstResponseState insertFirstResponseTime(final Long tenantId, final String interactionId,
                                                      final Long replyTime, final Long userId, final Long profileId)
    {
        // Loads state from the database on every call and does not use or fill the in-memory map.
        return checkAndInsertFirstResponseTime(tenantId, interactionId, replyTime, userId, profileId,
                                               loadFirstResponseInfoFromDatabase(tenantId, interactionId));
    }

    public FirstResponseState checkAndInsertFirstResponse(final String interactionId, final long tenantId,
                                                          final long userId)
    {
        // Loads state from the database only the first time an interaction is seen; later calls
        // reuse and update the same object.
        final FirstResponseInfo firstResponseInfo = firstResponsesMap
            .computeIfAbsent(interactionId, unused -> loadFirstResponseInfoFromDatabase(tenantId, interactionId));

        // Reply time is the current time in whole seconds, and no profile is passed (-1).
        return checkAndInsertFirstResponseTime(tenantId, interactionId, System.currentTimeMillis() / 1000, userId,
                                               -1L,
                                               firstResponseInfo);
    }

    private FirstResponseInfo loadFirstResponseInfoFromDatabase(final Long tenantId, final String interactionId)
    {
        final FirstResponseInfo firstResponseInfo = new FirstResponseInfo();
        // Stored as a JSON array of agent ids, for example "[7,9]"; a null field leaves the
        // after-transfer set empty.
        final String afterTransferFirstResponseAgentIds = dataService.getInteractionFieldValue(tenantId,
                                                                                               interactionId,
                                                                                               "afterTransferFirstResponseAgentIds");
        if (afterTransferFirstResponseAgentIds != null)
        {
            final JSONArray agentIdsArray = new JSONArray(afterTransferFirstResponseAgentIds);
            for (int i = 0; i < agentIdsArray.length(); ++i)
            {
                firstResponseInfo.getAfterTransferAgentIds().add(agentIdsArray.getLong(i));
            }
        }
        final Set<Long> agentsResponded =
            SccAppContextUtil.getService(SCCDataService.class).getFirstAgentsResponses(tenantId, interactionId);
        // Existing responders mean the interaction already had its first response, so the marker
        // is added to keep the next reply from counting as first.
        if (!agentsResponded.isEmpty())
        {
            agentsResponded.add(FIRST_RESPONSE_ANY_AGENT_ID);
        }
        firstResponseInfo.getAgentIds().addAll(agentsResponded);
        return firstResponseInfo;
    }

    private void saveAfterTransferFirstResponseAgentIds(final Long tenantId, final String interactionId,
                                                        final Collection<Long> agentIds)
    {
        // An empty or null collection stores null, which is how the field is cleared.
        dataService.setInteractionFieldValue(tenantId, interactionId, "afterTransferFirstResponseAgentIds", agentIds !=
            null && !agentIds.isEmpty() ? new JSONArray(agentIds).toString() : null);
    }

    @EventListener
    public void removeState(final InteractionDispositionedEvent event)
    {
        // Drops the cached state and clears the stored after-transfer list once the interaction is
        // dispositioned.
        this.firstResponsesMap.remove(event.getInteractionId());
        saveAfterTransferFirstResponseAgentIds(event.getTenantId(), event.getInteractionId(), Collections.emptyList());
    }

    @EventListener
    public void resetAfterTransferFirstResponseAgentIds(final InteractionAssignedToAgentEvent event)
    {
        final FirstResponseInfo firstResponseInfo = this.firstResponsesMap.get(event.getInteractionId());

        if (firstResponseInfo != null)
        {
            // Clearing after each assignment lets every agent's next reply count once as a first
            // response after transfer.
            firstResponseInfo.getAfterTransferAgentIds().clear();
        }
        saveAfterTransferFirstResponseAgentIds(event.getTenantId(), event.getInteractionId(), Collections.emptyList());
    }
}
