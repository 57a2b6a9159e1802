package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.agentconsole.model.ErrorCodes;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 11-16: offer, accept, reject, the ACD's own messages, cherry picking and auto requeue. The test plays the ACD:
 * it reads the program's requests on five9.ACDRequests_1 and answers on five9.AgentRequests.1 with senderType 1.
 * Chats are started by the chat client after the front end's bare socialitems row; the agent logs in after the
 * front end's activelogins row.
 */
class AcdJobsTest extends JobTestSupport {

    private long agent;
    private String agentEmail;
    private long supervisor;
    private long profileId;
    private long groupId;
    private Inbox acd;
    private Inbox agentInbox;

    @BeforeEach
    void loginAgent() throws Exception {
        Map<String, Object> user = scc.queryForMap("SELECT id, email FROM users WHERE tenantId = ? AND role = 1 ORDER BY id LIMIT 1", TENANT);
        agent = ((Number) user.get("id")).longValue();
        agentEmail = (String) user.get("email");
        supervisor = scc.queryForObject("SELECT id FROM users WHERE tenantId = ? AND role = 2 ORDER BY id LIMIT 1", Long.class, TENANT);
        Map<String, Object> profile = scc.queryForMap("SELECT id, groupId FROM profiles WHERE tenantId = ? ORDER BY id LIMIT 1", TENANT);
        profileId = ((Number) profile.get("id")).longValue();
        groupId = ((Number) profile.get("groupId")).longValue();
        acd = listen(ACD_REQUESTS, "#");
        agentInbox = listenToUser(agent);
        login(agent, agentInbox);
    }

    /** Job 11: the agent locks an offered chat, the ACD grants it. */
    @Test
    void acceptOfferedItem() throws Exception {
        String chat = newChat();
        Inbox all = listen(TENANT_REQUESTS, "#");
        Inbox customer = listenToUser(chat);
        int chatsBefore = currentChats();

        send(MessageType.MSG_AGENT_LOCK_INTERACTION, agent, new JSONObject().put("interactionId", chat).put("type", 1));
        acd.await("cherry pick request", m -> is(m, MessageType.ACD_RECV_CHERRY_PICK_ITEM, chat) && m.getLong("userId") == agent);
        // Without a type, the agent's own mode for chats (seeded 2, offered by the ACD) decides.
        send(MessageType.MSG_AGENT_LOCK_INTERACTION, agent, new JSONObject().put("interactionId", chat));
        acd.await("offer accept", m -> is(m, MessageType.ACD_RECV_OFFER_ITEM_ACCEPT, chat) && m.getLong("userId") == agent);

        fromAcd(MessageType.ACD_SEND_CHERRY_PICK_ITEM_SUCCESS, chat, agent, new JSONObject().put("mediaType", MediaType.CHAT.getId()));
        all.await("lock broadcast", m -> about(m, MessageType.MSG_AGENT_LOCK_INTERACTION, chat));
        agentInbox.await("lock to the agent", m -> about(m, MessageType.MSG_AGENT_LOCK_INTERACTION, chat));
        customer.await(MessageType.MSG_CHAT_AGENT_ACCEPT);
        assertEquals(chatsBefore + 1, currentChats());
    }

    /** Job 11: the ACD refuses the lock because another agent holds the item. */
    @Test
    void lockFailsWhenAnotherAgentHoldsTheItem() throws Exception {
        String chat = newChat();
        fromAcd(MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT, chat, supervisor, new JSONObject());
        await("owner written", () -> Long.valueOf(supervisor).equals(workedBy(chat)));

        JSONObject error = toAgent(MessageType.ACD_SEND_CHERRY_PICK_ITEM_FAILED, chat,
                new JSONObject().put("offeredToId", supervisor), MessageType.MSG_AGENT_LOCK_INTERACTION);
        assertEquals(ErrorCodes.INTERACTION_LOCKED_BY_ANOTHER_AGENT, error.getJSONObject("payLoad").getInt("errorCode"));
        assertEquals(supervisor, error.getJSONObject("payLoad").getLong("offeredToId"));
    }

    /**
     * Job 12: a reject for a system reason only tells the ACD; the agent's own reject also sets it refused and sends
     * the VCC refuse.
     */
    @Test
    void rejectOfferedItem() throws Exception {
        Inbox vcc = listen("five9.AGENT_STATUSES", "#");
        String chat = newChat();

        send(MessageType.MSG_PREVIEW_REJECT_ITEM, agent, new JSONObject().put("interactionId", chat).put("reason", 1));
        acd.await("system reject", m -> is(m, MessageType.ACD_RECV_OFFER_ITEM_REJECT, chat) && m.getInt("reason") == 1);
        Thread.sleep(1000);
        assertTrue(acd.messages.stream().noneMatch(this::isRefusedStatus), "no refused status");
        assertTrue(vcc.none(MessageType.MSG_AGENT_VCC_REFUSE_INTERACTION, 0), "no VCC refuse");

        send(MessageType.MSG_AGENT_REJECT_AID_ITEM, agent, new JSONObject().put("interactionId", chat).put("reason", 0));
        acd.await("agent reject", m -> is(m, MessageType.ACD_RECV_OFFER_ITEM_REJECT, chat) && m.getInt("reason") == 0);
        acd.await("refused status", m -> isRefusedStatus(m));
        vcc.await(MessageType.MSG_AGENT_VCC_REFUSE_INTERACTION);
    }

    /** Job 13: the ACD offers a chat, refuses it, offers it again and assigns it. */
    @Test
    void acdOffersRefusesAndAssigns() throws Exception {
        String chat = newChat();
        Inbox customer = listenToUser(chat);

        toAgent(MessageType.ACD_SEND_FROM_OFFER_ITEM_TO_AGENT, chat, new JSONObject(), MessageType.MSG_AID_OFFER_ITEM);
        toAgent(MessageType.ACD_SEND_FROM_REFUSE_ITEM_TO_AGENT, chat, new JSONObject().put("reason", 0), MessageType.MSG_AID_REJECT_ITEM);
        toAgent(MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT, chat, new JSONObject(), MessageType.MSG_AID_ASSIGN_ITEM);
        await("owner written", () -> Long.valueOf(agent).equals(workedBy(chat)));
        customer.await(MessageType.MSG_CHAT_AGENT_ACCEPT);
    }

    /**
     * Job 14: sync asks each logged-in agent's status; a timeout asks the interaction service for the item's status;
     * the wait time reaches the chat customer.
     */
    @Test
    void acdSyncAndWaitTime() throws Exception {
        String chat = newChat();
        Inbox customer = listenToUser(chat);

        fromAcd(MessageType.ACD_SEND_FROM_SYNC_AGENTS_STATUS, null, agent, new JSONObject());
        acd.await("agent status", m -> m.optInt("msgType") == MessageType.ACD_RECV_AGENT_STATUS.getMsgId() && m.optLong("id") == agent);

        long vccAgent = scc.queryForObject("SELECT five9userId FROM users WHERE id = ?", Long.class, agent);
        fromAcd(MessageType.ACD_SEND_FROM_INTERACTION_TIMEOUT, chat, agent, new JSONObject());
        await("status check at the interaction service", () -> StandIns.httpRequests().stream().anyMatch(r ->
                r.getString("method").equals("PATCH")
                && r.getString("path").matches("/interaction/orgs/\\d+/users/" + vccAgent + "/workitems/statuscheck")
                && r.getString("body").contains(chat)));

        fromAcd(MessageType.ACD_SEND_FROM_ESTIMATED_WAIT_TIME, chat, agent, new JSONObject().put("waitTime", 30));
        String wait = scc.queryForList("SELECT waitMessage FROM chatprofiles WHERE id = ?", String.class, profileId)
                .stream().filter(t -> t != null && !t.isBlank()).findFirst().orElse("Please wait").trim();
        customer.await("wait message", m -> about(m, MessageType.MSG_CHAT_CLIENT_REQUEST, null) && m.toString().contains(wait));
    }

    /** Job 15: two items published for cherry picking reach the ACD; the flush sends the totals to the agent. */
    @Test
    void publishForCherryPicking() throws Exception {
        String first = newChat();
        String second = newChat();
        acd.messages.clear();
        emailMode(1);
        try {
            for (String chat : new String[] {first, second}) {
                send(MessageType.MSG_OFFER_CHERRY_PICKING_INTERACTION, agent, new JSONObject().put("interactionId", chat).put("groupId", groupId));
                acd.await("item for " + chat, m -> is(m, MessageType.ACD_RECV_ITEM_STATUS, chat));
            }
            // Items published this way count under email (media 3) in the totals.
            await("totals", () -> agentInbox.messages.stream()
                    .filter(m -> about(m, MessageType.NEW_CHERRY_INTERACTION_STATS, null))
                    .mapToInt(m -> total(m, MediaType.EMAIL)).sum() >= 2);
        } finally {
            emailMode(2);
        }
    }

    /** Job 16: an assigned chat whose profile requeues goes back to the queue when the timer fires. */
    @Test
    void autoRequeue() throws Exception {
        Map<String, Object> saved = scc.queryForMap("SELECT enableChatRequeue, chatRequeueIdleTime FROM chatprofiles WHERE id = ?", profileId);
        // The profile's requeue setting, as the admin tool writes it.
        scc.update("UPDATE chatprofiles SET enableChatRequeue = 1, chatRequeueIdleTime = 1 WHERE id = ?", profileId);
        try {
            String chat = newChat();
            Inbox all = listen(TENANT_REQUESTS, "#");
            Inbox customer = listenToUser(chat);
            fromAcd(MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT, chat, agent, new JSONObject());
            customer.await(MessageType.MSG_CHAT_AGENT_ACCEPT);

            all.await("transfer broadcast", m -> about(m, MessageType.MSG_AGENT_TRX_TO_GROUP, chat));
            customer.await(MessageType.MSG_AGENT_TRX_TO_GROUP);
            await("item back in the queue", () -> acd.messages.stream().filter(m -> is(m, MessageType.ACD_RECV_ITEM_STATUS, chat)).count() == 2);
            assertEquals(0L, workedBy(chat));
            await("requeue row", () -> requeues(chat) == 1);
        } finally {
            scc.update("UPDATE chatprofiles SET enableChatRequeue = ?, chatRequeueIdleTime = ? WHERE id = ?",
                    saved.get("enableChatRequeue"), saved.get("chatRequeueIdleTime"), profileId);
        }
    }

    /**
     * Job 16: an assigned email whose pushback timer fires goes back to the queue; one the agent has replied to since
     * it was assigned stays. The test sends the timer's message itself: the mail account's interval is in minutes.
     */
    @Test
    void emailPushback() throws Exception {
        String replied = inboundEmail(groupId, System.currentTimeMillis() / 1000);
        String unreplied = inboundEmail(groupId, System.currentTimeMillis() / 1000);
        Inbox all = listen(TENANT_REQUESTS, "#");
        for (String email : new String[] {replied, unreplied}) {
            toAgent(MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT, email, new JSONObject(), MessageType.MSG_AID_ASSIGN_ITEM);
            await("owner written", () -> Long.valueOf(agent).equals(workedBy(email)));
        }
        long campaign = scc.queryForObject("SELECT five9ProfileId FROM profiles WHERE id = ?", Long.class, profileId);
        send(MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY, agent,
                new JSONObject().put("interactionId", replied).put("replyMsg", "Done.").put("profileId", campaign));
        agentInbox.await("reply saved", m -> about(m, MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY, replied));

        pushbackTimerFires(replied);
        pushbackTimerFires(unreplied);
        all.await("transfer broadcast", m -> about(m, MessageType.MSG_AGENT_TRX_TO_GROUP, unreplied));
        agentInbox.await("terminate", m -> about(m, MessageType.MSG_INTERACTION_TERMINATE, unreplied));
        acd.await("email back in the queue", m -> is(m, MessageType.ACD_RECV_ITEM_STATUS, unreplied));
        assertEquals(0L, workedBy(unreplied));
        await("requeue row", () -> requeues(unreplied) == 1);
        Thread.sleep(500);
        assertEquals(agent, workedBy(replied));
        assertEquals(0, requeues(replied));
    }

    /** The message the pushback timer (Five9InteractionRequeueTask) sends for an email of the agent. */
    private void pushbackTimerFires(String email) throws Exception {
        publish(AGENT_REQUESTS, new JSONObject()
                .put("header", new JSONObject().put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId()))
                .put("action", 1).put("interactionId", email).put("userId", agent).put("tenantId", TENANT).put("groupId", -1)
                .put("mediaType", MediaType.EMAIL.getId()).put("profileId", profileId));
    }

    private int requeues(String item) {
        return scc.queryForObject("SELECT COUNT(*) FROM itemrequeue WHERE itemId = ? AND userId = ?", Integer.class, item, agent);
    }

    /** The agent picks its mode for emails in its settings (1 cherry picking, 2 offered by the ACD; others stay 2). */
    private void emailMode(int mode) throws Exception {
        JSONObject settings = new JSONObject().put("isFIFO", 1).put("emailACDType", mode);
        for (String list : new String[] {"dispositions", "clusters", "profiles", "spams", "priorities", "sentiments"}) {
            settings.put(list, "[]");
        }
        for (String media : new String[] {"chatACDType", "socialACDType", "onlineWorkitemACDType", "caseACDType", "smsACDType",
                "offlineWorkitemACDtype"}) {
            settings.put(media, 2);
        }
        agentInbox.messages.clear();
        send(MessageType.MSG_AGENT_SET_SETTINGS, agent, settings);
        agentInbox.await(MessageType.MSG_AGENT_SET_SETTINGS);
    }

    /** A chat of the seeded profile, queued: its item seen on the test's ACD inbox. */
    @Override
    protected String newChat() throws Exception {
        return queuedChat(acd, chatRequest()).getString("itemId");
    }

    /** A message as the ACD sends it. */
    private void fromAcd(MessageType type, String itemId, long userId, JSONObject fields) throws Exception {
        JSONObject message = new JSONObject(fields.toString()).put("msgType", type.getMsgId()).put("senderType", 1)
                .put("tenantId", TENANT).put("userId", userId).put("userEmail", agentEmail)
                .put("profileId", profileId).put("groupId", groupId);
        if (itemId != null) {
            message.put("itemId", itemId);
        }
        publish(AGENT_REQUESTS, message);
    }

    /** The ACD's message about the chat for the agent, and what the program tells the agent about it. */
    private JSONObject toAgent(MessageType acdType, String chat, JSONObject fields, MessageType reply) throws Exception {
        fromAcd(acdType, chat, agent, fields);
        return agentInbox.await(reply.name(), m -> about(m, reply, chat));
    }

    /** The agent's chat count as the program reports it to the ACD on a sync. */
    private int currentChats() throws Exception {
        acd.messages.clear();
        fromAcd(MessageType.ACD_SEND_FROM_SYNC_AGENTS_STATUS, null, agent, new JSONObject());
        return acd.await("agent status", m -> m.optInt("msgType") == MessageType.ACD_RECV_AGENT_STATUS.getMsgId()
                && m.optLong("id") == agent).getInt("currentChats");
    }

    private Long workedBy(String chat) {
        return scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, chat);
    }

    private boolean isRefusedStatus(JSONObject m) {
        return m.optInt("msgType") == MessageType.ACD_RECV_AGENT_STATUS.getMsgId() && m.optLong("id") == agent
                && m.optLong("currentStatus") == -5000L;
    }

    private static boolean is(JSONObject acdMessage, MessageType type, String itemId) {
        return acdMessage.optInt("msgType") == type.getMsgId() && itemId.equals(acdMessage.optString("itemId"));
    }

    /** A program message of the type, about the interaction when one is given. */
    private static boolean about(JSONObject m, MessageType type, String interactionId) {
        JSONObject context = m.optJSONObject("context");
        if (context == null || context.optInt("messageId") != type.getMsgId()) {
            return false;
        }
        return interactionId == null || m.toString().contains(interactionId);
    }

    private static int total(JSONObject stats, MediaType media) {
        JSONArray body = stats.getJSONObject("payLoad").getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
            if (body.getJSONObject(i).getInt("mediaType") == media.getId()) {
                return Math.max(0, body.getJSONObject(i).getInt("total"));
            }
        }
        return 0;
    }
}
