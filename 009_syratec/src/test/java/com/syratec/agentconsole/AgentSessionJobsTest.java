/*
 * Drives the running program through its message broker and database to check agent login and
 * logout, status changes and stored settings. Each test takes the tenant's lowest-id user with
 * role 1 as the agent. It opens its inboxes before sending a request, so no reply can slip past,
 * then awaits matching messages sent to the agent, to the ACD request exchange and to the voice
 * side's status queue. Database effects are polled rather than read once, since they land after
 * the broker messages. The status queue gets its own broker connection, which is stored in a field
 * and closed after every test.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.syratec.text.common.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 7-9: login and logout, agent status, agent settings. */
class AgentSessionJobsTest extends JobTestSupport {

    /**
     * statusesDirect consumes this queue by name rather than through an exchange listener, so it
     * sees exactly what the voice side would read.
     */
    private static final String STATUSES_DIRECT = "five9.AGENT_STATUSES_DIRECT";

    /**
     * Set only when a test calls statusesDirect; it stays null otherwise, hence the null check in
     * closeStatuses.
     */
    private Connection statusesConnection;

    /**
     * Closing the connection also closes its channel and auto-ack consumer, so a later test's
     * consumer on the same queue does not share deliveries with a leftover one.
     */
    @AfterEach
    void closeStatuses() throws Exception {
        if (statusesConnection != null) {
            statusesConnection.close();
        }
    }

    private Map<String, Object> agent() {
        // queryForMap throws unless exactly one row comes back, so the seeded data must hold at
        // least one such user; LIMIT 1 keeps it to one.
        return scc.queryForMap("SELECT id, five9userId FROM users WHERE tenantId = 1 AND role = 1 ORDER BY id LIMIT 1");
    }

    private Map<String, Object> skill() {
        // The login test expects this lowest-id skill of tenant 1 to be the first group in the
        // agent's ACD status.
        return scc.queryForMap("SELECT id, five9Id FROM `groups` WHERE tenantId = 1 ORDER BY id LIMIT 1");
    }

    /** The voice side's durable queue of agent statuses, emptied of older messages. */
    private Inbox statusesDirect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        // Kept in the field so that closeStatuses can close it after the test.
        statusesConnection = factory.newConnection();
        Channel channel = statusesConnection.createChannel();
        // queueDeclare succeeds on an existing queue only when the flags match: durable, not
        // exclusive, not auto-delete. Changing them makes the broker close the channel.
        channel.queueDeclare(STATUSES_DIRECT, true, false, false, null);
        // Purging before consuming means only statuses published from here on can satisfy an
        // await.
        channel.queuePurge(STATUSES_DIRECT);
        Inbox inbox = new Inbox();
        // With auto-ack, each delivery leaves the queue as soon as it arrives. Each body is
        // decoded as UTF-8 and must parse as a JSON object.
        channel.basicConsume(STATUSES_DIRECT, true, (tag, delivery) -> inbox.messages.add(
                new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8))), tag -> { });
        return inbox;
    }

    private long agentId() {
        // Goes through Number so the id works whether the driver maps the column to Integer or
        // Long.
        return ((Number) agent().get("id")).longValue();
    }

    private static JSONObject acdStatus(Inbox acd, long agent, String what, String key, Object value) throws Exception {
        // Compares the field as strings, so int 7, long 7 and "7" all match value 7. A missing key
        // reads as "null" and matches nothing but a value whose string form is "null".
        return acd.await(what, m -> m.optInt("msgType") == MessageType.ACD_RECV_AGENT_STATUS.getMsgId()
                && m.optLong("id") == agent && String.valueOf(value).equals(String.valueOf(m.opt(key))));
    }

    private static boolean hasStatusOf(JSONObject message, Object vccUserId) {
        // A missing statuses array yields false, but a missing payLoad throws from getJSONObject.
        JSONArray statuses = message.getJSONObject("payLoad").optJSONArray("statuses");
        for (int i = 0; statuses != null && i < statuses.length(); i++) {
            // Compared as strings, so a numeric voice-side user id such as 1001 matches the
            // entry's userId "1001".
            if (String.valueOf(vccUserId).equals(statuses.getJSONObject(i).optString("userId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void loginAndLogoutReachTheAgentTheAcdAndTheVoiceSide() throws Exception {
        long agent = agentId();
        // All three inboxes are opened before the login request is sent.
        Inbox toAgent = listenToUser(agent);
        Inbox acd = listen(ACD_REQUESTS, "#");
        Inbox statuses = statusesDirect();

        // Status 1 in the login answer's payLoad marks success.
        assertEquals(1, login(agent, toAgent).getJSONObject("payLoad").getInt("status"));
        JSONObject status = acdStatus(acd, agent, "the agent's status to the ACD", "tenantId", TENANT);
        assertEquals(((Number) skill().get("id")).longValue(), status.getJSONArray("groups").getLong(0));
        // The entry is matched by the agent's voice-side user id, not by its own id.
        statuses.await("the agent's statuses to the voice side", m -> hasStatusOf(m, agent().get("five9userId")));

        send(MessageType.MSG_AGENT_LOGOUT, agent, new JSONObject());
        // The agent's own logout echo carries eventReason 1 in its context.
        assertEquals(1, toAgent.await(MessageType.MSG_AGENT_LOGOUT).getJSONObject("context").getInt("eventReason"));
        acdStatus(acd, agent, "the logged-out status to the ACD", "currentStatus", -1020);
    }

    @Test
    void statusChangesReachTheAcdTheVoiceSideAndTheDatabase() throws Exception {
        long agent = agentId();
        loggedIn(agent);
        Inbox acd = listen(ACD_REQUESTS, "#");
        Inbox statuses = statusesDirect();

        // Status 0 must show up in the ACD message as manualStatus 0 and in users.currentStatusId.
        send(MessageType.MSG_AGENT_CHANGE_STATUS, agent, new JSONObject().put("statusId", 0));
        acdStatus(acd, agent, "ready to the ACD", "manualStatus", 0);
        statuses.await("the ready status to the voice side", m -> hasStatusOf(m, agent().get("five9userId")));
        await("users.currentStatusId 0", () -> Long.valueOf(0).equals(
                scc.queryForObject("SELECT currentStatusId FROM users WHERE id = ?", Long.class, agent)));

        send(MessageType.MSG_AGENT_CHANGE_STATUS, agent, new JSONObject().put("statusId", 7));
        // For statusId 7, the ACD message carries manualStatus 7 and currentStatus 1.
        assertEquals(1, acdStatus(acd, agent, "not ready to the ACD", "manualStatus", 7).getInt("currentStatus"));
        await("users.currentStatusId 7", () -> Long.valueOf(7).equals(
                scc.queryForObject("SELECT currentStatusId FROM users WHERE id = ?", Long.class, agent)));

        // This request type reaches the ACD as the isBusyOnCall flag rather than as manualStatus.
        // statusId 3 sets the flag to 1, and statusId 0 clears it back to 0.
        send(MessageType.MSG_AGENT_VCC_STATUS, agent, new JSONObject().put("statusId", 3));
        acdStatus(acd, agent, "busy on call to the ACD", "isBusyOnCall", 1);
        send(MessageType.MSG_AGENT_VCC_STATUS, agent, new JSONObject().put("statusId", 0));
        acdStatus(acd, agent, "free from the call to the ACD", "isBusyOnCall", 0);
    }

    @Test
    void loginOfAnUnknownUserAndStatusChangeWithoutStatusIdAnswerStatusZero() throws Exception {
        // nanoTime may be negative, so nanoTime % 99999 lies between -99998 and 99998 and the id
        // falls between 800002 and 999998.
        long unknown = 900000L + System.nanoTime() % 99999;
        assertEquals(0, sendLogin(unknown, listenToUser(unknown)).getJSONObject("payLoad").getInt("status"));

        long agent = agentId();
        Inbox toAgent = loggedIn(agent);
        // The empty body carries no statusId, and the answer's status of 0 is what the test
        // asserts.
        send(MessageType.MSG_AGENT_CHANGE_STATUS, agent, new JSONObject());
        assertEquals(0, toAgent.await(MessageType.MSG_AGENT_CHANGE_STATUS).getJSONObject("payLoad").getInt("status"));
    }

    @Test
    void settingsAndExternalIdsAreStored() throws Exception {
        long agent = agentId();
        Inbox toAgent = loggedIn(agent);

        // The list settings go out as strings that hold JSON arrays, not as JSON arrays, and are
        // stored and read back as those strings.
        send(MessageType.MSG_AGENT_SET_SETTINGS, agent, new JSONObject().put("isFIFO", 0).put("sortInfluence", 2)
                .put("dispositions", "[5]").put("profiles", "[1]").put("spams", "[]").put("clusters", "[]")
                .put("priorities", "[3]").put("sentiments", "[]").put("chatACDType", 1).put("emailACDType", 2));
        try {
            assertEquals(1, toAgent.await(MessageType.MSG_AGENT_SET_SETTINGS).getJSONObject("payLoad").getInt("status"));
            Map<String, Object> filter = scc.queryForMap("SELECT * FROM usersfilter WHERE id = ?", agent);
            // The driver returns isFIFO as a Boolean, so the 0 sent reads back as false.
            assertEquals(false, filter.get("isFIFO"));
            assertEquals("[5]", filter.get("dispositions"));
            assertEquals("[3]", filter.get("priorities"));
            // The column is chatACDtype while the request key is chatACDType. Spring's queryForMap
            // keys the row case-insensitively, so either spelling would find it.
            assertEquals(1, ((Number) filter.get("chatACDtype")).intValue());
            assertEquals(2, ((Number) filter.get("emailACDtype")).intValue());
        } finally {
            // The agent sets its seeded settings back, which the other tests' item searches rest on.
            toAgent.messages.clear();
            // The restored values are isFIFO 1, sortInfluence 0, every list empty and every
            // media's ACD type 2.
            JSONObject seeded = new JSONObject().put("isFIFO", 1).put("sortInfluence", 0);
            for (String list : new String[] {"dispositions", "profiles", "spams", "clusters", "priorities", "sentiments"}) {
                seeded.put(list, "[]");
            }
            for (String media : new String[] {"chatACDType", "emailACDType", "socialACDType", "onlineWorkitemACDType",
                    "offlineWorkitemACDtype", "caseACDType", "smsACDType"}) {
                seeded.put(media, 2);
            }
            send(MessageType.MSG_AGENT_SET_SETTINGS, agent, seeded);
            // Waiting for this answer keeps the restore from racing the external-id request that
            // follows.
            toAgent.await(MessageType.MSG_AGENT_SET_SETTINGS);
        }

        // nanoTime makes the value differ between runs, so an earlier run's stored id cannot
        // satisfy the assertion.
        String external = "ext-" + System.nanoTime();
        send(MessageType.MSG_AGENT_SET_EXTERNAL_USERID, agent,
                new JSONObject().put("externalUserId", external).put("rightNowChatId", 77));
        assertEquals(1, toAgent.await(MessageType.MSG_AGENT_SET_EXTERNAL_USERID).getJSONObject("payLoad").getInt("status"));
        Map<String, Object> user = scc.queryForMap("SELECT externalUserId, rightNowChatId FROM users WHERE id = ?", agent);
        assertEquals(external, user.get("externalUserId"));
        // Read through Number because the column may map to Integer or Long.
        assertEquals(77L, ((Number) user.get("rightNowChatId")).longValue());
    }
}
