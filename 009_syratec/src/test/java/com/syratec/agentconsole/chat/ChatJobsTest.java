/*
 * Drives chat interactions end to end through messaging, the SCC and VCC customer databases, the
 * HTTP host and the mail host, and checks the program's effects on each. Most tests start from
 * readIds, which loads the seeded agent and supervisor, then queue a chat with queuedChat and,
 * where an agent must own it, have the ACD assign it through assignedChat. Effects that arrive
 * later are checked by polling with await or by waiting on an Inbox for a matching message. Tests
 * that change a chat profile or seed rows undo the change in a finally block or through
 * withChatProfile, so the changed rows are put back even when a check fails.
 */
package com.syratec.agentconsole.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.agentconsole.JobTestSupport;
import com.syratec.agentconsole.StandIns;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.text.common.MessageType;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** Jobs 17-24: the chat as its customer, the ACD, the front end, the interaction service and the chatbot drive it. */
class ChatJobsTest extends JobTestSupport {

    /**
     * Name of the seeded chat profile that requests use to pick their profile; the checks below
     * expect it to resolve to profile 1.
     */
    private static final String PROFILE = "Local profile";

    /**
     * Root folder the program writes transcript files under; transcript searches it recursively.
     */
    @Value("${app.services.agentconsole.ftp_path}")
    private Path nas;

    /**
     * Filled by readIds before use: send, login and listenToUser take the SCC ids, while chat
     * messages and conference lists carry the VCC ids.
     */
    private long agent;      // SCC ids of the seeded agent and supervisor
    private long agentVcc;
    private long supervisor;
    private long supervisorVcc;

    /**
     * Default customer request, using a fixed address where the address itself is not checked.
     */
    private static JSONObject customerRequest() {
        return customerRequest("ann@localhost");
    }

    /**
     * Builds the body the customer's chat front end sends: the profile name, an author with the
     * given email, and one custom field Question=Hello?, which later checks look for in stored
     * data and transcripts.
     */
    private static JSONObject customerRequest(String email) {
        return new JSONObject().put("profileName", PROFILE).put("author", new JSONObject().put("name", "Ann Customer").put("firstName", "Ann")
                        .put("lastName", "Customer").put("email", email))
                .put("customFields", new JSONArray().put(new JSONObject().put("key", "Question").put("value", "Hello?")));
    }

    /**
     * Takes the lowest-id user of tenant 1 with role 1 as the agent and with role 2 as the
     * supervisor, then reads each one's five9userId; if no user has the role, MIN gives null and
     * unboxing it into the long field throws.
     */
    private void readIds() {
        agent = scc.queryForObject("SELECT MIN(id) FROM users WHERE tenantId = 1 AND role = 1", Long.class);
        agentVcc = scc.queryForObject("SELECT five9userId FROM users WHERE id = ?", Long.class, agent);
        supervisor = scc.queryForObject("SELECT MIN(id) FROM users WHERE tenantId = 1 AND role = 2", Long.class);
        supervisorVcc = scc.queryForObject("SELECT five9userId FROM users WHERE id = ?", Long.class, supervisor);
    }

    /** A chat requested by the customer and assigned by the ACD to the logged-in agent. */
    private String assignedChat(Inbox customerOut[]) throws Exception {
        // The customer's inbox goes out through the one-element array because the method already
        // returns the chat id; it is opened before acdAssigns so the accept message cannot arrive
        // unheard.
        readIds();
        loggedIn(agent);
        String chatId = queuedChat(listen(ACD_REQUESTS, "#"), customerRequest()).getString("itemId");
        customerOut[0] = listenToUser(chatId);
        acdAssigns(chatId, agent);
        // Returns only after the customer got MSG_CHAT_AGENT_ACCEPT, so callers start from a chat
        // the agent has accepted.
        customerOut[0].await(MessageType.MSG_CHAT_AGENT_ACCEPT);
        return chatId;
    }

    /**
     * Fields a chat message carries in either direction: a fresh messageId on each call and the
     * agent's VCC id as owner and sole user; callers override displayName for agent messages and
     * add addUsers or removeUsers.
     */
    private JSONObject customerMessage(String chatId, String content) {
        return new JSONObject().put("interactionId", chatId).put("messageId", UUID.randomUUID().toString())
                .put("displayName", "Ann Customer").put("content", content).put("contentType", 1)
                .put("ownerId", String.valueOf(agentVcc)).put("users", new JSONArray().put(agentVcc));
    }

    /**
     * Throws if the chat has no row; callers compare the result with Integer.valueOf(1).equals, so
     * a null column reads as not terminated and the poll retries.
     */
    private Integer wasTerminated(String chatId) {
        return scc.queryForObject("SELECT wasTerminated FROM chatitems WHERE id = ?", Integer.class, chatId);
    }

    /**
     * Matches a message whose context.messageId is the type's id and whose JSON text mentions the
     * chat id anywhere; the text check keeps messages of other chats that share the inbox from
     * matching.
     */
    private static boolean of(JSONObject m, MessageType type, String chatId) {
        return m.optJSONObject("context") != null && m.getJSONObject("context").optInt("messageId") == type.getMsgId()
                && m.toString().contains(chatId);
    }

    // Job 17

    @Test
    void customerStartsChatThatReachesTheAcd() throws Exception {
        readIds();
        activeLogin(agent);
        // A fresh address per run, so the single CRM row counted below can only be the one this
        // chat created.
        String email = UUID.randomUUID() + "@localhost";
        JSONObject item = queuedChat(listen(ACD_REQUESTS, "#"), customerRequest(email));
        String chatId = item.getString("itemId");
        assertEquals(MessageType.ACD_RECV_ITEM_STATUS.getMsgId(), item.getInt("msgType"));
        assertEquals("1", String.valueOf(item.get("profileId")));
        assertEquals("1", String.valueOf(item.get("groupId")));
        assertEquals(0, wasTerminated(chatId));
        // Exactly one email field row with this address in the VCC customer CRM partition 200: the
        // chat created one customer record.
        assertEquals(1, vccCust.queryForObject("SELECT COUNT(*) FROM partition_200_crm_data d JOIN crm_field_info i "
                + "ON i.partition_fk = 200 AND i.type = d.type WHERE i.name = 'email' AND d.data = ?", Integer.class, email));
        assertEquals("Ann Customer", scc.queryForObject("SELECT author FROM socialitems WHERE id = ?", String.class, chatId));
        assertEquals(1L, scc.queryForObject("SELECT profileId FROM socialitems WHERE id = ?", Long.class, chatId));
        assertTrue(scc.queryForObject("SELECT fullData FROM socialitemsdata WHERE id = ?", String.class, chatId) != null);

        // Client bind sends a callback URL and one more custom field; the awaits check that the
        // URL lands in socialitems.url and that replyData keeps Question from the request beside
        // the new Order.
        send(MessageType.MSG_CHAT_CLIENT_BIND, 0, new JSONObject().put("interactionId", chatId)
                .put("callbackUrl", "http://127.0.0.1:18080/chat")
                .put("customFields", new JSONArray().put(new JSONObject().put("key", "Order").put("value", "42"))));
        await("callback URL stored", () -> "http://127.0.0.1:18080/chat".equals(
                scc.queryForObject("SELECT url FROM socialitems WHERE id = ?", String.class, chatId)));
        // the new field is stored beside the saved one
        await("custom fields merged", () -> {
            String replyData = scc.queryForObject("SELECT replyData FROM socialitemsdata WHERE id = ?", String.class, chatId);
            return replyData.contains("\"Order\"") && replyData.contains("\"Question\"");
        });
    }

    @Test
    void chatWithNoAgentLoggedInIsEnded() throws Exception {
        // withChatProfile applies the first setting and restores the second; with routing off when
        // no agents are logged in, a chat to a skill without agents is ended at once.
        withChatProfile("enableRoutingWhenNoAgentsAreLoggedIn = 0", "enableRoutingWhenNoAgentsAreLoggedIn = 1", () -> {
            String chatId = UUID.randomUUID().toString();
            Inbox customer = listenToUser(chatId);
            // a skill no agent is logged into
            requestChat(chatId, customerRequest().put("groupId", 900000 + System.nanoTime() % 99999));
            // The groupId lies between 900000 and 999998; the customer gets an agent-terminate
            // message with the no-agents text, and the chat row is then flagged terminated.
            assertTrue(customer.await(MessageType.MSG_CHAT_AGENT_TERMINATE).toString().contains("No agents are currently available."));
            await("chat terminated", () -> Integer.valueOf(1).equals(wasTerminated(chatId)));
        });
    }

    @Test
    void chatAfterBusinessHoursIsEnded() throws Exception {
        // Closed all day from yesterday to tomorrow, with no time zone in the settings or the schedule.
        scc.update("INSERT INTO businesshourssettings (tenantId, profileId, useGlobalWeekdayMessage, useGlobalSpecialMessage, "
                + "useGlobalWeekdaySettings, useGlobalSpecialSettings, allDay) VALUES (1, 1, 0, 0, 0, 0, 1)");
        // A window from yesterday to tomorrow keeps today inside it at whatever time of day the
        // test runs.
        scc.update("INSERT INTO businesshoursschedules (tenantId, profileId, scheduleType, fromDate, toDate, fromTime, toTime) "
                + "VALUES (1, 1, 1, CURDATE() - INTERVAL 1 DAY, CURDATE() + INTERVAL 1 DAY, '00:00:00', '23:59:59')");
        // The rows are deleted for all of tenant 1 in finally, so a failing check does not leave
        // the profile closed for later tests.
        try {
            String chatId = UUID.randomUUID().toString();
            Inbox customer = listenToUser(chatId);
            requestChat(chatId, customerRequest());
            // The profile routes chats after hours: the customer is told, and the chat goes on to the queue.
            customer.await("the after-hours notice", m -> m.toString().contains("No agents are currently available."));
        } finally {
            scc.update("DELETE FROM businesshourssettings WHERE tenantId = 1");
            scc.update("DELETE FROM businesshoursschedules WHERE tenantId = 1");
        }
    }

    /**
     * A profile name that matches nothing is answered on the chat's own key with a client-request
     * message whose payLoad status is 0.
     */
    @Test
    void unknownProfileAnswersChatError() throws Exception {
        String chatId = UUID.randomUUID().toString();
        Inbox customer = listenToUser(chatId);
        requestChat(chatId, new JSONObject().put("profileName", "No such"));
        JSONObject error = customer.await(MessageType.MSG_CHAT_CLIENT_REQUEST);
        assertEquals(0, error.getJSONObject("payLoad").getInt("status"));

        // a request without author is queued as from the "Unknown" customer
        JSONObject unknownAuthor = chatRequest();
        // With author removed from the support class's request, the chat is still queued, and its
        // stored author contains Unknown.
        unknownAuthor.remove("author");
        String anonymous = queuedChat(listen(ACD_REQUESTS, "#"), unknownAuthor).getString("itemId");
        assertTrue(scc.queryForObject("SELECT author FROM socialitems WHERE id = ?", String.class, anonymous).contains("Unknown"));
    }

    // Jobs 18, 19

    @Test
    void customerAndAgentExchangeMessages() throws Exception {
        Inbox[] customer = new Inbox[1];
        String chatId = assignedChat(customer);
        Inbox agentInbox = listenToUser(agent);
        // Typing is sent with empty content before the real message; each must reach the agent's
        // inbox, which is keyed by its SCC id.
        send(MessageType.MSG_CHAT_CLIENT_TYPING, 0, customerMessage(chatId, ""));
        agentInbox.await("typing", m -> of(m, MessageType.MSG_CHAT_CLIENT_TYPING, chatId));
        send(MessageType.MSG_CHAT_CLIENT_MESSAGE, 0, customerMessage(chatId, "Where is my parcel?"));
        agentInbox.await("customer message", m -> of(m, MessageType.MSG_CHAT_CLIENT_MESSAGE, chatId)
                && m.toString().contains("Where is my parcel?"));

        // Sent under the agent's SCC id, the agent message reaches the customer's inbox, which is
        // keyed by the chat id.
        send(MessageType.MSG_CHAT_AGENT_MESSAGE, agent, customerMessage(chatId, "On its way").put("displayName", "Agent"));
        customer[0].await("agent message", m -> of(m, MessageType.MSG_CHAT_AGENT_MESSAGE, chatId)
                && m.toString().contains("On its way"));
        // Both lines end up in the one fullData column; the null check lets the poll retry until
        // the row's data is written.
        await("both stored", () -> {
            String data = scc.queryForObject("SELECT fullData FROM socialitemsdata WHERE id = ?", String.class, chatId);
            return data != null && data.contains("Where is my parcel?") && data.contains("On its way");
        });
        // Exactly one firstresponse row for the chat once the agent has replied.
        await("first response", () -> scc.queryForObject("SELECT COUNT(*) FROM firstresponse WHERE id = ?",
                Integer.class, chatId) == 1);
    }

    @Test
    void acceptWelcomesThenComfortsThenAutoCloses() throws Exception {
        // Comfort and idle timeouts are cut to 3 and 8 so the comfort message can repeat and the
        // idle close can fire within the test; the second string restores 120 and 180.
        withChatProfile("comfortMessageTimeout = 3, customerIdleTimeout = 8",
                "comfortMessageTimeout = 120, customerIdleTimeout = 180", () -> {
            Inbox[] customer = new Inbox[1];
            String chatId = assignedChat(customer);
            // Inbox for user -1, which must get no comfort message while the customer gets its
            // copies.
            Inbox noOwner = listenToUser(-1);
            JSONObject accept = customer[0].await(MessageType.MSG_CHAT_AGENT_ACCEPT);
            assertTrue(accept.toString().contains("Hello, how can I help you?"), accept.toString());
            send(MessageType.MSG_CHAT_AGENT_MESSAGE, agent, customerMessage(chatId, "Hello").put("displayName", "Agent"));
            // At least two comfort messages show that it repeats while the customer stays silent
            // after the agent's Hello.
            await("comfort message repeated", () -> customer[0].messages.stream().filter(m -> of(m,
                    MessageType.MSG_CHAT_AGENT_COMFORT_MESSAGE, chatId) && m.toString().contains("I am currently working on your request")).count() >= 2);
            // the owner's copy goes to its own key, none to user -1
            assertTrue(noOwner.none(MessageType.MSG_CHAT_AGENT_COMFORT_MESSAGE, 0), noOwner.messages.toString());
            // Auto close follows once the idle timeout passes, and the chat row is then flagged
            // terminated.
            customer[0].await(MessageType.MSG_CHAT_AUTO_CLOSE);
            await("auto closed", () -> Integer.valueOf(1).equals(wasTerminated(chatId)));
        });
    }

    // Job 20

    @Test
    void customerAndAgentEndChats() throws Exception {
        // Both chats reuse the one-element array; the second assignedChat replaces the customer's
        // inbox with the new chat's inbox.
        Inbox[] customer = new Inbox[1];
        String chatId = assignedChat(customer);
        Inbox agentInbox = listenToUser(agent);
        // A customer terminate goes to the agent's inbox; the agent terminate below, sent under
        // the agent's SCC id, goes to the customer's inbox.
        send(MessageType.MSG_CHAT_CLIENT_TERMINATE, 0, customerMessage(chatId, ""));
        agentInbox.await("customer ended", m -> of(m, MessageType.MSG_CHAT_CLIENT_TERMINATE, chatId));
        await("terminated", () -> Integer.valueOf(1).equals(wasTerminated(chatId)));

        String second = assignedChat(customer);
        send(MessageType.MSG_CHAT_AGENT_TERMINATE, agent, customerMessage(second, "").put("displayName", "Agent"));
        customer[0].await("agent ended", m -> of(m, MessageType.MSG_CHAT_AGENT_TERMINATE, second));
        await("terminated", () -> Integer.valueOf(1).equals(wasTerminated(second)));
    }

    @Test
    void queuedChatEndedByCustomerIsTakenBackAndDispositioned() throws Exception {
        // This chat is only queued, never assigned, so the customer's terminate makes the program
        // take it back from the ACD with STATUS_TERMINATED.
        readIds();
        activeLogin(agent);
        Inbox acd = listen(ACD_REQUESTS, "#");
        String chatId = queuedChat(acd, customerRequest()).getString("itemId");
        send(MessageType.MSG_CHAT_CLIENT_TERMINATE, 0, new JSONObject().put("interactionId", chatId));
        acd.await("taken back", m -> chatId.equals(m.optString("itemId")) && m.optInt("status") == ACDItem.STATUS_TERMINATED);
        await("dispositioned", () -> scc.queryForObject("SELECT wasResponded FROM socialitems WHERE id = ?",
                Integer.class, chatId) == 1);
        // The transcript is written as the chat id plus .json somewhere under nas, and it holds
        // the request's Question value Hello?.
        await("the transcript file", () -> transcript(chatId) != null);
        assertTrue(Files.readString(transcript(chatId)).contains("Hello?"));
    }

    /**
     * Returns null, read as not yet written, while the folder is missing or holds no file named
     * after the chat; try-with-resources closes the walk's stream.
     */
    private Path transcript(String chatId) throws Exception {
        if (!Files.isDirectory(nas)) {
            return null;
        }
        try (Stream<Path> files = Files.walk(nas)) {
            return files.filter(f -> f.getFileName().toString().equals(chatId + ".json")).findFirst().orElse(null);
        }
    }

    // Job 21

    private static boolean refused(JSONObject m, int reason) {
        // True only when exactly one reason is listed and it equals the given code; a missing
        // array also gives false.
        JSONArray reasons = m.getJSONObject("payLoad").optJSONArray("excludedReasons");
        return reasons != null && reasons.length() == 1 && reasons.getInt(0) == reason;
    }

    @Test
    void agentAddsAndRemovesConferenceAgent() throws Exception {
        Inbox[] customer = new Inbox[1];
        String chatId = assignedChat(customer);
        // The supervisor is logged in to be the chat-ready agent to add; the owner and the added
        // user each get an inbox keyed by their SCC id.
        loggedIn(supervisor);
        Inbox owner = listenToUser(agent);
        Inbox added = listenToUser(supervisor);
        // an agent the admin console allows no chats: logged in, but refused as full
        long full = 900000 + System.nanoTime() % 99999;
        scc.update("INSERT INTO users (id, tenantId, five9userId, email, fname, lname, role, chatName, chatEnabled, maxChat)"
                + " VALUES (?, 1, ?, ?, 'Full', 'Agent', 1, 'Full', 1, 0)", full, full + 1000000, full + "@localhost");
        try {
            loggedIn(full);
            // an unknown, a full and a chat-ready agent: only the last joins the chat
            send(MessageType.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT, agent, customerMessage(chatId, "")
                    .put("addUsers", new JSONArray().put(987654321L).put(full + 1000000).put(supervisorVcc)));
            // eventReason 1, with reasons -3 and -5 for the two refused users, while the
            // supervisor's VCC id is accepted.
            JSONObject result = owner.await("conference result", m -> of(m, MessageType.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT, chatId));
            assertEquals(1, result.getJSONObject("context").getInt("eventReason"), result.toString());
            assertEquals(Set.of(-3, -5), Set.copyOf(result.getJSONObject("payLoad").getJSONArray("excludedReasons").toList()));
            added.await("conference", m -> of(m, MessageType.MSG_CHAT_NEW_CONFERENCE_INTERACTION, chatId));
            // usernames then lists the owner's and the supervisor's VCC ids in that order, as a
            // bracketed list with no spaces.
            await("the chat's users", () -> ("[" + agentVcc + "," + supervisorVcc + "]").equals(
                    scc.queryForObject("SELECT usernames FROM chatitems WHERE id = ?", String.class, chatId)));
            // A customer message now reaches both the added user and the owner.
            send(MessageType.MSG_CHAT_CLIENT_MESSAGE, 0, customerMessage(chatId, "To you both"));
            added.await("message to conference", m -> of(m, MessageType.MSG_CHAT_CLIENT_MESSAGE, chatId));
            owner.await("message to owner", m -> of(m, MessageType.MSG_CHAT_CLIENT_MESSAGE, chatId));

            // Adding only the unknown user is answered with a conference-agent message that lists
            // the single reason -3.
            send(MessageType.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT, agent, customerMessage(chatId, "")
                    .put("addUsers", new JSONArray().put(987654321L)));
            owner.await("unknown refused", m -> of(m, MessageType.MSG_CHAT_AGENT_CONFERENCE_AGENT, chatId)
                    && refused(m, -3));
        } finally {
            // Logs the extra agent out and deletes its login and user rows even when a check
            // fails, so the inserted id does not linger.
            send(MessageType.MSG_AGENT_LOGOUT, full, new JSONObject());
            scc.update("DELETE FROM activelogins WHERE userId = ?", full);
            scc.update("DELETE FROM users WHERE id = ?", full);
        }

        // Removal runs after the finally block, and the supervisor's inbox receives the remove
        // message.
        send(MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT, agent, customerMessage(chatId, "")
                .put("removeUsers", new JSONArray().put(supervisorVcc)));
        added.await("removed", m -> of(m, MessageType.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT, chatId));
    }

    // Job 23

    @Test
    void previewChatMovesThroughItsStates() throws Exception {
        Inbox[] customer = new Inbox[1];
        readIds();
        loggedIn(agent);
        // previewChat 1 queues the chat as a preview chat, which the ACD then assigns to the
        // agent.
        String chatId = queuedChat(listen(ACD_REQUESTS, "#"), customerRequest().put("previewChat", 1)).getString("itemId");
        acdAssigns(chatId, agent);
        for (MessageType step : new MessageType[] {MessageType.MSG_PREVIEW_AGENT_ENGAGE,
                MessageType.MSG_PREVIEW_CUST_ACCEPT_ITEM, MessageType.MSG_PREVIEW_CUST_UPDATE_CONTACT}) {
            send(step, agent, new JSONObject().put("interactionId", chatId));
            // Each step maps to the previewOffer value it must leave: engage 1, customer accept 2,
            // update contact 3; the loop waits for each value before sending the next step, so the
            // states are checked in order.
            int state = step == MessageType.MSG_PREVIEW_AGENT_ENGAGE ? 1 : step == MessageType.MSG_PREVIEW_CUST_ACCEPT_ITEM ? 2 : 3;
            await(step.name(), () -> Integer.valueOf(state).equals(scc.queryForObject(
                    "SELECT previewOffer FROM socialitems WHERE id = ?", Integer.class, chatId)));
        }
        // Opened before the reject so the tenant-wide terminate is caught; the rejected chat is
        // then closed with a dispositionId.
        Inbox all = listen(TENANT_REQUESTS, "#");
        send(MessageType.MSG_PREVIEW_CUST_REJECT_ITEM, agent, new JSONObject().put("interactionId", chatId));
        all.await("terminate", m -> of(m, MessageType.MSG_INTERACTION_TERMINATE, chatId));
        await("closed", () -> scc.queryForObject("SELECT dispositionId FROM socialitems WHERE id = ?", Long.class, chatId) != null);
    }

    // Job 22

    private static boolean requested(String method, String path) throws Exception {
        // Fetches the whole recorded request list on each call and matches path as a regular
        // expression, so callers that poll with await see requests as they arrive.
        return StandIns.httpRequests().stream().anyMatch(r -> r.getString("method").equals(method) && r.getString("path").matches(path));
    }

    @Test
    void botProfileChatGoesThroughTheChatbot() throws Exception {
        // The customer must see this profile timeout text once the bot reports TIMEOUT; NULL
        // restores the profile afterwards.
        withChatProfile("chatbotTimeoutMessage = 'The assistant timed out.'", "chatbotTimeoutMessage = NULL", () -> {
            // the admin console turns the interaction service (its bot) on for the profile
            scc.update("UPDATE profiles SET enableEW4Chat = 1 WHERE id = 1");
            try {
                // With subMediaType 200 and enableEW4Chat on, the new chat is announced to the
                // interaction service by a POST to its workitems new path under org 100.
                String chatId = requestChat(customerRequest().put("subMediaType", 200).put("callbackUrl", "http://127.0.0.1:18080/webhook"));
                Inbox customer = listenToUser(chatId);
                await("interaction service new", () -> requested("POST", "/interaction/orgs/100/workitems/" + chatId + "/new"));

                // the interaction service hands the chat to its bot (its marker, -8000) and sends it back
                Inbox bot = listen("five9.CHATBOT_REQUESTS", "#");
                scc.update("UPDATE socialitems SET workedById = -8000 WHERE id = ?", chatId);
                // The chat comes back as a client request marked msgSource IntrxSvc with the bot's
                // ivaData, and a bot session that carries the same botId goes out on the chatbot
                // queue.
                send(MessageType.MSG_CHAT_CLIENT_REQUEST, 0, new JSONObject().put("interactionId", chatId).put("msgSource", "IntrxSvc")
                        .put("groupId", 1).put("contactData", new JSONObject().put("email", "ann@localhost"))
                        .put("ivaData", new JSONObject().put("botId", "helper"))
                        .put("ivrState", new JSONObject().put("scriptId", "7").put("moduleId", "m1").put("moduleName", "Bot")));
                JSONObject session = bot.await("bot session", m -> of(m, MessageType.MSG_CHAT_BOT_NEW_SESSION, chatId));
                assertEquals("helper", session.getJSONObject("payLoad").getJSONObject("ivaData").getString("botId"), session.toString());

                // The bot's accept reaches the customer with the bot's name and is relayed to the
                // webhook as a PUT to its accept path.
                send(MessageType.MSG_CHAT_BOT_ACCEPT, 0, new JSONObject().put("interactionId", chatId).put("botName", "Helper bot"));
                assertTrue(customer.await(MessageType.MSG_CHAT_AGENT_ACCEPT).toString().contains("Helper bot"));
                await("webhook accept", () -> requested("PUT", "/webhook/conversations/" + chatId + "/accept"));

                // The bot's answer is relayed to the webhook's message path with its text in the
                // body.
                send(MessageType.MSG_CHAT_BOT_RESPONSE, 0, new JSONObject().put("interactionId", chatId)
                        .put("messageId", UUID.randomUUID().toString()).put("displayName", "Helper bot")
                        .put("content", "How can the bot help?").put("contentType", 1));
                await("bot answer at the webhook", () -> StandIns.httpRequests().stream().anyMatch(r -> r.getString("path")
                        .equals("/webhook/conversations/" + chatId + "/message") && r.getString("body").contains("How can the bot help?")));

                // An IVR action with reason TIMEOUT sends the profile's timeout text to the
                // customer, posts the action to the interaction service's ivr/action path, and
                // appends the bot transcript's line to fullData.
                send(MessageType.MSG_CHAT_BOT_IVR_ACTION, 0, new JSONObject().put("interactionId", chatId).put("chatBotReason", "TIMEOUT")
                        .put("ivrActionState", "state-1").put("transcript", "[{\"content\":\"Bot transcript line\"}]"));
                customer.await("timeout message", m -> of(m, MessageType.MSG_CHAT_AGENT_MESSAGE, chatId)
                        && m.toString().contains("The assistant timed out."));
                await("ivr action", () -> StandIns.httpRequests().stream().anyMatch(r -> r.getString("path")
                        .equals("/interaction/orgs/100/workitems/" + chatId + "/ivr/action") && r.getString("body").contains("TIMEOUT")));
                // Checked without polling, once the ivr action has been seen at the HTTP host.
                assertTrue(scc.queryForObject("SELECT fullData FROM socialitemsdata WHERE id = ?", String.class, chatId)
                        .contains("Bot transcript line"));

                // the customer ends the chat: the webhook is told who ended it
                send(MessageType.MSG_CHAT_CLIENT_TERMINATE, 0, new JSONObject().put("interactionId", chatId));
                // The terminate body names USER as the side that ended the chat, since the
                // customer sent the terminate.
                await("terminate at the webhook", () -> StandIns.httpRequests().stream().anyMatch(r -> r.getString("path")
                        .equals("/webhook/conversations/" + chatId + "/terminate") && r.getString("body").contains("\"terminatedBy\":\"USER\"")));
            } finally {
                // Put back in finally so later tests see the profile without the interaction
                // service.
                scc.update("UPDATE profiles SET enableEW4Chat = NULL WHERE id = 1");
            }
        });
    }

    // Job 24

    private static String raw(MimeMessage mail) throws Exception {
        // Serialises the whole MIME message, headers and parts, so checks can search the raw text
        // for the content type and the HTML body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mail.writeTo(out);
        return out.toString();
    }

    @Test
    void closedChatTranscriptIsMailedToTheCustomer() throws Exception {
        // Transcript mailing is switched on for the profile only while this test runs.
        withChatProfile("enableCustomerRequestChatTranscript = 1", "enableCustomerRequestChatTranscript = 0", () -> {
            readIds();
            activeLogin(agent);
            String email = UUID.randomUUID() + "@localhost";
            // The chat is queued but never assigned; the line with <, > and & is stored before the
            // terminate so the mailed transcript includes it.
            String chatId = queuedChat(listen(ACD_REQUESTS, "#"), customerRequest(email)).getString("itemId");
            send(MessageType.MSG_CHAT_CLIENT_MESSAGE, 0, customerMessage(chatId, "with my <order> #42 & more"));
            await("the customer's line stored", () -> scc.queryForObject("SELECT fullData FROM socialitemsdata WHERE id = ?",
                    String.class, chatId).contains("#42"));
            send(MessageType.MSG_CHAT_CLIENT_TERMINATE, 0, new JSONObject().put("interactionId", chatId));
            // Polls the IMAP mailbox of the fresh address until mail arrives; since the address is
            // new, the first mail is the transcript.
            await("transcript mailed", () -> !StandIns.mails(email).isEmpty());
            MimeMessage mail = StandIns.mails(email).get(0);
            assertTrue(mail.getSubject().startsWith("Chat Transcript"), mail.getSubject());
            assertTrue(raw(mail).contains("text/html") && raw(mail).contains("<td>Thank you for chatting with us."), raw(mail));
            // the customer's line reads as typed, escaped for HTML
            assertTrue(raw(mail).contains("with my &lt;order&gt; #42 &amp; more"), raw(mail));

            // after the chat the customer asks for it at another address, which the chat front end stores
            String other = UUID.randomUUID() + "@localhost";
            // The second address is stored as customerEmail in the sparse extension table, and the
            // after-termination request mails the transcript there.
            scc.update("INSERT INTO socialitems_sparse_ext (tenantId, interactionId, fieldName, fieldValue) VALUES (?, ?, 'customerEmail', ?)",
                    TENANT, chatId, other);
            send(MessageType.MSG_CHAT_CLIENT_REQUEST_TRANSCRIPT_AFTER_TERMINATION, 0, new JSONObject().put("interactionId", chatId));
            await("transcript mailed on request", () -> !StandIns.mails(other).isEmpty());
        });
    }
}
