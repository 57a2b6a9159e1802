/*
 * Keeps the in-memory registry of logged-in agents per tenant and runs their login, logout, status
 * and queued-item bookkeeping. Agents enter agentMap through loginAgentv_2 or addAgent2TenantMap
 * and leave through logoutAgent, and several lookups log a missing agent in from the database.
 * Status changes reach online agents through AgentEventsHandler, or go out as ACD status messages
 * for VCC tenants. Database writes of status are queued per user by changeStatusInDatabase and
 * flushed in grouped updates by commitAgentStatusChange. Cherry-picking totals build up until
 * sendQueuedCherryPickingTotals drains them, and email auto-pushback timers start at logout and
 * are cancelled at login.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.db.model.ItemReplyTime;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.agentconsole.handler.HandleChatMessages;
import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.agentconsole.model.task.Five9InteractionRequeueTask;
import com.syratec.agentconsole.model.task.Five9Task;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.foundation.utility.MapUtilities;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There is one process-wide instance, reached only through getInstance because the constructor is
 * private. Its maps are shared by every caller. The two agent registries and the cherry-picking
 * totals are ConcurrentHashMaps, and the pending status queue is also guarded by
 * agentStatusUpdatelock.
 */
public class Agents {

    private static final Logger LOGGER = LoggerFactory.getLogger(Agents.class);

    // First hash-map has for key: sccTenantId, for value: map of Agent
    // The second hash-map has for key: Agent Id, for value: Agent object
    private final Map<Long, Map<Long, Agent>> agentMap;

    // Tracks all online agents per tenant as a map: tenantId, list of agent ids
    // Agent can be in any state (available, on item, on break etc.)
    private final Map<Long, Collection<Long>> allOnlineAgentsMap;

    /**
     * ACD-side media type codes, separate from MediaType ids. getACDMediaType maps MediaType ids
     * onto them, and the cherry-picking code and requeueChatInteraction pass them along.
     */
    public static final int MEDIA_TYPE_SOCIAL = 1;
    public static final int MEDIA_TYPE_CHAT = 2;
    public static final int MEDIA_TYPE_EMAIL = 3;
    public static final int MEDIA_TYPE_ONLINE_WORKITEM = 4;
    public static final int MEDIA_TYPE_OFFLINE_WORKITEM = 5;
    public static final int MEDIA_TYPE_CASE = 6;
    public static final int MEDIA_TYPE_SMS = 7;

    /**
     * Parameterized update run by updateOnVideo: the first placeholder takes the video flag, the
     * second the user id.
     */
    private static final String SQL_UPDATE_ONVIDEO = "UPDATE  users SET onVideo = ? WHERE id = ?";

    private String facebookKey;
    private String facebookSecret;

    private String twitterKey;
    private String twitterSecret;

    /**
     * Maps tenant id to user id to the running queued-item counts for cherry-picking agents.
     * incrementQueuedCherryPickingTotal fills it, and sendQueuedCherryPickingTotals drains it
     * entry by entry.
     */
    private Map<Long, Map<Long, QueuedCherryPickingTotal>> queuedCherryPickingTotals;

    /**
     * Maps tenant id to user id to the last status id requested for the database. A later request
     * for the same user overwrites an earlier one, so only the newest is kept until
     * commitAgentStatusChange flushes the queue.
     */
    private Map<Long, Map<Long, Long>> latestAgentStatusId;
    /**
     * Serializes puts from updateAgentStatusAsync against the copy-then-clear in
     * commitAgentStatusChange, so a status is never cleared before it has been copied.
     */
    private final Object agentStatusUpdatelock = new Object();

    /**
     * Defaults to false. While it is false, changeStatusInDatabase queues nothing and
     * commitAgentStatusChange returns at once.
     */
    private boolean agentStatusUpdateEnabled;

    // Callers should use Agents.getInstance
    private Agents() {
        this.agentMap = new ConcurrentHashMap<>();
        this.allOnlineAgentsMap = new ConcurrentHashMap<>();
        this.facebookKey = null;
        this.facebookSecret = null;
        this.twitterKey = null;
        this.twitterSecret = null;
        this.queuedCherryPickingTotals = new ConcurrentHashMap<>();
        this.latestAgentStatusId = new ConcurrentHashMap<>();
    }

    // Initialization-on-demand holder
    private static class SingletonHolder {

        /**
         * The JVM initializes SingletonHolder once, on first access, so every call to getInstance
         * returns this same lazily built object.
         */
        public static final Agents INSTANCE = new Agents();
    }

    public static Agents getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A tenant whose inner map exists but is empty, for example after its last agent was removed
     * by removeAgentFromMaps, counts the same as a tenant never seen.
     */
    public boolean hasLoggedInAgent(final Long tenantId) {
        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(tenantId);

        //no agents logged in for this tenant
        if (mapOfAgentsInTenant == null || mapOfAgentsInTenant.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public void clearTenantAgents(final Long tenantId) {
        // Drops the whole inner map without logging any agent out and without touching
        // allOnlineAgentsMap, so those online ids stay until removeAgentFromOnlineAgentsMap runs
        // for them.
        agentMap.remove(tenantId);
    }

    public void addAgentAndUpdateACD(final Long sccTenantId, final Long sccUserId) {

        // The per-tenant set is created lazily as a ConcurrentHashMap-backed key set. Adding the
        // same user twice keeps one entry, and iteration in sendAgentStatusToAllAgents is weakly
        // consistent rather than failing on concurrent change.
        allOnlineAgentsMap.computeIfAbsent(sccTenantId, tenantId -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(sccUserId);

        // The online set is updated before this internal request is built. The request is a
        // header-only message (message type, tenant, and user id as a string from
        // Utilities.convertToJSONString) handed to ACServiceHelper.execute.
        JSONObject header = new JSONObject();
        JSONObject message = new JSONObject();
        header.put("msgType", MessageType.AC_INTERNAL_SEND_AGENTS_STATUSES.getMsgId());
        header.put("tenantId", sccTenantId);
        header.put("userId", Utilities.convertToJSONString(sccUserId));
        message.put("header", header);
        ACServiceHelper.execute(message);
    }

    /**
     * Leaves the tenant's set in place even when it becomes empty; sendAgentStatusToAllAgents
     * treats an empty set the same as a missing one.
     */
    public void removeAgentFromOnlineAgentsMap(final Long sccTenantId, final Long sccUserId) {
        Collection<Long> onlineAgents = allOnlineAgentsMap.get(sccTenantId);
        if (onlineAgents != null) {
            onlineAgents.remove(sccUserId);
        }
    }

    /**
     * Broadcasts one agent's new status. For non-VCC tenants the same single-entry agentsStatus
     * message goes to every online agent of the tenant, including the agent itself. For VCC
     * tenants nothing goes to agents; one ACD status message for this agent is sent through
     * sendStatusMessages instead. Any exception is logged and swallowed.
     */
    public void sendAgentStatusToAllAgents(final Long sccTenantId, final Long statusId, final Long sccUserId) {
        Collection<Long> onlineAgents = allOnlineAgentsMap.get(sccTenantId);
        // Returning early when nobody is online also skips the VCC branch, so a VCC tenant with an
        // empty online set sends no ACD status either.
        if (onlineAgents == null || onlineAgents.isEmpty()) {
            return;
        }

        try {

            JSONObject message = new JSONObject();
            JSONObject messageBody = new JSONObject();

            messageBody.put("messageId", MessageType.MSG_AGENT_CHANGE_STATUS_FLOW.getMsgId());
            // The header is built with user id 0 and an empty email, and the single message string
            // built here is reused for every recipient in the loop below.
            message.put("context", AgentEventsHandler.getHeader(sccTenantId, EventType.AGENT_EVENTS,
                    MessageType.MSG_AGENT_CHANGE_STATUS_FLOW.getMsgId(), 0L, "", false, 1, ""));
            JSONObject statusObject = new JSONObject();

            //check to see if confgured to send VCC ACD Status Messages
            boolean tenantIsVCC = SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(sccTenantId);

            statusObject.put("userId", sccUserId);
            statusObject.put("statusId", statusId);

            JSONArray lvUsersToInform = new JSONArray();
            lvUsersToInform.put(statusObject);

            messageBody.put("agentsStatus", lvUsersToInform);
            message.put("payLoad", messageBody);

            if (!tenantIsVCC) {
                for (Long currentUserId : onlineAgents) {
                    LOGGER.debug("SEND TO USER [{}] [{}]", currentUserId, statusId);
                    AgentEventsHandler.sendMessageToAgent(sccTenantId, currentUserId, message.toString());
                }
            } else {
                //send status message to VCC
                int count = sendStatusMessages(sccTenantId, Collections.singletonList(Agents.getInstance().getAgent(sccTenantId, sccUserId)));
                LOGGER.debug("SEND VCC STATUSES: {}", count);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Sends one agent a snapshot of the current status of every in-memory agent in the tenant. For
     * VCC tenants the loop collects nothing; the snapshot instead goes out as ACD status messages
     * for all agents through sendStatusMessages, which is not addressed to sccUserId.
     */
    public void sendAllAgentsStatusesToAgent(final Long sccTenantId, final Long sccUserId) {

        try {
            LOGGER.debug("User[{}]", sccUserId);

            Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(sccTenantId);
            // Only a missing tenant map returns early. For a non-VCC tenant an empty map still
            // sends a message with an empty agentsStatus array.
            if (mapOfAgentsInTenant == null) {
                return;
            }

            JSONObject message = new JSONObject();
            JSONObject messageBody = new JSONObject();

            messageBody.put("messageId", MessageType.MSG_AGENT_CHANGE_STATUS_FLOW.getMsgId());
            message.put("context", AgentEventsHandler.getHeader(sccTenantId, EventType.AGENT_EVENTS,
                    MessageType.MSG_AGENT_CHANGE_STATUS_FLOW.getMsgId(), sccUserId, "", false, 1, ""));
            JSONArray lvUsersToInform = new JSONArray();

            //check to see if confgured to send VCC ACD Status Messages
            boolean shouldSendVCCACDStatusMessages = SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(sccTenantId);

            //join users statuses
            for (Agent lvLoggedAgent : mapOfAgentsInTenant.values()) {

                //for a VCC tenant, statuses are sent through sendStatusMessages below
                if (shouldSendVCCACDStatusMessages) {
                    continue;
                }

                JSONObject statusObject = new JSONObject();
                statusObject.put("userId", lvLoggedAgent.getId());
                statusObject.put("statusId", lvLoggedAgent.getCurrentStatus());
                lvUsersToInform.put(statusObject);
            }

            if (shouldSendVCCACDStatusMessages) {
                int count = sendStatusMessages(sccTenantId, mapOfAgentsInTenant.values());
                LOGGER.debug("SEND VCC STATUSES: {}", count);
            } else {
                messageBody.put("agentsStatus", lvUsersToInform);
                message.put("payLoad", messageBody);
                AgentEventsHandler.sendMessageToAgent(sccTenantId, sccUserId, message.toString());
            }

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Turns each non-null agent into a VCCStatus holding its VCC tenant and user ids from
     * IDConvertor, its external id and seven busy flags, one per media kind. The whole list is
     * sent in a single call and its size is returned. For example, three agents of which one is
     * null give a list and a result of 2.
     */
    private int sendStatusMessages(final Long sccTenantId, Collection<Agent> agents) {
        List<VCCStatus> listOfUsers = new ArrayList<>();
        IDConvertor idConvertor = IDConvertor.getInstance();
        for (Agent agent : agents) {
            if (agent == null) {
                continue;
            }

            long agentUserId = agent.getId();
            listOfUsers.add(new VCCStatus(idConvertor.getVCCTenantId(sccTenantId).toString(),
                    idConvertor.getVCCUserId(sccTenantId, agentUserId).toString(),
                    agent.getExternalId(),
                    agent.isBusyOnEmail(),
                    agent.isBusyOnChat(),
                    agent.isBusyOnSocial(),
                    agent.isBusyOnOnlineWorkitem(),
                    agent.isBusyOnOfflineWorkitem(),
                    agent.isBusyOnCase(),
                    agent.isBusyOnSMS()));
        }

        HandleChatMessages.sendVCCAgentACDStatusMessage(sccTenantId, listOfUsers);

        return listOfUsers.size();
    }

    public String getFacebookKey() {
        return this.facebookKey;
    }

    public String getFacebookSecret() {
        return this.facebookSecret;
    }

    public String getTwitterKey() {
        return this.twitterKey;
    }

    public String getTwitterSecret() {
        return this.twitterSecret;
    }

    // groups should represent a JSONArray of long values
    public int updateAgentActiveSkills(final Long sccTenantId, final Long sccUserId, final JSONArray groups) {
        // Replaces the in-memory agent's group list, then re-applies its current status through
        // changeStatus with the force flag set. Returns 0 when the agent is not in memory,
        // otherwise 1, even if parsing failed. A null or empty array sets an empty list. The -1
        // passed to JSONUtil.getLongByIndex is the fallback value for an entry.
        LOGGER.debug("Groups[{}]", groups);
        // get the logged in agent from memory
        Agent lvAgent = getAgent(sccTenantId, sccUserId);

        if (lvAgent == null) {
            return 0;
        }

        List<Long> listOfGroups = new LinkedList<>();

        try {
            if (groups != null && groups.length() > 0) {
                for (int i = 0; i < groups.length(); i++) {
                    Long tmpLong = JSONUtil.getLongByIndex(groups, i, (long) -1);
                    listOfGroups.add(tmpLong);
                }
            }
            // If parsing throws, the catch below logs it and this call is skipped, so the previous
            // groups stay in place while the status is still re-applied.
            lvAgent.setListOfGroups(listOfGroups);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        // re-apply the current status
        lvAgent.changeStatus(lvAgent.getCurrentStatus(), true);

        return 1;

    }

    // groups should represent a JSONArray of long values
    public int loginAgentv_2(final Long sccTenantId, final Long sccUserId, final String externalUserId, final JSONArray groups) {
        // create an agent object that will contain all the properties of the newly logged in agent
        Agent lvAgent = loadUserFromDatabase(sccTenantId, sccUserId);

        // agent not found in database
        if (lvAgent == null) {
            // Returns 0 without touching any map when the database has no such user; every later
            // step relies on a loaded agent.
            return 0;
        }

        // Groups come from the database only when the argument is null. An empty JSONArray gives
        // the agent no groups. For example, null loads the stored active groups, [] sets an empty
        // list, and [4, 7] sets [4, 7].
        List<Long> listOfGroups = new LinkedList<>();

        try {
            if (groups == null) {
                // Replaces the empty list created above. The loop below does not run, because
                // groups is null on this path.
                listOfGroups = Utilities.loadAgentActiveGroups(sccTenantId, sccUserId);
                LOGGER.debug("Loaded Active Groups [{}]", listOfGroups.size());
            }
            if (groups != null && groups.length() > 0) {
                for (int i = 0; i < groups.length(); i++) {
                    Long tmpLong = JSONUtil.getLongByIndex(groups, i, (long) -1);
                    listOfGroups.add(tmpLong);
                }
            }
            lvAgent.setListOfGroups(listOfGroups);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        // update external user id in lvAgent object
        if (externalUserId != null) {
            // A null externalUserId keeps whatever the database load set. Callers that pass null,
            // such as getAgentForAction and the five-argument getAgent, therefore never clear it.
            lvAgent.setExternalUserId(externalUserId);
        }

        //load agent settings from database
        loadUserSettingsFromDatabase(lvAgent);

        // Fresh zeroed counters are installed for all eight kinds before countMyItems fills them
        // from the agent's current items as returned by InteractionSearch.getMyItems.
        lvAgent.setCurrentSocial(new AtomicInteger(0));
        lvAgent.setCurrentChats(new AtomicInteger(0));
        lvAgent.setCurrentConferences(new AtomicInteger(0));
        lvAgent.setCurrentEmails(new AtomicInteger(0));
        lvAgent.setCurrentOnlineWorkitem(new AtomicInteger(0));
        lvAgent.setCurrentOfflineWorkitem(new AtomicInteger(0));
        lvAgent.setCurrentCases(new AtomicInteger(0));
        lvAgent.setCurrentSMSs(new AtomicInteger(0));
        
        lvAgent.countMyItems(InteractionSearch.getMyItems(lvAgent.getTenantId(), lvAgent.getId(), true));

        // add the new agent to the tenant map
        addAgent2TenantMap(sccTenantId, lvAgent, true);
        // addAgent2TenantMap was called with force true, so a repeated login for the same user
        // replaces the stored Agent object with this newly loaded one.
        LOGGER.debug("Logged in agent added to list of active agents: count[{}]", agentMap.get(sccTenantId).size());

        //checking for ASSIGNED EMAIL items that have expired autopushback
        trackAssignedEmailInteractionsCancelTimer(lvAgent.getTenantId(), lvAgent.getId());

        // set agent as logged in
        lvAgent.loginAgent();

        // The agent is already stored in agentMap, and its email pushback timers already
        // cancelled, before loginAgent marks it logged in. The login status is then fixed at 1 and
        // applied through changeStatus with force.
        lvAgent.setLoginStatus(1L);
        lvAgent.changeStatus(lvAgent.getLoginStatus(), true);

        return 1;
    }

    /**
     * Stores the agent under its own tenant id and user id. With force true any existing entry is
     * overwritten and true is returned. With force false an existing entry wins, and the result
     * tells whether this call inserted. The inner map is registered with MetricMonitorRegistry
     * only when it is created, using the VCC id derived from the tenantId argument.
     */
    public boolean addAgent2TenantMap(final Long tenantId, final Agent lvAgent, final boolean force) {
        // ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per absent key,
        // so the inner map is created and registered once per tenant even if two logins race.
        final Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.computeIfAbsent(lvAgent.getTenantId(), (k) -> {
            final Map<Long, Agent> map =  new ConcurrentHashMap<>();
            MetricMonitorRegistry.updateACAgentsAvailable(IDConvertor.getInstance().getVCCTenantId(tenantId), map);
            return map;
        });
        if (force) {
            mapOfAgentsInTenant.put(lvAgent.getId(), lvAgent);
            return true;
        }
        return mapOfAgentsInTenant.putIfAbsent(lvAgent.getId(), lvAgent) == null;
    }

    /**
     * Logs in an agent already held in memory, resetting its item counters.
     */
    private int autoLoginAgent(final Agent lvAgent) {
        // Unlike loginAgentv_2, this neither loads the agent nor adds it to agentMap. The caller
        // must already hold an in-memory agent, as loadLoggedInUsersSettingsFromDatabase does by
        // obtaining it through getAgent.
        if (lvAgent == null) {
            LOGGER.error("autoLoginAgent: agent null received");
            return 0;
        }

        // countMyItems sets the agent's own counters to zero before counting.
        lvAgent.countMyItems(InteractionSearch.getMyItems(lvAgent.getTenantId(), lvAgent.getId(), true));

        LOGGER.debug("AutoLoginAgent added to list of active agents: userId {}", lvAgent.getId());

        //checking for ASSIGNED EMAIL items that have expired autopushback
        trackAssignedEmailInteractionsCancelTimer(lvAgent.getTenantId(), lvAgent.getId());

        // set agent as logged in
        lvAgent.loginAgent();

        lvAgent.setLoginStatus(1L);
        lvAgent.changeStatus(lvAgent.getLoginStatus(), true);

        return 1;
    }

    /**
     * Returns a new Agent built by SCCDataService, or null when none is found. The tenant id is
     * set on the object because addAgent2TenantMap keys on lvAgent.getTenantId(), and credentials
     * are decrypted in place. The agent is not stored in agentMap here.
     */
    public Agent loadUserFromDatabase(final Long sccTenantId, final Long sccUserId) {
        Agent lvAgent;
        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        // pick the user information from database and decrypt the user credentials
        lvAgent = sccDS.loadAgent(sccTenantId, sccUserId);
        if (lvAgent != null) {
            lvAgent.setTenantId(sccTenantId);
            Utilities.decryptAgentCredentials(lvAgent);
            LOGGER.debug("User loaded from DB successfuly");
        }
        return lvAgent;
    }

    /**
     * Logs out an in-memory agent, returning 0 if it is not in agentMap and 1 otherwise. The steps
     * run in this order: requeue live chats, leave conferences, clear the external chat link when
     * set, apply status -1020, start email pushback timers, reset onVideo, and finally remove the
     * agent from agentMap. The agent therefore stays in memory through every earlier step.
     * allOnlineAgentsMap is not changed here.
     */
    public int logoutAgent(final Long sccTenantId, final Long sccUserId) {
        Agent lvAgent = getAgent(sccTenantId, sccUserId);

        // check if Agent has logged in before logging out
        if (lvAgent == null) {
            return 0;
        }

        requeueAgentChatInteractions(lvAgent);

        //disconnect any conference interaction (it also stops associated timers)
        removeAgentFromAllConferences(lvAgent);

        // Remove any associate Right Now Chat as well
        if (lvAgent.getExternalUserId() != null) {
            updateRNSettingsForAgent(lvAgent.getTenantId(), lvAgent.getId(), null, "-1");
        }

        // set the logged out status of the agent
        lvAgent.changeStatus(-1020L, true);

        // Counterpart of trackAssignedEmailInteractionsCancelTimer, which runs at login: here the
        // pushback timers for the agent's unanswered assigned emails are started.
        trackAssignedEmailInteractions(lvAgent.getTenantId(), lvAgent.getId());

        //reset onVideo in database
        updateOnVideo(lvAgent, 0);

        // remove Agent from the in memory map
        removeAgentFromMaps(lvAgent);

        return 1;
    }

    /**
     * Loads the agent's assigned items with the given flag combination and passes on only chat
     * items. requeueChatInteraction checks the media type again and also checks whether the chat
     * is still live with this agent.
     */
    public static void requeueAgentChatInteractions(final Agent agent) {
        //get list of still active chat interactions
        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        List<Interaction> interactions = sccDS.loadAssignedItems(agent.getTenantId(), agent.getId(), false, true, false, true);

        for (Interaction interaction : interactions) {
            //if interaction is CHAT Interaction
            if (interaction.getMediatype() == MediaType.CHAT.getId()) {
                requeueChatInteraction(agent, interaction);
            }
        }
    }

    /**
     * Takes a live chat away from the agent and sends it back to its group. It returns silently
     * for null arguments, non-chat media, or a chat no longer reported as active with this agent.
     * Otherwise it cancels the chat's comfort and auto-close timers, records work-by-abandon,
     * tells the chat client about the transfer, drops the agent sessions and resets chat data. It
     * then offers the item to cherry-picking users, emits the requeue events and an ACD item, and
     * saves the requeue record.
     */
    public static void requeueChatInteraction(final Agent agent, final Interaction interaction) {
        if (agent == null || interaction == null) {
            return;
        }

        if (interaction.getMediatype() != MediaType.CHAT.getId()) {
            return;
        }

        if (!HandleChatMessages.isChatStillActiveWithAgent(agent.getTenantId(), interaction.getId(), agent.getId())) {
            LOGGER.info("requeueChatInteraction: Chat is not active with agent[{}]", agent.getId());
            return;
        }

        Utilities.cancelComfortMessageTimer4ChatInteraction(interaction);
        Utilities.cancelAutoCloseMessageTimer4ChatInteraction(interaction);

        LOGGER.debug("Requeueing chat to groupId[{}]", interaction.getSccGroupId());

        //work by abandon
        agent.setWorkByAbandon(interaction.getId(), MediaType.CHAT.getId(), 0L, interaction.getInitialVideo());

        AgentEventsHandler.sendWorkByAbandonSuccess(agent.getTenantId(), agent.getId(), agent.getEmail(), interaction.getId(),
                interaction.getVccGroupId(), interaction.getMediatype());

        //requeue chat with same informationa as in case of ,,Transfer to group''
        //send message to client
        JSONObject transferMessage = new JSONObject();
        // The payload is shaped like a transfer-to-group message: status 1, the interaction's SCC
        // group id and group name, and the agent's VCC-side user id.
        JSONObject payLoadTrxMsg = new JSONObject();
        payLoadTrxMsg.put("messageId", MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId());
        payLoadTrxMsg.put("status", 1);
        payLoadTrxMsg.put("interactionId", interaction.getId());
        payLoadTrxMsg.put("groupId", interaction.getSccGroupId());
        payLoadTrxMsg.put("userId", agent.getFive9UserId());
        payLoadTrxMsg.put("groupName", Tenants.getGroupName(agent.getTenantId(), interaction.getSccGroupId()));
        ProfileOptions profileOptions = new ProfileOptions(agent.getTenantId(), Long.valueOf(interaction.getSCCProfileId()));
        // The transfer message takes precedence, and the wait message is the fallback.
        // addEWTMessage reflects whether the transfer message itself survives stripToNull, not the
        // fallback text. Neither field is set when both sources give null.
        String lvMessage = Utilities.getFirstNonEmptyString(profileOptions.getTransferMessage(), profileOptions.getWaitMessage());
        if (lvMessage != null) {
            payLoadTrxMsg.put("transferMessage", lvMessage);
            payLoadTrxMsg.put("addEWTMessage", Utilities.stripToNull(profileOptions.getTransferMessage()) != null);
        }

        transferMessage.put("context", AgentEventsHandler.getHeader(agent.getTenantId(), EventType.INTERACTION_EVENTS,
                MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(), agent.getIdAsString(),
                agent.getEmail(), false, 1, interaction.getId()));
        transferMessage.put("payLoad", payLoadTrxMsg);

        // send event to CLIENT(browser) of chat
        AgentEventsHandler.sendMessageToChatClient(agent.getTenantId(), interaction.getId(), transferMessage.toString());

        //remove all agent sessions of this interaction
        ChatSessionsManager.getInstance().removeAllAgentSessions(agent.getTenantId(), interaction.getId());

        //reset chat specific data
        HandleChatMessages.updateChatSpecificData(agent.getTenantId(), interaction.getId(), 0, new JSONArray());

        //to new available users schedule transfer message
        AgentEventsHandler.sendTransferedInteractionToCherryPickingUsers(agent.getTenantId(), interaction.getId(), interaction.getSccGroupId(), MEDIA_TYPE_CHAT);

        //send kafka messages for item requeue
        ACDItem lvItem = new ACDItem(interaction.getId(), System.currentTimeMillis() / 1000, ACDItem.MEDIA_TYPE_CHAT, interaction.getSccGroupId(),
                ACDItem.STATUS_NEW, interaction.getId(), Long.parseLong(interaction.getSCCProfileId()), 100, interaction.getSubmediaType());

        // The ACD item is rebuilt as a new chat item: STATUS_NEW, current epoch seconds, the
        // interaction id in both id slots, the numeric profile id and the fixed value 100. The
        // last agent and the original publish time are copied over from the interaction.
        lvItem.setLastAgentId(interaction.getLastAgentId());
        lvItem.setStartTime(interaction.getDatePublishedAsLong());
        Long vccUserId = IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId());

        // Events go out in this order: stopped requeue timer; transferred to skill, both to Kafka
        // and on the in-process Events bus; entered queue; transfer completed with the agent as
        // initiator; agent ended; auto-requeue. The ACD message follows, and the requeue is saved
        // to the database last.
        KafkaEventGenerator.getInstance().sendInteractionStoppedRequeueTimerEvent(agent.getTenantId(), interaction);
        KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(
                agent.getTenantId(), interaction, vccUserId, interaction.getVccGroupId());
        Events.send(new InteractionTransferredToSkillEvent(
                interaction, agent.getTenantId(), vccUserId, interaction.getVccGroupId()));
        KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(agent.getTenantId(), interaction);
        KafkaEventGenerator.getInstance().sendTransferCompletedEventForAgentInitiator(agent.getTenantId(),
                interaction, vccUserId, true);
        KafkaEventGenerator.getInstance().sendInteractionAgentEndedEvent(agent.getTenantId(), interaction, vccUserId);
        KafkaEventGenerator.getInstance().sendInteractionAutoRequeueEvent(agent.getTenantId(), interaction, agent.getId());
        Messaging.getInstance().sendACDMessage(agent.getTenantId(), lvItem.toJSON().toString());

        Utilities.saveItemRequeue(agent.getTenantId(), interaction.getId(), agent.getId(), interaction.getSccGroupId(), MediaType.CHAT.getId(),
                Long.valueOf(interaction.getSCCProfileId()), interaction.getVccGroupId());
    }

    /**
     * For every conference session the agent holds, builds one simulated agent chat message
     * announcing the exit. It sends that message to the conference owner, the chat client and the
     * other conference users. It then removes the agent's session and passes the removed
     * participant and the remaining active ids to the interaction's webhook invoker. Owners and
     * recipients are expressed as VCC user ids.
     */
    public static void removeAgentFromAllConferences(final Agent agent) {
        Collection<String> conferenceInteractions = ChatSessionsManager.getInstance().getSessionsOfAgent(agent.getTenantId(), agent.getId());
        // The exit text is the same for every conference, so it is built once before the loop. For
        // example, an agent named Support 1 gives "Agent exited the conference (Support 1)".
        StringBuilder build = new StringBuilder();
        build.append("Agent exited the conference (");
        build.append(agent.getName());
        build.append(")");

        //notify participants about user exit conference
        for (String interactionId : conferenceInteractions) {
            LOGGER.debug("Removing user [{}] from conference [{}]", agent.getId(), interactionId);

            //build chat message
            JSONArray removedUsers = new JSONArray();
            JSONArray removedUserNames = new JSONArray();
            Long userId = IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId());
            removedUsers.put(userId);
            removedUserNames.put(agent.getChatName());
            //get main user of the conference (it must be online logged in agent)
            Long sccOwnerId = SccAppContextUtil.getService(SCCDataService.class).getWorkedById(agent.getTenantId(), interactionId);
            Long ownerId = IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), sccOwnerId);
            // The message id is "agent.", then the leaving agent's VCC id, then the current
            // milliseconds, for example agent.42.<millis>.
            String messageId = "agent." + userId + "." + System.currentTimeMillis();

            // Recipients are the owner's VCC id followed by each current participant's user id, as
            // ChatSessionsManager reports them.
            JSONArray userIds = new JSONArray();
            userIds.put(ownerId);
            List<ConferenceParticipant> participants = ChatSessionsManager.getInstance().getConferenceParticipants(agent.getTenantId(), interactionId);
            for (ConferenceParticipant participant : participants) {
                userIds.put(participant.getUserId());
            }
            // removedUsers and removedUserNames each carry only the leaving agent.
            // chatMessage.getActiveUsersList() is read below for the webhook call, for the
            // comfort-timer check and for the chat-data update.
            ChatMessage chatMessage = new ChatMessage(interactionId, messageId, agent.getChatName(), ChatMessage.TYPE_TEXT, build.toString(), ChatMessage.FROM_AGENT, agent.getTenantId(), 
                    ownerId, userIds, null, removedUsers, null, removedUserNames);

            LOGGER.debug("removeAgentFromAllConferences() - simulated chatMessage[{}]", chatMessage);
            //notify backend agent about removing itself from conference
            HandleChatMessages.sendChatMessageToAgent(agent.getTenantId(), chatMessage.getMainUserId(),
                    interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT.getMsgId(), sccOwnerId);

            //send message to client
            HandleChatMessages.sendChatMessageToClient(agent.getTenantId(), interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT.getMsgId(),
                    IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId()));
            //send message to other active users in conference
            HandleChatMessages.sendChatMessageToConferenceUsers(agent.getTenantId(), interactionId, chatMessage, MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT.getMsgId());

            //remove recipient user(s)
            List<Agent> listOfUsersToRemove = new ArrayList<>();
            listOfUsersToRemove.add(agent);

            //remove from conference session
            ChatSessionsManager.getInstance().removeSessionFromAgent(agent.getTenantId(), agent.getId(), interactionId);

            // The session is removed before the webhook is invoked. activeUserIds is also the
            // array searched for the owner in the check below.
            Long[] activeUserIds = JSONUtil.convertToLongsArray(chatMessage.getActiveUsersList());
            WebhookInvokerFactory.create(agent.getTenantId(), interactionId).invokeRemoveParticipants(interactionId, listOfUsersToRemove.toArray(new Agent[0]), activeUserIds);

            //cancel deferred comfort message timer when the owner is no longer an active user
            if (ArrayUtils.indexOf(activeUserIds, ownerId) < 0) {
                // ArrayUtils.indexOf compares with equals and returns -1 when the value is absent.
                // For example, active [7, 9] with owner 5 cancels the timer, while owner 7 keeps
                // it.
                Five9TimerInteractionHelper.cancelTimer(interactionId, "Five9InteractionDeferredComfortMessageTask");
            }
            // update chat specified data
            HandleChatMessages.updateChatSpecificData(agent.getTenantId(), chatMessage.getId(), chatMessage.getActiveUsersList());
            // update chat data
            HandleChatMessages.updateChatData(agent.getTenantId(), chatMessage.getId(), chatMessage);
        }
    }

    /**
     * Removes only the agentMap entry. The tenant's inner map, the same object that was handed to
     * MetricMonitorRegistry, stays even when empty, and allOnlineAgentsMap is left unchanged.
     */
    private void removeAgentFromMaps(final Agent agent) {
        if (agent == null) {
            return;
        }

        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(agent.getTenantId());

        if (mapOfAgentsInTenant != null) {
            mapOfAgentsInTenant.remove(agent.getId());
            LOGGER.debug("Agent removed: userId[{}], number of active agents [{}]", agent.getId(), mapOfAgentsInTenant.size());
        }
    }

    /**
     * Pure in-memory lookup. It returns null when the tenant has no map or the user is not in it,
     * and it never loads from the database.
     */
    public Agent getAgent(final Long sccTenantId, final Long sccUserId) {
        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(sccTenantId);

        //no agents logged in for this tenant
        if (mapOfAgentsInTenant == null) {
            LOGGER.debug("No agents logged in: user[{}]", sccUserId);
            return null;
        }
        Agent lvAgent = mapOfAgentsInTenant.get(sccUserId);
        if (lvAgent == null) {
            LOGGER.debug("Agent[{}] is not logged into system", sccUserId);
            return null;
        }

        return lvAgent;
    }

    /**
     * Prefers the in-memory agent. Otherwise it returns a freshly loaded database copy without
     * adding it to agentMap, so changes made to that copy are not seen by later getAgent calls.
     * Returns null only when the database also has no such user.
     */
    public Agent getAgent(final Long sccTenantId, final Long sccUserId, final boolean loadFromDatabase) {
        Agent lvAgent = null;

        LOGGER.debug("userId[{}] - loadFromDatabase[{}]", sccUserId, loadFromDatabase);

        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(sccTenantId);

        //no agents logged in for this tenant?
        if (mapOfAgentsInTenant != null) {
            lvAgent = mapOfAgentsInTenant.get(sccUserId);
        }

        if (lvAgent == null) {
            lvAgent = loadUserFromDatabase(sccTenantId, sccUserId);
        }

        return lvAgent;
    }

    // try to automatically recover from a logged in agent, automatically load user in memory, if not already in memory
    public Agent getAgentForAction(final Long sccTenantId, final Long sccUserId) {
        // Falls back to a full loginAgentv_2 with null external id and null groups, so the stored
        // active groups are loaded and the agent gets status 1. The login result is ignored and
        // the map is read again, which gives null if the user is not in the database.
        Agent lvAgent = Agents.getInstance().getAgent(sccTenantId, sccUserId);
        if (lvAgent != null) {
            return lvAgent;
        }

        Agents.getInstance().loginAgentv_2(sccTenantId, sccUserId, null, null);
        return Agents.getInstance().getAgent(sccTenantId, sccUserId);
    }

    // try to automatically recover from a logged in agent , automatically load user in memory , it not already in memory
    /**
     * @return Agent object, or null when the agent could not be logged in (an error message is sent)
     */
    public Agent getAgent(final Long sccTenantId, final Long sccUserId,
            final String userEmail, final int messageId, final EventType eventId) {
        // Same recovery as getAgentForAction. When the login still leaves no agent in memory, it
        // also sends an error for the given event and message id back to the user before returning
        // null.
        Agent lvAgent = Agents.getInstance().getAgent(sccTenantId, sccUserId);
        if (lvAgent != null) {
            return lvAgent;
        }

        Agents.getInstance().loginAgentv_2(sccTenantId, sccUserId, null, null);

        lvAgent = Agents.getInstance().getAgent(sccTenantId, sccUserId);
        if (lvAgent != null) {
            return lvAgent;
        } else {
            LOGGER.error("Unable to find agent {}", sccUserId);
            AgentEventsHandler.sendMsgError(sccTenantId, eventId, messageId, sccUserId, userEmail, false, 0, null);
        }

        return null;
    }

    /**
     * Filter list of users, keeping logged in users whose settings are valid for the interaction
     *
     * @param users
     * @param interaction
     * @return filtered users
     */
    public List<Long> filterBySetting(final Long sccTenantId, final List<Long> users, final Interaction interaction) {
        // Keeps, in input order, the users who are in memory and whose settings accept the
        // interaction; users who are not logged in are dropped. The catch is outside the loop, so
        // an exception from one user ends the loop and returns the users collected so far. A null
        // list gives an empty result.
        List<Long> filteredUsers = new LinkedList<>();

        try {
            if (users != null) {
                for (Long userId : users) {
                    Agent lvAgent = getAgent(sccTenantId, userId);
                    if (lvAgent != null) {
                        //valid agent
                        if (lvAgent.getAgentSettings().validateSetting(interaction)) {
                            filteredUsers.add(userId);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }

        return filteredUsers;
    }

    /**
     * Resends each in-memory agent's full ACD state and a ready-channels event. The catch sits
     * outside the loop, so an exception for one agent stops the remaining ones.
     */
    public void syncAgentsWithACD(final Long sccTenantId) {
        try {
            // check if there is any agent in this tenant
            Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(sccTenantId);

            if (mapOfAgentsInTenant == null) {
                return;
            }

            LOGGER.debug("syncAgentsWithACD:  number of Agents: {}", mapOfAgentsInTenant.size());
            for (Map.Entry<Long, Agent> entry : mapOfAgentsInTenant.entrySet()) {
                Agent lvAgent = entry.getValue();
                Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), lvAgent.toJSONACD(null).toString());
                KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(lvAgent.getTenantId(),
                        IDConvertor.getInstance().getVCCUserId(lvAgent.getTenantId(), lvAgent.getId()), lvAgent.getReadyChannel(null));
            }
        } catch (Exception ex) {
            LOGGER.error("Error while syncing agents with ACD", ex);
        }

    }

    /**
     * Increment number of queued items of the media type for cherry picking users.
     *
     * @param tenantId
     * @param users
     * @param mediaType
     */
    public void incrementQueuedTotalForCherryPickUsers(final Long tenantId, final List<Long> users, final int mediaType) {
        // An agent counts only when the media type is chat, email, social or case, its ACD type
        // for that media is cherry picking, and its maximum for that media is -1 or positive; any
        // other media type never increments. For example, mediaType 2 with chat set to cherry
        // picking is skipped when maxChats is 0 and counted when it is -1 or 3.
        LOGGER.debug("mediaType[{}], users[{}]", mediaType, users);

        // The first assignment inside the loop resets increment for every agent, so one agent's
        // result never carries over to the next.
        boolean increment = false;

        for (Long userId : users) {
            try {
                // Exceptions are caught per user, so a failure for one agent does not stop the
                // others.
                Agent agent = getAgent(tenantId, userId);
                if (agent != null) {
                    AgentSettings setting = agent.getAgentSettings();
                    LOGGER.trace("Cherry Picking Mode - Chat[{}] - Email[{}] - Social[{}] - Case[{}] - AgentId[{}] ", setting.getChatACDtype(), setting.getEmailACDtype(), setting.getSocialACDtype(), setting.getCaseACDtype(), agent.getId());

                    increment = (mediaType == MEDIA_TYPE_CHAT) && (setting.getChatACDtype() == AgentSettings.ACD_CHERRY_PICKING)
                            && (agent.getMaxChats() == -1 || agent.getMaxChats() > 0);
                    increment = increment || ((mediaType == MEDIA_TYPE_EMAIL) && (setting.getEmailACDtype() == AgentSettings.ACD_CHERRY_PICKING)
                            && (agent.getMaxEmails() == -1 || agent.getMaxEmails() > 0));
                    increment = increment || ((mediaType == MEDIA_TYPE_SOCIAL) && (setting.getSocialACDtype() == AgentSettings.ACD_CHERRY_PICKING)
                            && (agent.getMaxSocial() == -1 || agent.getMaxSocial() > 0));
                    increment = increment || ((mediaType == MEDIA_TYPE_CASE) && (setting.getCaseACDtype() == AgentSettings.ACD_CHERRY_PICKING)
                            && (agent.getMaxCases() == -1 || agent.getMaxCases() > 0));

                    if (increment) {
                        incrementQueuedCherryPickingTotal(tenantId, userId, mediaType);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Unexpected Error", e);
            }
        }

    }

    /**
     * Increment the queued cherry picking total of the media type for the user, retrying until it succeeds.
     *
     * @param tenantId
     * @param userId
     */
    public void incrementQueuedCherryPickingTotal(final Long tenantId, final Long userId, final int mediatype) {
        // compute holds the tenant entry while the user's total is created if needed and
        // incremented. Because sendQueuedCherryPickingTotals removes the tenant through the same
        // ConcurrentHashMap, an increment lands either in a map before it is removed, and is sent
        // with it, or in a fresh map for the next send. A false result from increment repeats the
        // whole step without delay until it returns true.
        try {
            boolean incremented;

            do {
                // A one-element array is used because the lambda can only capture effectively
                // final locals. It is recreated on every attempt, so a result from an earlier
                // attempt is never read.
                final boolean[] done = {false};
                this.queuedCherryPickingTotals.compute(tenantId, (k, tenantTotals) -> {
                    Map<Long, QueuedCherryPickingTotal> mapOfQueuedCherryPickingTotalsInTenant = tenantTotals != null ? tenantTotals : new ConcurrentHashMap<>();
                    done[0] = mapOfQueuedCherryPickingTotalsInTenant.computeIfAbsent(userId, v -> new QueuedCherryPickingTotal(tenantId, userId)).increment(mediatype);
                    return mapOfQueuedCherryPickingTotalsInTenant;
                });

                incremented = done[0];
            } while (!incremented);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);

        }
    }

    /**
     * Send to online agents, last state of totalQueuedCherryPicking.
     */
    public void sendQueuedCherryPickingTotals() {
        // Drains rather than reads. Each tenant map is removed before its agents are processed,
        // and each user's total is removed before its message is built, so increments that arrive
        // during a send go into new entries for the next call. A null from remove means the entry
        // was already taken. A null message sends nothing.
        try {
            // tenantId list
            for (Long tenantId : queuedCherryPickingTotals.keySet()) {
                // take the totals of this tenant
                Map<Long, QueuedCherryPickingTotal> mapOfQueuedCherryPickingTotalsInTenant = this.queuedCherryPickingTotals.remove(tenantId);
                if (mapOfQueuedCherryPickingTotalsInTenant == null) {
                    continue;
                }

                // agent list
                for (Long userId : mapOfQueuedCherryPickingTotalsInTenant.keySet()) {
                    // take the totals of this agent
                    QueuedCherryPickingTotal queuedCherryPickingTotal = mapOfQueuedCherryPickingTotalsInTenant.remove(userId);
                    if (queuedCherryPickingTotal == null) {
                        continue;
                    }

                    JSONObject totalsMessage = queuedCherryPickingTotal.buildMessage();
                    if (totalsMessage == null) {
                        continue;
                    }

                    // send composite message to agent
                    AgentEventsHandler.sendMessageToAgentNoLogs(tenantId, userId, totalsMessage.toString());
                }

            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Records the latest requested status per user without touching the database. A second call
     * for the same user before the next commit overwrites the first: for example, user 5 set to 3
     * and then to 7 commits only 7.
     */
    public void updateAgentStatusAsync(final Long tenantId, final Long userId, final Long statusId) {
        try {
            synchronized (agentStatusUpdatelock) {
                // The inner map comes from Utilities.createHashMap and is only read or written
                // while agentStatusUpdatelock is held.
                Map<Long, Long> mapOfLatestAgentStatusIdByTenant = latestAgentStatusId.computeIfAbsent(tenantId, Utilities::createHashMap);

                mapOfLatestAgentStatusIdByTenant.put(userId, statusId);
            }

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Flushes queued statuses. Under the lock, it turns each tenant's user-to-status map into
     * status-to-users lists and clears the queue. Outside the lock, it runs one UPDATE per tenant
     * and status. For example, users 5 and 6 at status 0 and user 7 at status 3 give SET
     * currentStatusId = 0 WHERE id IN (5, 6) and SET currentStatusId = 3 WHERE id IN (7). When the
     * flag is off it returns immediately and the queue is left as it is.
     */
    public void commitAgentStatusChange() {

        try {
            if (!agentStatusUpdateEnabled) {
                return;
            }

            // Copying into this separate map lets the database calls run after the lock is
            // released, so updateAgentStatusAsync callers wait only for the copy.
            Map<Long, Map<Long, List<Long>>> statusChanges = new HashMap<>();
            synchronized (agentStatusUpdatelock) {
                latestAgentStatusId.forEach((tenantId, mapOfLatestAgentStatusIdByTenant) -> {

                    Map<Long, List<Long>> tenantStatusChanges = new HashMap<>();
                    mapOfLatestAgentStatusIdByTenant.forEach((userId, statusId) -> {
                        List<Long> statusIds = tenantStatusChanges.computeIfAbsent(statusId, Utilities::createList);
                        statusIds.add(userId);
                    });
                    statusChanges.put(tenantId, tenantStatusChanges);

                    mapOfLatestAgentStatusIdByTenant.clear();
                });

                latestAgentStatusId.clear();
            }

            //update status in sccDB
            statusChanges.forEach((tenantId, tenantStatusChanges) -> {
                tenantStatusChanges.forEach((k, v) -> {
                    StringBuilder query = new StringBuilder("UPDATE users SET currentStatusId = ");
                    query.append(k)
                            .append(" WHERE id IN (")
                            .append(v.stream().map(Object::toString).collect(Collectors.joining(", ")))
                            .append(")");
                    SccAppContextUtil.getService(SCCDataService.class).updateSCCWithQuery(tenantId, query.toString());
                });
            });

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Loads the agent's settings and fills in its username and user id. For VCC tenants it sets
     * profile id to -1 and converts lockByUserId with Tenants.getSCCUserId. It then parses the
     * stored profiles string, builds the profiles array and binds the settings with the true flag.
     * Returns 1 on success, and 0 for a null agent, a missing settings row or any exception.
     */
    public int loadUserSettingsFromDatabase(Agent lvAgent) {
        if (lvAgent == null) {
            return 0;
        }
        try {
            // load the agent settings from database
            final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
            final AgentSettings agentSettings = sccDS.loadAgentSetting(lvAgent.getTenantId(), lvAgent.getId());
            if (agentSettings == null) {
                return 0;
            }
            // need email address for auto-lock action
            agentSettings.setUsername(lvAgent.getEmail());
            agentSettings.setUserId(lvAgent.getId());
            if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(lvAgent.getTenantId())) {
                agentSettings.setProfileId(-1L);
                agentSettings.setLockByUserId(Tenants.getSCCUserId(lvAgent.getTenantId(), agentSettings.getLockByUserId()));
            }

            //update JSON object (profiles)
            JSONArray profiles = JSONUtil.getJSONArray(agentSettings.getProfilesString());
            agentSettings.setProfiles(profiles);
            agentSettings.buildProfilesArray(lvAgent.getTenantId());

            // bind agent settings to lvAgent
            lvAgent.setSettings(agentSettings, true);
            return 1;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            return 0;
        }
    }

    /**
     * Restores agents that have active-login rows. It loads all their settings, optionally narrows
     * them to loggedInAgents, and prepares each in-memory agent's settings the same way
     * loadUserSettingsFromDatabase does, but binds them with false. It then runs autoLoginAgent
     * and clears the ACD login flag. Agents not found in agentMap are skipped, and the result is
     * always 0.
     */
    public int loadLoggedInUsersSettingsFromDatabase(final Long tenantId, final Set<Long> loggedInAgents) {

        LOGGER.debug("Load user setting for agents with an entry in the activeLogins table for tenantId: {}", tenantId);
        try {
            List<AgentSettings> settings;
            final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);

            settings = sccDS.loadAllLoggedInAgentsSetting(tenantId);

            // An empty set is treated like null, so passing an empty set restores every logged-in
            // agent of the tenant rather than none.
            if (loggedInAgents != null && !loggedInAgents.isEmpty()) {
                settings = settings.stream()
                        .filter(setting -> loggedInAgents.contains(setting.getUserId()))
                        .collect(Collectors.toCollection(ArrayList::new));
            }
            for (AgentSettings agentSettings : settings) {
                Agent lvAgent = getAgent(agentSettings.getTenantId(), agentSettings.getUserId());
                if (lvAgent != null) {
                    agentSettings.setUsername(lvAgent.getEmail());
                    agentSettings.setUserId(lvAgent.getId());
                    if (SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(lvAgent.getTenantId())) {
                        agentSettings.setProfileId(-1L);
                        agentSettings.setLockByUserId(Tenants.getSCCUserId(lvAgent.getTenantId(), agentSettings.getLockByUserId()));
                    }
                    //update JSON object (profiles)
                    JSONArray profiles = JSONUtil.getJSONArray(agentSettings.getProfilesString());
                    agentSettings.setProfiles(profiles);
                    agentSettings.buildProfilesArray(lvAgent.getTenantId());

                    // bind agent settings to lvAgent
                    lvAgent.setSettings(agentSettings, false);
                    // Settings are bound before autoLoginAgent applies the login status, and
                    // setAcdLogin(false) runs after that status change.
                    autoLoginAgent(lvAgent);
                    lvAgent.setAcdLogin(false);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
        return 0;
    }

    /**
     * Clears the assignment only when the item is still worked by this user, so a call made after
     * the item moved to someone else matches no row.
     */
    public static void removeEmailInteractionFromAgent(final Long tenantId, final Long userId, final String interactionId) {
        LOGGER.debug("Removing Email Interaction From Agent");
        String lvQuery = "UPDATE socialitems SET workedById = 0, assignedTime = 0 WHERE id = ? AND workedById = ?";
        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        sccDS.updateSCCWithQuery(tenantId, lvQuery, interactionId, userId);
    }

    /**
     * Writes both columns of the user's row in one parameterized update. logoutAgent passes null
     * and "-1" here.
     */
    public void updateRNSettingsForAgent(final Long tenantId, final Long userId, final String externalUserId, final String rnChatId) {
        LOGGER.debug("externalUserId[{}] rnChatId[{}] Agent[{}]", externalUserId, rnChatId, userId);
        String lvQuery = "UPDATE users SET externalUserId = ?, rightNowChatId = ? WHERE id = ?";
        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        sccDS.updateSCCWithQuery(tenantId, lvQuery, externalUserId, rnChatId, userId);
    }

    /**
     * Takes assigned email items keyed by id, plus a quoted, parenthesized id list. It fetches
     * each item's latest reply time, then starts a requeue timer for every item that has no reply
     * or was assigned after its last reply, provided both its pushback interval and profile id are
     * positive. A started-requeue-timer event carrying the interval is sent for each timer.
     */
    public static void checkAndPushInteractions(final Long tenantId, final Long userId, final Map<String, AutoPushItem> items, final String itemIds) {
        try {
            //check with data in db, when was last email response time
            String lvQuery = "SELECT parentId, max(replyTime) as rt FROM socialitemsreplies WHERE parentId IN " + itemIds + " group by parentid";
            final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
            List<ItemReplyTime> replies = sccDS.getItemReplyTime(tenantId, lvQuery);

            //set last reply times
            for (ItemReplyTime reply : replies) {
                AutoPushItem autoPushItem = items.get(reply.getItemId());
                if (autoPushItem != null) {
                    autoPushItem.setReplyTime(reply.getReplyTime());
                }
            }

            //check if interactions have replies
            for (Map.Entry<String, AutoPushItem> entry : items.entrySet()) {
                AutoPushItem autoPushItem = entry.getValue();
                String interactionId = autoPushItem.getItemId();
                LOGGER.debug("ReplyTime[{}] - AssignedTime[{}]", autoPushItem.getReplyTime(), autoPushItem.getAssignedTime());
                //has response after assigned time?
                if (autoPushItem.getReplyTime() == null || autoPushItem.getAssignedTime() > autoPushItem.getReplyTime()) {
                    // For example, an item assigned at 1000 with its last reply at 900, or with no
                    // reply, qualifies. A reply at 1200 means it was answered after assignment, so
                    // it gets no timer.
                    int pushbackInterval = autoPushItem.getAutoPushbackInterval();
                    if ((pushbackInterval > 0) && (autoPushItem.getProfileId() > 0)) {
                        JSONObject parameters = new JSONObject();
                        JSONObject header2 = new JSONObject();
                        header2.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
                        parameters.put("header", header2);
                        parameters.put("action", 1);
                        parameters.put("interactionId", interactionId);
                        parameters.put("userId", userId);
                        parameters.put("tenantId", tenantId);
                        parameters.put("groupId", -1);
                        parameters.put("mediaType", MediaType.EMAIL.getId());
                        parameters.put("profileId", autoPushItem.getProfileId());
                        Five9Task task = new Five9InteractionRequeueTask(tenantId, parameters, interactionId);
                        // The timer key is the item id, an underscore and the user id: item a1 for
                        // user 5 gives a1_5, the same key checkInteractionsAndCancelTimer cancels.
                        Five9Timer.getInstance().startTimer(interactionId + '_' + userId, task, pushbackInterval, false);

                        // Send Kafka Event about expiration timer for this interaction.
                        KafkaEventGenerator.getInstance().sendInteractionStartedRequeueTimerEvent(tenantId, InteractionSearch.getItemAlone(tenantId, interactionId, false), pushbackInterval);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

    }

    /**
     * Start auto-pushback requeue timers for the agent's assigned, unanswered EMAIL items that have no reply
     * after their assigned time.
     *
     * @param tenantId
     * @param userId
     */
    public static void trackAssignedEmailInteractions(final Long tenantId, final Long userId) {
        try {
            // get all assigned email interactions for this agent with autopushbacks that haven't been removed
            String lvQuery = "SELECT s.id, s.title, s.profileid, s.assignedTime, e.autoPushbackInterval "
                    + "FROM socialitems s INNER JOIN mailaccounts e ON s.profileid = e.profileid "
                    + "WHERE s.tenantId = ? AND s.mediatype = " + MediaType.EMAIL.getId() + " AND s.workedById = ? "
                    + "AND s.wasResponded = 0 AND e.enableAutoPushback=1";
            final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
            List<AutoPushItem> autoPushItems = sccDS.getAutoPushItem(tenantId, lvQuery, userId, false);
            // Builds the IN list of quoted item ids while indexing the items by id and skipping
            // null rows; for example, items a1 and b2 give ('a1','b2'). haveItems places the
            // commas and prevents the reply query from running with an empty ().
            StringBuilder itemIds = new StringBuilder();
            itemIds.append("(");
            boolean haveItems = false;
            Map<String, AutoPushItem> items = new HashMap<>();
            for (AutoPushItem item : autoPushItems) {
                if (item != null) {
                    LOGGER.debug("item: {}", item);
                    items.put(item.getItemId(), item);
                    if (haveItems) {
                        itemIds.append(",'").append(item.getItemId()).append("'");
                    } else {
                        itemIds.append("'").append(item.getItemId()).append("'");
                    }
                    haveItems = true;
                }
            }
            itemIds.append(")");
            if (haveItems) {
                checkAndPushInteractions(tenantId, userId, items, itemIds.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

    }

    // cancel auto-pushback timers of the agent's assigned, unanswered EMAIL items
    private void trackAssignedEmailInteractionsCancelTimer(final Long tenantId, final Long userId) {
        // Same selection as trackAssignedEmailInteractions plus the autoPushback4LoggedinUsers
        // column. Items where that value is 1 are left out, so their timers keep running after
        // login, while every other qualifying item has its timer cancelled.
        try {
            // get all assigned email interactions for this agent with autopushbacks that haven't been removed

            String lvQuery = "SELECT s.id, s.title, s.profileid, s.assignedTime, e.autoPushbackInterval, e.autoPushback4LoggedinUsers "
                    + "FROM socialitems s INNER JOIN mailaccounts e ON s.profileid = e.profileid "
                    + "WHERE s.tenantId = ? AND s.mediatype = " + MediaType.EMAIL.getId() + " AND s.workedById = ? "
                    + "AND s.wasResponded = 0 AND e.enableAutoPushback=1";

            final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
            List<AutoPushItem> autoPushItems = sccDS.getAutoPushItem(tenantId, lvQuery, userId, true);
            StringBuilder itemIds = new StringBuilder();
            itemIds.append("(");
            boolean haveItems = false;
            Map<String, AutoPushItem> items = new HashMap<>();
            for (AutoPushItem item : autoPushItems) {
                if (item != null && item.getAutoPushback4LoggedinUsers() != 1) {
                    LOGGER.debug("item: {}", item);
                    items.put(item.getItemId(), item);
                    if (haveItems) {
                        itemIds.append(",'").append(item.getItemId()).append("'");
                    } else {
                        itemIds.append("'").append(item.getItemId()).append("'");
                    }
                    haveItems = true;
                }
            }
            itemIds.append(")");
            if (haveItems) {
                checkInteractionsAndCancelTimer(tenantId, userId, items, itemIds.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

    }

    public static void checkInteractionsAndCancelTimer(final Long tenantId, final Long userId, final Map<String, AutoPushItem> items, final String itemIds) {
        // Applies the same reply-time test as checkAndPushInteractions: items answered after
        // assignment are left alone, and the timer of every other item is cancelled.
        try {
            //check with data in db, when was last email response time
            String lvQuery = "SELECT parentId, max(replyTime) as rt FROM socialitemsreplies WHERE parentId IN " + itemIds + " group by parentid";
            final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
            List<ItemReplyTime> replies = sccDS.getItemReplyTime(tenantId, lvQuery);

            //set last reply times
            for (ItemReplyTime reply : replies) {
                AutoPushItem autoPushItem = items.get(reply.getItemId());
                if (autoPushItem != null) {
                    autoPushItem.setReplyTime(reply.getReplyTime());
                }
            }
            for (Map.Entry<String, AutoPushItem> entry : items.entrySet()) {
                AutoPushItem autoPushItem = entry.getValue();
                if (autoPushItem.getReplyTime() == null || autoPushItem.getAssignedTime() > autoPushItem.getReplyTime()) {
                    LOGGER.debug("itemId[{}] title[{}] ", autoPushItem.getItemId(), autoPushItem.getTitle());
                    // String plus char plus Long concatenates left to right, so item a1 for user 5
                    // yields a1_5, matching the key used when the timer was started.
                    String interactionTimeTaskId = autoPushItem.getItemId() + '_' + userId;
                    Five9Timer.getInstance().cancelTimer(interactionTimeTaskId);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Overwrites the user's usersfilter row if it is not deleted. It sets the supplied filters,
     * ACD types and signature, stores the JSON arrays as strings and stamps the modification time
     * in epoch seconds. profileId, refreshRate and the single-value filter columns are always
     * written as -1, and includeMine as 1. Returns 1 when SCCDataService reports success,
     * otherwise 0.
     */
    public static int updateUserSettingsInDB(final Long tenantId, final Long userId,
            int isFiFO, Long dateRangeStart, Long dateRangeEnd, Long lockByUserId,
            Long lockByDate, int autoLock, int sortInfluence, JSONArray dispositions,
            JSONArray clusters, JSONArray profiles, JSONArray spams, JSONArray priorities,
            JSONArray sentiments, int chatACDtype, int emailACDtype, int socialACDtype,
            int onlineWorkitemACDtype, int offlineWorkitemACDtype, int caseACDtype, int smsACDtype, int signatureEnabled,
            String signature) {
        // update SCC database  
        String lvQuery = " UPDATE usersfilter "
                + "SET isFIFO=?,daterangeStart=?, daterangeEnd=?,"
                + "profileId=?,refreshRate=?, dispositionId = ?, clusterId = ?, isSpam = ?, isSentiment = ?, priority = ?, "
                + "includeMine = ?, modificationTime = ?, lockByUserId = ?, lockByDate = ?, autoLock = ?, sortInfluence =?,  "
                + "dispositions = ?, clusters = ?, profiles = ?, spams = ?, priorities = ?, sentiments=?, chatACDtype = ?,"
                + " emailACDtype =? ,socialACDtype =?, onlineWorkitemACDtype =?, offlineWorkitemACDtype =?, caseACDtype =?, smsACDtype =?,"
                + " signatureEnabled = ?, signature = ? "
                + "WHERE id = ? AND deletionTime = 0";

        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        // Arguments follow the placeholder order exactly. Adding a column to the SQL means adding
        // its value at the same position here.
        boolean status = sccDS.updateSCCWithQuery(tenantId, lvQuery, isFiFO, dateRangeStart, dateRangeEnd,
                -1, -1, -1, -1, -1, -1, -1, 1, System.currentTimeMillis() / 1000, lockByUserId, lockByDate,
                autoLock, sortInfluence, dispositions.toString(), clusters.toString(),
                profiles.toString(), spams.toString(), priorities.toString(), sentiments.toString(), chatACDtype, emailACDtype,
                socialACDtype, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype, signatureEnabled, signature, userId);

        return status ? 1 : 0;
    }

    // queue the Agent Status update for the database
    public int changeStatusInDatabase(final Agent pAgent, final long statusId) {
        // Returns 1 whether or not anything was queued. While the flag is off the status is not
        // recorded at all, so turning it on later does not replay earlier changes.
        if (!agentStatusUpdateEnabled) {
            return 1;
        }

        LOGGER.debug("Agent email[{}] statusId[{}]", pAgent.getEmail(), statusId);

        updateAgentStatusAsync(pAgent.getTenantId(), pAgent.getId(), statusId);

        return 1;
    }

    // update Agent status in agent object in memory
    private void updateAgentStatus(final Agent agent, final long status) {
        // Writes to the instance stored in agentMap rather than to the argument. When both are the
        // same object, as for agents obtained through getAgent, the caller sees the change too.
        // Nothing is written when the tenant has no map.
        if (agent == null) {
            return;
        }

        // check if there is any agent in this tenant
        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(agent.getTenantId());

        // check if user exists
        if (mapOfAgentsInTenant != null) {
            Agent lvAgent = mapOfAgentsInTenant.get(agent.getId());
            lvAgent.setCurrentStatus(status);
        }
    }

    /**
     * Recomputes a non-final status from open database items, checking chat, email, case, SMS,
     * then any media type below chat, and the first match wins. If none match, an agent whose
     * current status is 0 or below -1 becomes 0, and any other becomes 1. The result is sent as a
     * ready-channels event, stored in memory, sent to the ACD, queued for the database and
     * broadcast.
     */
    public void updateCurrentStatusOfAgent(final Agent agent) {
        LOGGER.debug("Update Agent[{}] status:  current status[{}] ", agent.getId(), agent.getCurrentStatus());

        // do not change the status
        if (agent.getCurrentStatus() == 1
                || agent.getCurrentStatus() == -1020
                || agent.getCurrentStatus() == -5000
                || agent.getCurrentStatus() == -1000) {
            // The four statuses 1, -1020, -5000 and -1000 are kept unchanged, and no event or
            // message is sent for them.
            LOGGER.debug("Agent final status[{}]", agent.getCurrentStatus());
            return;
        }

        // For example, an agent at -2000 with no open items reaches the last branch and becomes 0,
        // while an agent at -1, or at a positive status other than 1, ends at 1.
        long lvStatus = 1;

        if (agentHasOpenItems(agent, MediaType.CHAT.getId())) {
            // agent has open chats
            lvStatus = -3000;
        } else if (agentHasOpenItems(agent, MediaType.EMAIL.getId())) {
            // agent has open emails
            lvStatus = -4000;
        } else if (agentHasOpenItems(agent, MediaType.CASE.getId())) {
            // agent has open cases
            lvStatus = -7000;
        } else if (agentHasOpenItems(agent, MediaType.SMS.getId())) {
            // agent has open SMS items
            lvStatus = -8000;
        } else if (!SccAppContextUtil.getService(SCCDataService.class).getOpenItems(agent.getTenantId(),
                "SELECT id FROM socialitems WHERE tenantid = ? AND workedbyid = ? AND wasResponded = 0 AND mediatype < ?",
                agent.getId(), MediaType.CHAT.getId()).isEmpty()) {
            // agent has open social items
            lvStatus = -2000;
        } else if (agent.getCurrentStatus() == 0 || agent.getCurrentStatus() < -1) {   //previously available or on item status-> available
            // agent has no open items and been previously available
            LOGGER.debug("no open items and previously available or On Items");
            lvStatus = 0;
        }

        //KafakaEvents
        KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(agent.getTenantId(),
                IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId()), agent.getReadyChannel(lvStatus));

        LOGGER.debug("Agent final status[{}]", lvStatus);

        // Update agent status in local maps
        updateAgentStatus(agent, lvStatus);

        // send update status flow to ACD as well as the agent status itself
        Messaging.getInstance().sendACDMessage(agent.getTenantId(), agent.toJSONACD(null).toString());
        changeStatusInDatabase(agent, lvStatus);

        // The broadcast reads agent.getCurrentStatus() rather than lvStatus, so it carries the new
        // value only when agent is the same object that updateAgentStatus changed in agentMap.
        getInstance().sendAgentStatusToAllAgents(agent.getTenantId(), agent.getCurrentStatus(), agent.getId());
    }

    /*
        Verify if an agent has open items of the given media type
     */
    private boolean agentHasOpenItems(final Agent pAgent, int mediaType) {
        // Each call runs one query, so updateCurrentStatusOfAgent can issue up to five in sequence
        // before it settles on a status.
        LOGGER.debug("mediatType [{}]", mediaType);

        String lvQuery = "SELECT id FROM socialitems WHERE tenantid = ? AND workedbyid = ? AND wasResponded = 0 AND mediatype = ?";
        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        List<String> ids = sccDS.getOpenItems(pAgent.getTenantId(), lvQuery, pAgent.getId(), mediaType);
        return !ids.isEmpty();
    }

    public int updateOnVideo(Agent pAgent, int videoStatus) {
        // Returns 1 when SCCDataService reports success, otherwise 0. logoutAgent calls it with 0.
        LOGGER.debug("changeOnVideo [{}]", videoStatus);

        final SCCDataService sccDS = SccAppContextUtil.getService(SCCDataService.class);
        boolean status = sccDS.updateSCCWithQuery(pAgent.getTenantId(), SQL_UPDATE_ONVIDEO, videoStatus, pAgent.getId());
        return status ? 1 : 0;
    }

    public Agent getLongestWaitAgentSinceLastInteraction(long tenantId, int mediaType) {
        // Scans the tenant's in-memory agents for the available one with the smallest
        // last-assigned timestamp. The timestamp test runs first, so Utilities.isAgentAvailable is
        // only asked about agents that would beat the current best, and the strict comparison
        // keeps the first agent found among equal timestamps. For example, timestamps 50, 20 (not
        // available) and 30 pick the agent at 30. Returns null when none is available or the
        // tenant has no map.
        Long minTimestamp = Long.MAX_VALUE;
        Agent agentWithLongestWaitTime = null;

        // check if there is any agent in this tenant
        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(tenantId);
        if (mapOfAgentsInTenant == null) {
            LOGGER.debug("No Agents logged In for this tenant");
            return null;
        }

        for ( Map.Entry<Long, Agent> agentEntry : mapOfAgentsInTenant.entrySet() )
        {
            Long currentTimestamp = agentEntry.getValue().getLastInteractionAssignedTime();
            if (currentTimestamp < minTimestamp) {
                if(Utilities.isAgentAvailable(agentEntry.getValue(), tenantId, mediaType))
                {
                    minTimestamp = currentTimestamp;
                    agentWithLongestWaitTime = agentEntry.getValue();
                }
            }
        }

        return agentWithLongestWaitTime;
    }
    
    // retrieve SCC agent from Vcc agent id
    public Agent getAgentSccIdFromVccId(final Long tenantId, final Long vccUserId){
    // check if there is any agent in this tenant
        Map<Long, Agent> mapOfAgentsInTenant = this.agentMap.get(tenantId);

        // Tenant has no agents logged in
        if (mapOfAgentsInTenant == null) {
            LOGGER.debug("No Agents logged In for this tenant: VccuserId[{}]", vccUserId.toString());
            return null;
        }

        // Linear search by VCC-side user id with a numeric comparison, since the Long argument is
        // unboxed. Returns the first match.
        for (Agent agent : mapOfAgentsInTenant.values()) {
            if (agent.getFive9UserId() == vccUserId.longValue()) {
                return agent;
            }
        }

        // if we reach this point then the user Id specified is not in the map
        LOGGER.debug("Agent with this ID is not logged into system:  VccuserId[{}]", vccUserId.toString());

        return null;
    }
    
    // map the SCC internal MediaTypes to the ACD MediaTypes
    public static int getACDMediaType(int type)
    {
        // Maps MediaType ids to the constants above: chat to 2, email to 3, case to 6, any other
        // id below chat's id to social 1, and everything else to -1.
        int mediaType = -1;
        switch (MediaType.getMediaTypeFromInt(type))
        {
            case CHAT:
                mediaType = Agents.MEDIA_TYPE_CHAT;
                break;
            case EMAIL:
                mediaType = Agents.MEDIA_TYPE_EMAIL;
                break;
            case CASE:
                mediaType = Agents.MEDIA_TYPE_CASE;
                break;
            default:
                if (type < MediaType.CHAT.getId())
                    mediaType = Agents.MEDIA_TYPE_SOCIAL;
                break;                
        }
        return mediaType;
    }

    // Feature flag for persisting agent status updates
    public void setAgentStatusUpdateEnabled(final boolean agentStatusUpdateEnabled) {
        // Controls both changeStatusInDatabase and commitAgentStatusChange. Turning it off leaves
        // already queued statuses in place until it is turned back on and a commit runs.
        this.agentStatusUpdateEnabled = agentStatusUpdateEnabled;
    }


}
