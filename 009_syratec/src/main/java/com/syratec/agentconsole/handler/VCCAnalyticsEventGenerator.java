/*
 * Turns agent-console interaction events into Input4VccInteractionActionData records and passes
 * each to ACServiceHelper.addInteractionActionToVCCReports along with the Five9DataManager
 * instance. All access goes through one lazily created shared instance, which holds no mutable
 * state, so the submit methods need no particular call order among themselves. Each method fills
 * in the tenant, item id and event type, plus whichever agent, skill, supervisor, disposition and
 * time fields suit that event. Assignments and agent transfers submit two or three related actions
 * in a single helper call. Times come from System.currentTimeMillis, from interaction values
 * scaled by 1000, from a caller's value passed unchanged, or are left unset.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.model.Five9DataManager;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.agentconsole.type.Input4VccInteractionActionData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCCAnalyticsEventGenerator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(VCCAnalyticsEventGenerator.class);

    public static final int VCC_INTERACTION_SUMMARY_UPDATE_DELAY_SEC = 1;

    private VCCAnalyticsEventGenerator()
    {
        LOGGER.debug("VCCAnalyticsEventGenerator::VCCAnalyticsEventGenerator loading.... ");

    }

    /**
     * Holder idiom: the JVM initializes this class on the first getInstance call, so the instance
     * is created once, lazily and thread-safely, without locking.
     */
    private static class SingletonHolder
    {
        public static final VCCAnalyticsEventGenerator INSTANCE = new VCCAnalyticsEventGenerator();

        /**
         * Throwing stops the holder itself from ever being instantiated.
         */
        private SingletonHolder()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static VCCAnalyticsEventGenerator getInstance()
    {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Uses the interaction's start time as the creation time; the private overload unboxes it, so
     * a null start time throws NullPointerException.
     */
    public void submitCreated(final Long tenantId, final Interaction interaction)
    {
        final String interactionId = interaction.getId();
        final Long interactionDatePublished = interaction.getStartTime();

        this.submitCreated(tenantId, interactionId, interactionDatePublished);
    }

    private void submitCreated(final Long tenantId, final String interactionId, final Long interactionDatePublished)
    {
        final Input4VccInteractionActionData action = new Input4VccInteractionActionData();
        action.setTenantId(tenantId);
        action.setItemId(interactionId);
        action.setActionType(VCCAnalyticEventType.ACTION_CREATED);
        // Flags are explicitly zeroed for this event.
        action.setFlags(0L);

        // Scales by 1000 to match the millisecond clock values used elsewhere, e.g. 1,500,000,000
        // becomes 1,500,000,000,000.
        action.setStartTime(interactionDatePublished *1000L);
        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action);
    }

    /**
     * Records the email's published date as a separate event whose start and end are the same
     * instant.
     */
    public void submitDatePublished(final Long tenantId, final Interaction interaction)
    {
        final Input4VccInteractionActionData action = new Input4VccInteractionActionData();
        action.setTenantId(tenantId);
        action.setItemId(interaction.getId());
        action.setActionType(VCCAnalyticEventType.ACTION_EMAIL_DATE_PUBLISHED);
        action.setFlags(0L);

        // The published value is scaled by 1000 like the creation time, and start and end are
        // equal, giving a zero-length span.
        action.setStartTime(interaction.getDatePublishedAsLong()*1000L);
        action.setEndTime(interaction.getDatePublishedAsLong()*1000L);

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action);
    }

    public void submitSetOpenDisposition(
            final Long tenantId,
            final String interactionId,
            final Long agentId,
            final Long dispositionId,
            final Boolean isUnifiedDisposition,
            final Long supervisorId
    )
    {
        // The clock is read once so that start and end time are identical.
        final long currentTimeMillis = System.currentTimeMillis();

        final Input4VccInteractionActionData action4Vcc =
            new Input4VccInteractionActionData(
                        interactionId,
                        tenantId,
                        VCCAnalyticEventType.ACTION_OPEN_DISPOSITION_SET,
                        agentId,
                        -1L, //groupId
                        -1L,
                        currentTimeMillis,
                        currentTimeMillis,
                        supervisorId,
                        null,
                        0L //FLAGs
            );

        // Disposition id and unified flag are set after construction because the constructor takes
        // neither.
        action4Vcc.setDispositionId(dispositionId);
        action4Vcc.setUnifiedDisposition(isUnifiedDisposition);

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action4Vcc);
    }


    public void submitSetClosedDisposition(
                final Long tenantId,
                final Interaction interaction,
                final Long agentId,
                final Long dispositionId,
                final Boolean isUnifiedDisposition,
                final Long supervisorId
    )
    {
        // Passes the interaction's disposition time; the private overload replaces a missing or
        // non-positive value with the current time.
        submitSetClosedDisposition(tenantId, interaction.getId(), agentId, dispositionId, isUnifiedDisposition, interaction.getDispositionTime(), supervisorId);
    }

    /**
     * Repeats the closed-disposition logic instead of delegating, because this variant needs the
     * helper overload that also takes a boolean and the contact address.
     */
    public void submitSetClosedDispositionForComposedEmailAndSMS(
            final Long tenantId,
            final Interaction interaction,
            final Long agentId,
            final Long dispositionId,
            final Boolean isUnifiedDisposition,
            final Long supervisorId,
            final String contactAddress
    )
    {
        Long eventTime = interaction.getDispositionTime();
        // compareTo(0L) < 1 means the time is zero or less: 0 or -5 falls back to the clock, while
        // 1 is kept.
        if(eventTime == null || eventTime.compareTo(0L) < 1)
        {
            eventTime = System.currentTimeMillis();
        }

        final Input4VccInteractionActionData action4Vcc =
            new Input4VccInteractionActionData(
                        interaction.getId(),
                        tenantId,
                        VCCAnalyticEventType.ACTION_CLOSED_DISPOSITION_SET,
                        agentId,
                        -1L, //groupId
                        -1L,
                        eventTime,
                        eventTime,
                        supervisorId,
                        null,
                        0L //FLAGs
            );

        action4Vcc.setDispositionId(dispositionId);
        action4Vcc.setUnifiedDisposition(isUnifiedDisposition);

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action4Vcc, true, contactAddress);
    }


    /**
     * eventTime is reassigned in place, which is why this parameter alone is not final.
     */
    private void submitSetClosedDisposition(
            final Long tenantId,
            final String  interactionId,
            final Long agentId,
            final Long dispositionId,
            final Boolean isUnifiedDisposition,
            Long eventTime,
            final Long supervisorId
    )
    {
        if(eventTime == null || eventTime.compareTo(0L) < 1)
        {
            eventTime = System.currentTimeMillis();
        }

        final Input4VccInteractionActionData action4Vcc =
                new Input4VccInteractionActionData(
                        interactionId,
                        tenantId,
                        VCCAnalyticEventType.ACTION_CLOSED_DISPOSITION_SET,
                        agentId,
                        -1L, //groupId
                        -1L,
                        eventTime,
                        eventTime,
                        supervisorId,
                        null,
                        0L //FLAGs
            );

        action4Vcc.setDispositionId(dispositionId);
        action4Vcc.setUnifiedDisposition(isUnifiedDisposition);

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action4Vcc);
    }


    /**
     * actionTime is stored as given, without the scaling used in submitCreated.
     */
    public void submitAssignedToAgent(final Long tenantId, final String interactionId, final Long toAgentId, final Long actionTime)
    {
        Input4VccInteractionActionData action = new Input4VccInteractionActionData();
        action.setTenantId(tenantId);
        action.setItemId(interactionId);
        action.setToUserId(toAgentId);
        action.setStartTime(actionTime);
        action.setActionType(VCCAnalyticEventType.ACTION_ASSIGNED);


        // The join action copies every field from the assigned action, including fromUser and
        // toGroupId, which this method never sets, so both records carry the same identity and
        // time.
        final Input4VccInteractionActionData joinConversationAction = new Input4VccInteractionActionData();
        joinConversationAction.setTenantId(action.getTenantId());
        joinConversationAction.setItemId(action.getItemId());
        joinConversationAction.setFromUser(action.getFromUser());
        joinConversationAction.setToUserId(action.getToUserId());
        joinConversationAction.setToGroupId(action.getToGroupId());
        joinConversationAction.setStartTime(action.getStartTime());
        joinConversationAction.setActionType(VCCAnalyticEventType.ACTION_JOIN_TO_CONVERSATION);

        // Both actions go in one helper call, assigned first and join second; the enum lists
        // JOIN_TO_CONVERSATION as a predecessor of several later types, TERMINATED among them.
        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action, joinConversationAction);
    }

    /**
     * No start time is set here. The skill id goes into the group field, and the supervisor is
     * recorded.
     */
    public void submitTransferToSkill(final Long tenantId, final String interactionId, final Long fromAgentId, final Long transferToSkillId, final Long supervisorId)
    {
        final Input4VccInteractionActionData data = new Input4VccInteractionActionData();
        data.setTenantId(tenantId);
        data.setItemId(interactionId);
        data.setFromUser(fromAgentId);
        data.setToGroupId(transferToSkillId);
        data.setSupervisorId(supervisorId);
        data.setActionType(VCCAnalyticEventType.ACTION_TRANSFER_TO_GROUP);
        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), data);
    }

    public void submitTransferToAgent(final Long tenantId, final String interactionId, final Long fromAgentId, final Long toAgentId, final Long supervisorId)
    {
        final Input4VccInteractionActionData transferAction = new Input4VccInteractionActionData();
        transferAction.setTenantId(tenantId);
        transferAction.setItemId(interactionId);
        transferAction.setFromUser(fromAgentId);
        transferAction.setToUserId(toAgentId);
        transferAction.setSupervisorId(supervisorId);
        transferAction.setActionType(VCCAnalyticEventType.ACTION_TRANSFER_TO_AGENT);
        // The start time is never set on this object, so the end time and both follow-up start
        // times copy whatever getStartTime returns, and all four hold one value.
        transferAction.setEndTime(transferAction.getStartTime());


        // The follow-up actions leave out fromUser and supervisor; they carry only the receiving
        // agent.
        final Input4VccInteractionActionData assignAction = new Input4VccInteractionActionData();
        assignAction.setTenantId(transferAction.getTenantId());
        assignAction.setItemId(transferAction.getItemId());
        assignAction.setToUserId(transferAction.getToUserId());
        assignAction.setStartTime(transferAction.getStartTime());
        assignAction.setActionType(VCCAnalyticEventType.ACTION_ASSIGNED);


        final Input4VccInteractionActionData joinConversationAction = new Input4VccInteractionActionData();
        joinConversationAction.setTenantId(transferAction.getTenantId());
        joinConversationAction.setItemId(transferAction.getItemId());
        joinConversationAction.setToUserId(transferAction.getToUserId());
        joinConversationAction.setStartTime(transferAction.getStartTime());
        joinConversationAction.setActionType(VCCAnalyticEventType.ACTION_JOIN_TO_CONVERSATION);

        // The transfer, assigned and join actions go together in this order, and the enum lists
        // TRANSFER_TO_AGENT among ASSIGNED's predecessors.
        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), transferAction, assignAction, joinConversationAction);
    }


    /**
     * Unlike the disposition methods, the supervisor is passed as -1 instead of a caller value.
     */
    public void submitFirstAgentResponse(final Long tenantId, final String interactionId, final Long agentId)
    {
        final long currentTimeMillis = System.currentTimeMillis();

        final Input4VccInteractionActionData action4Vcc =
                new Input4VccInteractionActionData(
                        interactionId,
                        tenantId,
                        VCCAnalyticEventType.ACTION_FIRST_AGENT_RESPONSE,
                        agentId,
                        -1L, //groupId
                        -1L,
                        currentTimeMillis,
                        currentTimeMillis,
                        -1L,
                        null,
                        0L //FLAGs
            );

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), action4Vcc);
    }

    /**
     * The rejecting agent goes into fromUser and the skill it returns to into the group field, the
     * same shape as submitAutoRequeue; both types count as transfer types in the enum.
     */
    public void submitAgentRejected(final Long tenantId, final String interactionId, final Long agentId, final Long backToSkillId)
    {
        final Input4VccInteractionActionData data = new Input4VccInteractionActionData();

        data.setTenantId(tenantId);
        data.setItemId(interactionId);
        data.setFromUser(agentId);
        data.setToGroupId(backToSkillId);
        data.setActionType(VCCAnalyticEventType.ACTION_AGENT_REJECT_INTERACTION);

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), data);
    }

    public void submitAutoRequeue(final Long tenantId, final String itemId, final Long fromAgentId, final Long backToSkillId)
    {
        final Input4VccInteractionActionData data = new Input4VccInteractionActionData();

        data.setTenantId(tenantId);
        data.setItemId(itemId);
        data.setFromUser(fromAgentId);
        data.setToGroupId(backToSkillId);
        data.setActionType(VCCAnalyticEventType.ACTION_AUTO_REQUEUE);

        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), data);
    }

    /**
     * The agent is recorded as fromUser; the enum accepts only JOIN_TO_CONVERSATION as a
     * predecessor of TERMINATED.
     */
    public void submitChatTerminated(final Long tenantId, final String itemId, final Long agentId)
    {
        final Input4VccInteractionActionData data = new Input4VccInteractionActionData();
        data.setTenantId(tenantId);
        data.setItemId(itemId);
        data.setFromUser(agentId);
        data.setActionType(VCCAnalyticEventType.ACTION_TERMINATED);
        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), data);
    }

    /**
     * The offered agent is stored in fromUser, not toUser, and flags are zeroed as in
     * submitCreated.
     */
    public void submitInteractionOffered(final Long tenantId, final String interactionId, final Long agentId)
    {
        final Input4VccInteractionActionData data = new Input4VccInteractionActionData();
        data.setTenantId(tenantId);
        data.setItemId(interactionId);
        data.setFromUser(agentId);
        data.setActionType(VCCAnalyticEventType.ACTION_OFFERED);
        data.setFlags(0L);
        ACServiceHelper.addInteractionActionToVCCReports(Five9DataManager.getInstance(), data);
    }
}
