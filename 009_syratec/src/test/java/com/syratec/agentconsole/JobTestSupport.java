package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.fail;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * What every job test shares: the one started program (one application context for the suite), RabbitMQ as its
 * callers use it, and the databases of stubs/hosts for reading what the program wrote.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class JobTestSupport {

    protected static final long TENANT = 1L;
    protected static final String AGENT_REQUESTS = "five9.AgentRequests.1";
    protected static final String TO_USER = "TO_USER_TENANT.1";
    protected static final String TO_SUPERVISOR = "TO_SUPERVISOR_TENANT.1";
    protected static final String TENANT_REQUESTS = "five9.TenantRequests.1";
    protected static final String ACD_REQUESTS = "five9.ACDRequests_1";
    protected static final long TIMEOUT_MS = 15000;

    private static Connection connection;

    @Autowired
    protected TenantsService tenantsService;

    @Autowired
    protected TestRestTemplate rest;

    protected final JdbcTemplate scc = jdbc("scc");
    protected final JdbcTemplate vccMain = jdbc("vcc_main");
    protected final JdbcTemplate vccCust = jdbc("vcc_cust_1");

    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    private static JdbcTemplate jdbc(String database) {
        return new JdbcTemplate(new DriverManagerDataSource(
                "jdbc:mysql://127.0.0.1:3306/" + database + "?useSSL=false", "agentconsole", "agentconsole"));
    }

    private static synchronized Connection connection() throws Exception {
        if (connection == null || !connection.isOpen()) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost("127.0.0.1");
            connection = factory.newConnection();
        }
        return connection;
    }

    /**
     * Waits until the program owns the seeded tenant and listens to its exchanges: the tenant is listed before its
     * queues are bound, so an empty mandatory message is sent until the broker no longer returns it.
     */
    @BeforeEach
    void waitForTenant() throws Exception {
        for (int i = 0; i < 300 && !tenantsService.getMyTenantIds().contains(TENANT); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 300 && !bound(AGENT_REQUESTS); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean bound(String exchange) throws Exception {
        Channel channel = connection().createChannel();
        try {
            java.util.concurrent.atomic.AtomicBoolean returned = new java.util.concurrent.atomic.AtomicBoolean();
            channel.addReturnListener(r -> returned.set(true));
            channel.confirmSelect();
            channel.exchangeDeclare(exchange, "topic", true);
            channel.basicPublish(exchange, "", true, null, "{}".getBytes(StandardCharsets.UTF_8));
            channel.waitForConfirmsOrDie(5000);
            return !returned.get();
        } finally {
            channel.close();
        }
    }

    @AfterEach
    void closeChannels() throws Exception {
        for (Channel channel : channels) {
            if (channel.isOpen()) {
                channel.close();
            }
        }
        channels.clear();
    }

    /** Publishes a JSON message to a topic exchange, as the program's callers do. */
    protected void publish(String exchange, JSONObject message) throws Exception {
        Channel channel = connection().createChannel();
        try {
            channel.exchangeDeclare(exchange, "topic", true);
            channel.basicPublish(exchange, "", null, message.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            channel.close();
        }
    }

    /** A message as the agent UI or chat client sends it: {header: {msgType, tenantId, userId}, body}. */
    protected static JSONObject request(MessageType type, long userId, JSONObject body) {
        JSONObject header = new JSONObject().put("msgType", type.getMsgId()).put("tenantId", TENANT).put("userId", userId);
        return new JSONObject().put("header", header).put("body", body);
    }

    /** Sends a request of the agent UI or chat client to the tenant's agent exchange. */
    protected void send(MessageType type, long userId, JSONObject body) throws Exception {
        publish(AGENT_REQUESTS, request(type, userId, body));
    }

    /** Starts collecting what the program publishes on an exchange with a routing key pattern ("#" for all). */
    protected Inbox listen(String exchange, String routingKey) throws Exception {
        Channel channel = connection().createChannel();
        channels.add(channel);
        channel.exchangeDeclare(exchange, "topic", true);
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, exchange, routingKey);
        Inbox inbox = new Inbox();
        channel.basicConsume(queue, true, (tag, delivery) -> inbox.messages.add(
                new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8))), tag -> { });
        return inbox;
    }

    /** Collects one user's messages on TO_USER_TENANT.1 (a chat customer's "user" is its chat id). */
    protected Inbox listenToUser(Object userId) throws Exception {
        return listen(TO_USER, "tenant.1_user." + userId);
    }

    /** The chat client's request on the seeded profile (add fields, or put another profileName, for a variant). */
    protected static JSONObject chatRequest() {
        return new JSONObject().put("profileName", "Local profile")
                .put("author", new JSONObject().put("name", "Bo Customer").put("email", "bo@localhost"));
    }

    /** The chat front end's bare row, then the chat client's request with the body. */
    protected void requestChat(String chatId, JSONObject body) throws Exception {
        scc.update("INSERT INTO socialitems (id, tenantId) VALUES (?, ?)", chatId, TENANT);
        send(MessageType.MSG_CHAT_CLIENT_REQUEST, -1, body.put("interactionId", chatId));
    }

    /** A chat requested with the body under a fresh id; returns the id. */
    protected String requestChat(JSONObject body) throws Exception {
        String chatId = UUID.randomUUID().toString();
        requestChat(chatId, body);
        return chatId;
    }

    /** A chat requested with the body; returns its ACD item once the program queued it (as seen on acd). */
    protected JSONObject queuedChat(Inbox acd, JSONObject body) throws Exception {
        String chatId = requestChat(body);
        return acd.await("the chat's ACD item", m -> chatId.equals(m.optString("itemId")));
    }

    /** A chat of the seeded profile as the chat client starts it; returns its id once the program queued it. */
    protected String newChat() throws Exception {
        return queuedChat(listen(ACD_REQUESTS, "#"), chatRequest()).getString("itemId");
    }

    /** The agent as the front end logs it in: its activelogins row (skill 1), then MSG_AGENT_LOGIN; the reply. */
    protected JSONObject login(long agent, Inbox toAgent) throws Exception {
        activeLogin(agent);
        return sendLogin(agent, toAgent);
    }

    /** The front end's activelogins row of an agent logged into skill 1. */
    protected void activeLogin(long agent) {
        scc.update("REPLACE INTO activelogins (userId, tenantId, `groups`, creationTime) VALUES (?, ?, '[1]', ?)",
                agent, TENANT, System.currentTimeMillis() / 1000);
    }

    /** MSG_AGENT_LOGIN to the seeded VCC skill 501 for a new session; the reply. */
    protected JSONObject sendLogin(long agent, Inbox toAgent) throws Exception {
        send(MessageType.MSG_AGENT_LOGIN, agent, new JSONObject().put("groups", new JSONArray().put(501)).put("isNewSession", 1));
        return toAgent.await(MessageType.MSG_AGENT_LOGIN);
    }

    /** Logs the agent in; returns its inbox. */
    protected Inbox loggedIn(long agent) throws Exception {
        Inbox toAgent = listenToUser(agent);
        login(agent, toAgent);
        return toAgent;
    }

    /** The ACD (senderType 1) assigns an item of the seeded profile and skill to an agent. */
    protected void acdAssigns(String itemId, long agent) throws Exception {
        String email = scc.queryForObject("SELECT email FROM users WHERE id = ?", String.class, agent);
        publish(AGENT_REQUESTS, new JSONObject().put("msgType", MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT.getMsgId())
                .put("senderType", 1).put("tenantId", TENANT).put("userId", agent).put("userEmail", email)
                .put("itemId", itemId).put("profileId", 1).put("groupId", 1));
    }

    /** The ACD assigns the item; returns once the agent is told and the item is worked by it. */
    protected void assigned(String itemId, long agent, Inbox toAgent) throws Exception {
        acdAssigns(itemId, agent);
        toAgent.await("the assignment of " + itemId, m -> m.optJSONObject("context") != null && m.getJSONObject("context")
                .optInt("messageId") == MessageType.MSG_AID_ASSIGN_ITEM.getMsgId() && m.toString().contains(itemId));
        await("the item worked by " + agent, () -> Long.valueOf(agent).equals(
                scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, itemId)));
    }

    /** An inbound email's rows as the mail service writes them: open, unassigned, seeded profile, in the skill. */
    protected String inboundEmail(long groupId, long startTime) {
        String id = UUID.randomUUID().toString();
        String messageId = "<" + id + "@localhost>";
        scc.update("INSERT INTO socialitems (id, tenantId, profileId, groupId, socialItemId, title, author, authorAccount, "
                + "datePublished, mediaType, submediaType, relevancy, startTime, workedById, wasResponded, source) "
                + "VALUES (?, ?, 1, ?, ?, 'Order 42', 'Ann Customer', 'ann@localhost', ?, ?, 0, 50, ?, 0, 0, 'Email')",
                id, TENANT, groupId, messageId, String.valueOf(startTime), MediaType.EMAIL.getId(), startTime);
        scc.update("INSERT INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationtime, fullData) "
                + "VALUES (?, ?, ?, 1, ?, ?)", id, TENANT, messageId, startTime,
                "[{\"id\":1,\"bodyType\":2,\"textBodyPart\":\"Where is my order?\",\"validFile\":1}]");
        return id;
    }

    /** An inbound email in skill 1 as the mail service stores and announces it; returns once the program queued it. */
    protected String newEmail() throws Exception {
        String id = inboundEmail(1, System.currentTimeMillis() / 1000);
        Inbox acd = listen(ACD_REQUESTS, "#");
        publish(AGENT_REQUESTS, new JSONObject().put("msgType", MessageType.SFGW_IS_AC_NEW_INTERACTION.getMsgId())
                .put("tenantId", TENANT).put("interactionId", id));
        acd.await("the email's ACD item", m -> id.equals(m.optString("itemId")));
        return id;
    }

    /** Sets chat profile settings as the admin console writes them, runs the test, then sets them back. */
    protected void withChatProfile(String settings, String restore, ThrowingRunnable test) throws Exception {
        scc.update("UPDATE chatprofiles SET " + settings + " WHERE id = 1");
        try {
            test.run();
        } finally {
            scc.update("UPDATE chatprofiles SET " + restore + " WHERE id = 1");
        }
    }

    protected interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Waits until a condition on the program's state holds. */
    protected static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Messages received on one binding, in order. */
    public static class Inbox {
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        /** The first message that matches, waiting for it. */
        public JSONObject await(String what, Predicate<JSONObject> match) throws Exception {
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (System.currentTimeMillis() < end) {
                for (JSONObject message : messages) {
                    if (match.test(message)) {
                        return message;
                    }
                }
                Thread.sleep(50);
            }
            return fail("timed out waiting for " + what + "; received " + messages);
        }

        /** The first program message ({context: {messageId}, payLoad}) of a type. */
        public JSONObject await(MessageType type) throws Exception {
            return await(type.name(), m -> m.optJSONObject("context") != null
                    && m.getJSONObject("context").optInt("messageId") == type.getMsgId());
        }

        /** Whether no message of the type arrives within the given time. */
        public boolean none(MessageType type, long millis) throws Exception {
            Thread.sleep(millis);
            return messages.stream().noneMatch(m -> m.optJSONObject("context") != null
                    && m.getJSONObject("context").optInt("messageId") == type.getMsgId());
        }
    }
}
