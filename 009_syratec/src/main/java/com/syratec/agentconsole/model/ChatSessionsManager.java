/*
 * Tracks, per tenant and user, the set of chat interaction ids an agent is conferenced into, and
 * keeps each agent's conference count in step with that set. Each add or remove changes the shared
 * in-memory map first. A finally block then writes or deletes the matching store row through
 * SCCDataService and publishes Kafka conference events, so the store and events are handled even
 * when the in-memory step throws. Reads merge store rows back into the same cached map.
 * sendConferenceEvents counts participants after the store write, so writing first and then
 * sending is the order that decides start, join, leave and complete events.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.event.Five9EventUtils;
import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that every caller shares, so all mutable state lives in ConcurrentHashMap-backed maps
 * and sets rather than behind locks.
 */
public final class ChatSessionsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatSessionsManager.class);

    private static final String EXCEPTION_MESSAGE = "Exception: {}";
    private static final String TENANT_USER_INTERACTION_MESSAGE = "tenant[{}] user[{}] interaction[{}]";
    private static final String TENANT_USER_INTERACTION_ROLE_MESSAGE = "tenant[{}] user[{}] interaction[{}] role[{}]";

    private static final String CHAT_CONFERENCE_ID = "chatConferenceId";

    /**
     * Tenant id maps to user id, which maps to interaction ids. The sets come from newSetFromMap,
     * so add and remove report whether membership changed, and that result gates every count
     * change. Removals leave emptied sets and tenant maps in place.
     */
    private final Map<Long, Map<Long, Set<String>>> mMapOfUserConferenceSessions;
    /**
     * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and class
     * initialization makes that one-time and thread-safe.
     */
    private static class SingletonHolder {
        public static final ChatSessionsManager INSTANCE = new ChatSessionsManager();
    }
    public static ChatSessionsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    private ChatSessionsManager(){
        mMapOfUserConferenceSessions = new ConcurrentHashMap<>();
    }

    /**
     * Reads straight from the store with no cache involved, and queries only the AGENT role; a
     * null argument gives an empty list without a store call.
     */
    public List<ConferenceParticipant> getConferenceParticipants(Long tenantId, String interactionId) {
        if (tenantId == null || interactionId == null) {
            return Collections.emptyList();
        }

        LOGGER.debug("tenant[{}] interaction[{}]", tenantId, interactionId);

        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);

        return sccDataService.loadUsersConferencesWithVccIdByItem(tenantId, interactionId, ConferenceParticipantRole.AGENT);
    }

    /**
     * A repeat call for the same interaction leaves the count alone, but the finally block still
     * re-runs the store insert and sends another joined event.
     */
    public void addSessionToAgent(Long tenantId, Long userId, String interactionId) {
        try {
            LOGGER.debug(TENANT_USER_INTERACTION_MESSAGE, tenantId, userId, interactionId);

            if (tenantId == null || userId == null || interactionId == null) {
                return;
            }

            // computeIfAbsent creates each level atomically, so two concurrent first adds for a
            // tenant or user end up sharing one inner map or set.
            Map<Long, Set<String>> tenantSessions = this.mMapOfUserConferenceSessions.computeIfAbsent(tenantId, k -> {
                LOGGER.debug("conference: initialize tenantSessions");
                return new ConcurrentHashMap<>();
            });

            Set<String> userSessions = tenantSessions.computeIfAbsent(userId, k -> {
                LOGGER.debug("conference: initialize userSessions");
                return Collections.newSetFromMap(new ConcurrentHashMap<>());
            });

            // The add result must gate the count increment; without it a duplicate
            // call would raise the count twice.
            if (userSessions.add(interactionId)) {
                LOGGER.debug("conference: adding interaction to userSessions");
                // When Agents has no entry for the user, the interaction is still recorded in the
                // set, but no count is raised.
                Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId);
                if (lvAgent != null) {
                    LOGGER.debug("conference: addSessionToAgent increment conference count");
                    lvAgent.addConferenceCount();
                    Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
                }
            } else {
                LOGGER.debug("conference: interaction already in userSessions");
            }
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
        } finally {
            // Runs even after an early return or exception above; addConferenceParticipant does
            // its own null checks.
            addConferenceParticipant(tenantId, userId, interactionId);
        }
    }

    /**
     * internalRemoveSessionFromAgent catches its own exceptions. The store delete and left event
     * in the finally block run even when the user never held the interaction in memory.
     */
    public void removeSessionFromAgent(Long tenantId, Long userId, String interactionId) {
        try {
            internalRemoveSessionFromAgent(tenantId, userId, interactionId);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
        } finally {
            deleteConferenceParticipant(tenantId, interactionId, userId);
        }
    }

    /**
     * Returns quietly at whichever level is missing. The count drops only when remove actually
     * removed the id, so a second removal of the same interaction cannot decrement twice.
     */
    private void internalRemoveSessionFromAgent(Long tenantId, Long userId, String interactionId) {
        try {
            LOGGER.debug(TENANT_USER_INTERACTION_MESSAGE, tenantId, userId, interactionId);

            if (interactionId == null || tenantId == null || userId == null) {
                return;
            }

            Map<Long, Set<String>> tenantSessions = this.mMapOfUserConferenceSessions.get(tenantId);
            if (tenantSessions == null) {
                return;
            }

            Set<String> userSessions = tenantSessions.get(userId);
            if (userSessions == null) {
                return;
            }

            if (!userSessions.remove(interactionId)) {
                return;
            }

            Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId);
            if (lvAgent != null) {
                LOGGER.debug("conference: internalRemoveSessionFromAgent decrement conference count");
                lvAgent.removeConferenceCount();
                Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
            }
            LOGGER.debug("conference: interaction removed");
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
        }
    }

    /**
     * Example: users 7 and 9 both hold "X"; each loses "X" and has its count decremented, while
     * other users hit the remove-returned-false exit. The store rows and events are handled once
     * for all users, in deleteAllParticipants.
     */
    public void removeAllAgentSessions(Long tenantId, String interactionId) {
        try {
            if (interactionId == null || tenantId == null) {
                return;
            }

            Map<Long, Set<String>> tenantSessions = this.mMapOfUserConferenceSessions.get(tenantId);
            if (tenantSessions == null) {
                return;
            }

            Set<Long> users = tenantSessions.keySet();
            // Iterating a ConcurrentHashMap keySet is weakly consistent, so users added meanwhile
            // cause no ConcurrentModificationException and may or may not be visited.
            for (Long currentUser : users) {
                internalRemoveSessionFromAgent(tenantId, currentUser, interactionId);
            }
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
        } finally {
            deleteAllParticipants(tenantId, interactionId);
        }
    }

    /**
     * This adds the store's rows to the tenant's cached map on every call. The returned set is the
     * live set held in that cache.
     */
    public Collection<String> getSessionsOfAgent(Long tenantId, Long userId) {
        try {
            LOGGER.debug("tenant[{}] user[{}]", tenantId, userId);

            if (tenantId == null || userId == null) {
                return Collections.emptySet();
            }

            // tenantId is non-null here, so the loader returns the cached tenant map and never
            // null.
            Map<Long, Set<String>> tenantSessions = loadMapOfAgentConferencesFromDB(tenantId);
            if (tenantSessions.get(userId) == null) {
                return Collections.emptySet();
            }

            Set<String> sessions = tenantSessions.get(userId);
            if (sessions == null) {
                return Collections.emptySet();
            }

            LOGGER.debug("conference: getSessionsOfAgent session found");
            return sessions;
        } catch (Exception e) {
            // A failing store query also yields an empty set, so callers cannot tell an error from
            // an agent with no sessions.
            LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
        }

        return Collections.emptySet();
    }

    /**
     * One store query lists the tenant's users, then one more query runs per user. The rows are
     * added to the cached tenant map, so in-memory entries the store lacks yet are kept.
     */
    private Map<Long, Set<String>> loadMapOfAgentConferencesFromDB(Long tenantId) {
        // The only caller has already rejected null, so this null return is not reached from it.
        if (tenantId == null) {
            return null;
        }

        LOGGER.debug("tenant[{}]", tenantId);

        Map<Long, Set<String>> tenantSessions = this.mMapOfUserConferenceSessions.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>());
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);

        List<Long> users = sccDataService.loadUsersConferencesByTenant(tenantId, ConferenceParticipantRole.AGENT);
        for (Long user : users) {
            Set<String> userSessions = getAgentInteractions(tenantId, user);
            // For a new user, the fresh set itself becomes the entry and addAll onto itself
            // changes nothing. For a known user, rows merge into the existing set, which keeps the
            // same set object that getSessionsOfAgent hands out. Example: cache {7:{A}}, store
            // gives {A,B}, and the cached set becomes {A,B}.
            tenantSessions.computeIfAbsent(user, k -> userSessions).addAll(userSessions);
        }

        return tenantSessions;
    }

    private Set<String> getAgentInteractions(long tenantId, long userId) {
        LOGGER.debug("user[{}]", userId);

        // A concurrent set, because it may become the cached entry that add and remove later
        // modify; duplicate store rows collapse to one.
        Set<String> userSessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);

        List<String> items = sccDataService.loadItemsConferencesByUserEx(tenantId, userId, ConferenceParticipantRole.AGENT);
        for (String item : items) {
            userSessions.add(item);
        }

        return userSessions;
    }

    /**
     * Events are sent whether or not the insert reports success; the status is only passed back.
     */
    private static boolean addConferenceParticipant(Long tenantId, Long userId, String interactionId) {
        if (tenantId == null || userId == null || interactionId == null) {
            return false;
        }

        LOGGER.debug(TENANT_USER_INTERACTION_ROLE_MESSAGE, tenantId, userId, interactionId, ConferenceParticipantRole.AGENT);

        SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);

        boolean status = dataService.insertItemsConferences(tenantId, interactionId, userId, ConferenceParticipantRole.AGENT);

        sendConferenceEvents(tenantId, interactionId, true, userId);

        return status;
    }

    /**
     * Takes interactionId before userId, unlike addConferenceParticipant.
     */
    private static boolean deleteConferenceParticipant(Long tenantId, String interactionId, Long userId) {
        if (tenantId == null || interactionId == null || userId == null) {
            return false;
        }

        LOGGER.debug(TENANT_USER_INTERACTION_ROLE_MESSAGE, tenantId, userId, interactionId, ConferenceParticipantRole.AGENT);

        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        boolean status = sccDataService.deleteItemsConferencesByUser(tenantId, interactionId, userId,
                ConferenceParticipantRole.AGENT);

        sendConferenceEvents(tenantId, interactionId, false, userId);

        return status;
    }

    private static void sendConferenceEvents(Long tenantId, String interactionId, boolean added, Long participantId) {
        // If InteractionSearch finds no interaction, the store write has already happened but no
        // events are sent.
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
        if (interaction == null) {
            return;
        }

        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        // Read after the insert or delete, so the count already includes or excludes the
        // participant being handled.
        Set<Long> participants = sccDataService.getConferenceParticipants(tenantId, interactionId);

        // First join: the store holds 1 participant and no conference id, so a new GUID is stored
        // and an initiated event goes out before the joined event. A second join sees size 2 and
        // reuses the stored id. If the size is above 1 while the id is null, the branch below only
        // logs a warning.
        if (added) {
            String conferenceId = sccDataService.getInteractionFieldValue(tenantId, interactionId, CHAT_CONFERENCE_ID);
            if (participants.size() == 1 && conferenceId == null) {
                conferenceId = Five9EventUtils.createGUID();
                sccDataService.setInteractionFieldValue(tenantId, interaction.getId(), CHAT_CONFERENCE_ID,
                        conferenceId);
                KafkaEventGenerator.getInstance().sendConferenceInitiatedEvent(tenantId, interaction, conferenceId);
            }

            if (participantId == null || conferenceId == null) {
                LOGGER.warn("Null conferenceId[{}] or participantId[{}]", conferenceId, participantId);
                return;
            }

            KafkaEventGenerator.getInstance().sendJoinedConferenceEvent(tenantId, interaction, conferenceId,
                    IDConvertor.getInstance().getVCCUserId(tenantId, participantId));
        } else {
            // Two agents: the first to leave leaves 1 participant, so only a left event goes out.
            // The second leaves none, so the field is cleared and a completed event follows.
            String conferenceId = sccDataService.getInteractionFieldValue(tenantId, interactionId, CHAT_CONFERENCE_ID);
            if (conferenceId == null) {
                LOGGER.warn("No conference id found for participantId[{}]", participantId);
                return;
            }

            if (participantId != null) {
                KafkaEventGenerator.getInstance().sendLeftConferenceEvent(tenantId, interaction, conferenceId,
                        IDConvertor.getInstance().getVCCUserId(tenantId, participantId), true);
            }

            if (participants.isEmpty()) {
                // Clearing the field lets the next single-participant join create a fresh
                // conference id.
                sccDataService.setInteractionFieldValue(tenantId, interaction.getId(), CHAT_CONFERENCE_ID, null);
                KafkaEventGenerator.getInstance().sendConferenceCompletedEvent(tenantId, interaction, conferenceId);
            }
        }
    }

    private static void deleteAllParticipants(Long tenantId, String interactionId) {
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        // With no interaction found, the rows are still deleted, but no events are sent.
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
        if (interaction == null) {
            sccDataService.deleteItemsConferences(tenantId, interactionId, ConferenceParticipantRole.AGENT);
            return;
        }

        // Participants are read before the delete because afterwards the store would return none
        // to send left events for.
        Set<Long> participants = sccDataService.getConferenceParticipants(tenantId, interactionId);
        sccDataService.deleteItemsConferences(tenantId, interactionId, ConferenceParticipantRole.AGENT);

        String conferenceId = sccDataService.getInteractionFieldValue(tenantId, interactionId, CHAT_CONFERENCE_ID);
        // With no conference id the rows are deleted silently.
        if (conferenceId != null) {
            for (Long participantId : participants) {
                KafkaEventGenerator.getInstance().sendLeftConferenceEvent(tenantId, interaction, conferenceId,
                        IDConvertor.getInstance().getVCCUserId(tenantId, participantId), false);
            }

            sccDataService.setInteractionFieldValue(tenantId, interaction.getId(), CHAT_CONFERENCE_ID, null);
            KafkaEventGenerator.getInstance().sendConferenceCompletedEvent(tenantId, interaction, conferenceId);
        }
    }
}
