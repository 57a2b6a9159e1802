/*
 * Defines the analytics event types reported for interactions, each with a fixed numeric id that
 * also serves as its string form, together with a fixed table of which types are listed as
 * predecessors of others. The predecessor sets and the transfer-type set are built once in the
 * static block, after all constants exist, and are read only through getAllPredecessors and
 * isTransferEventType. A type with no entry in the table gets a shared empty set.
 */
package com.syratec.agentconsole.handler;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The ids are not contiguous (41, 42, 44, 47 to 50, then 90 to 95), so they cannot be derived from
 * ordinal().
 */
public enum VCCAnalyticEventType
{
    //interaction queue actions
    ACTION_TRANSFER_TO_GROUP(41)
    ,ACTION_TRANSFER_TO_AGENT(42)
    ,ACTION_AGENT_REJECT_INTERACTION(44) //this is user requeue
    ,ACTION_AUTO_REQUEUE(47)
    ,ACTION_FIRST_AGENT_RESPONSE(48)
    ,ACTION_OPEN_DISPOSITION_SET(49)

    ,ACTION_CLOSED_DISPOSITION_SET(50)
    //interaction actions
    ,ACTION_ASSIGNED(90)
    ,ACTION_CREATED(91)
    ,ACTION_OFFERED(92)
    ,ACTION_JOIN_TO_CONVERSATION(93)
    ,ACTION_TERMINATED(94)
    ,ACTION_EMAIL_DATE_PUBLISHED(95);

    /**
     * Each set lists the event types accepted as predecessors of the type in its name; all are
     * immutable and shared by every caller.
     */
    private static final Set<VCCAnalyticEventType> PREDECESSORS_EMPTY;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_ASSIGNED;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_TRANSFER_TO_GROUP;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_TRANSFER_TO_AGENT;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_AGENT_REJECT_INTERACTION;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_AUTO_REQUEUE;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_CLOSED_DISPOSITION_SET;
    private static final Set<VCCAnalyticEventType> PREDECESSORS_ACTION_TERMINATED;

    private static final EnumSet<VCCAnalyticEventType> TRANSFER_ACTION_EVENT_TYPES;

    static
    {
        PREDECESSORS_EMPTY                              = Collections.emptySet();
        // ASSIGNED accepts CREATED, OFFERED, the four transfer and requeue types, and
        // JOIN_TO_CONVERSATION, but not ASSIGNED itself.
        PREDECESSORS_ACTION_ASSIGNED                    = ImmutableSet.of(ACTION_CREATED, ACTION_TRANSFER_TO_AGENT, ACTION_OFFERED , ACTION_TRANSFER_TO_GROUP, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE, ACTION_JOIN_TO_CONVERSATION);
        PREDECESSORS_ACTION_TRANSFER_TO_GROUP           = ImmutableSet.of(ACTION_CREATED, ACTION_OFFERED, ACTION_ASSIGNED , ACTION_TRANSFER_TO_AGENT, ACTION_TRANSFER_TO_GROUP, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE,
                ACTION_JOIN_TO_CONVERSATION);
        // Unlike the group-transfer and reject sets, this set and the auto-requeue set leave out
        // OFFERED.
        PREDECESSORS_ACTION_TRANSFER_TO_AGENT           = ImmutableSet.of(ACTION_CREATED, ACTION_ASSIGNED, ACTION_TRANSFER_TO_AGENT, ACTION_TRANSFER_TO_GROUP, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE, ACTION_JOIN_TO_CONVERSATION);
        PREDECESSORS_ACTION_AGENT_REJECT_INTERACTION    = ImmutableSet.of(ACTION_CREATED, ACTION_OFFERED, ACTION_ASSIGNED, ACTION_TRANSFER_TO_AGENT, ACTION_TRANSFER_TO_GROUP, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE,
                ACTION_JOIN_TO_CONVERSATION);
        PREDECESSORS_ACTION_AUTO_REQUEUE                = ImmutableSet.of(ACTION_CREATED, ACTION_ASSIGNED, ACTION_TRANSFER_TO_AGENT, ACTION_TRANSFER_TO_GROUP, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE, ACTION_JOIN_TO_CONVERSATION);
        // This is the only set that contains TERMINATED, so a closed disposition may follow
        // termination.
        PREDECESSORS_ACTION_CLOSED_DISPOSITION_SET      = ImmutableSet.of(ACTION_CREATED , ACTION_ASSIGNED, ACTION_TRANSFER_TO_AGENT, ACTION_TRANSFER_TO_GROUP, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE,
                ACTION_JOIN_TO_CONVERSATION ,ACTION_TERMINATED );
        // TERMINATED accepts JOIN_TO_CONVERSATION alone.
        PREDECESSORS_ACTION_TERMINATED                  = ImmutableSet.of(ACTION_JOIN_TO_CONVERSATION);


        // Exactly the types for which isTransferEventType returns true.
        TRANSFER_ACTION_EVENT_TYPES                     = EnumSet.of(ACTION_TRANSFER_TO_GROUP, ACTION_TRANSFER_TO_AGENT, ACTION_AGENT_REJECT_INTERACTION, ACTION_AUTO_REQUEUE);
    }

    // instance variables
    private final int eventTypeId;

    // ctor
    private VCCAnalyticEventType(final int eventTypeId)
    {
        this.eventTypeId = eventTypeId;
    }

    public int getEventTypeId()
    {
        return this.eventTypeId;
    }

    /**
     * Returns the id, not the name: ACTION_ASSIGNED prints as "90" in logs and string
     * concatenation, so use name() when the constant name is needed.
     */
    @Override
    public String toString()
    {
        return String.valueOf(this.eventTypeId);
    }

    /**
     * Returns the shared immutable set, so callers must copy it before changing it. A null
     * argument throws NullPointerException at the switch. CREATED, OFFERED, JOIN_TO_CONVERSATION,
     * FIRST_AGENT_RESPONSE, OPEN_DISPOSITION_SET and EMAIL_DATE_PUBLISHED fall to the empty set.
     */
    public static Set<VCCAnalyticEventType> getAllPredecessors(final VCCAnalyticEventType evtType)
    {
        switch(evtType)
        {
            case ACTION_ASSIGNED:
                return PREDECESSORS_ACTION_ASSIGNED;
            case ACTION_TRANSFER_TO_GROUP:
                return PREDECESSORS_ACTION_TRANSFER_TO_GROUP;
            case ACTION_TRANSFER_TO_AGENT:
                return PREDECESSORS_ACTION_TRANSFER_TO_AGENT;
            case ACTION_AGENT_REJECT_INTERACTION:
                return PREDECESSORS_ACTION_AGENT_REJECT_INTERACTION;
            case ACTION_AUTO_REQUEUE:
                return PREDECESSORS_ACTION_AUTO_REQUEUE;
            case ACTION_CLOSED_DISPOSITION_SET:
                return PREDECESSORS_ACTION_CLOSED_DISPOSITION_SET;
            case ACTION_TERMINATED:
                return PREDECESSORS_ACTION_TERMINATED;
            default:
                return PREDECESSORS_EMPTY;
        }
    }

    /**
     * EnumSet.contains returns false for null, so a null argument yields false instead of
     * throwing.
     */
    public static boolean isTransferEventType(final VCCAnalyticEventType evtType)
    {
        return TRANSFER_ACTION_EVENT_TYPES.contains(evtType);
    }
}
