package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.agentconsole.model.Agents;
import com.syratec.text.common.MessageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * Jobs 30-35 on items that came the program's own way: a chat started by the chat client or an email announced by the
 * mail service, assigned to the logged-in agent by the ACD (issue 22).
 */
class InteractionActionsJobsTest extends JobTestSupport {

    private static final long AGENT = 11;
    private static final long AGENT_VCC = 1001;
    private static final long SUPERVISOR = 12;
    private static final long SUPERVISOR_VCC = 1002;
    private static final long SKILL_VCC = 501;
    private static final long OPEN = 1;
    private static final long CLOSED = 2;

    @Value("${app.services.agentconsole.ftp_path}")
    private Path nas;

    /** Logs the agent in to the seeded skill; returns its inbox. */
    private Inbox loggedInAgent() throws Exception {
        Inbox toAgent = listenToUser(AGENT);
        send(MessageType.MSG_AGENT_LOGIN, AGENT, new JSONObject()
                .put("groups", new JSONArray().put(SKILL_VCC)).put("isNewSession", 1));
        toAgent.await(MessageType.MSG_AGENT_LOGIN);
        return toAgent;
    }

    /** A chat the chat client starts on the seeded profile, queued to the ACD. */
    private String newChat() throws Exception {
        String chatId = UUID.randomUUID().toString();
        scc.update("INSERT INTO socialitems (id, tenantId) VALUES (?, ?)", chatId, TENANT);
        Inbox acd = listen(ACD_REQUESTS, "#");
        JSONObject author = new JSONObject().put("name", "Ann Customer").put("email", "ann@localhost");
        send(MessageType.MSG_CHAT_CLIENT_REQUEST, -1, new JSONObject().put("interactionId", chatId)
                .put("profileName", "Local profile").put("author", author).put("customFields", new JSONArray()));
        acd.await("the chat's ACD item", m -> chatId.equals(m.optString("itemId")));
        return chatId;
    }

    /** An inbound email as the mail service stores and announces it, queued to the ACD. */
    private String newEmail() throws Exception {
        String emailId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis() / 1000;
        scc.update("INSERT INTO socialitems (id, tenantId, profileId, groupId, socialItemId, title, author, authorAccount, "
                + "datePublished, mediaType, relevancy, startTime, workedById, wasResponded) "
                + "VALUES (?, ?, 1, 1, ?, 'Order', 'Ann Customer', 'ann@localhost', ?, 2000, 50, ?, 0, 0)",
                emailId, TENANT, emailId, String.valueOf(now), now);
        scc.update("INSERT INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationtime, fullData) "
                + "VALUES (?, ?, ?, 1, ?, 'Where is my order?')", emailId, TENANT, emailId, now);
        Inbox acd = listen(ACD_REQUESTS, "#");
        publish(AGENT_REQUESTS, new JSONObject().put("msgType", MessageType.SFGW_IS_AC_NEW_INTERACTION.getMsgId())
                .put("tenantId", TENANT).put("interactionId", emailId));
        acd.await("the email's ACD item", m -> emailId.equals(m.optString("itemId")));
        return emailId;
    }

    /** The ACD assigns the item to the agent. */
    private void assign(String itemId, Inbox toAgent) throws Exception {
        publish(AGENT_REQUESTS, new JSONObject().put("msgType", MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT.getMsgId())
                .put("senderType", 1).put("tenantId", TENANT).put("userId", AGENT).put("userEmail", "agent@localhost")
                .put("itemId", itemId).put("profileId", 1).put("groupId", 1));
        toAgent.await("the assignment", m -> isType(m, MessageType.MSG_AID_ASSIGN_ITEM) && itemId.equals(interactionOf(m)));
        await("the item worked by the agent", () -> workedBy(itemId) == AGENT);
    }

    private long workedBy(String itemId) {
        Long id = scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, itemId);
        return id == null ? 0 : id;
    }

    private static boolean isType(JSONObject m, MessageType type) {
        return m.optJSONObject("context") != null && m.getJSONObject("context").optInt("messageId") == type.getMsgId();
    }

    private static String interactionOf(JSONObject m) {
        JSONObject payLoad = m.optJSONObject("payLoad");
        return payLoad == null ? null : payLoad.optString("interactionId", null);
    }

    /** The first message of a type about an item. */
    private static JSONObject about(Inbox inbox, MessageType type, String itemId) throws Exception {
        return inbox.await(type + " of " + itemId, m -> isType(m, type) && itemId.equals(interactionOf(m)));
    }

    private static int status(JSONObject m) {
        return m.getJSONObject("payLoad").getInt("status");
    }

    private static JSONObject disposition(String itemId, long dispositionId, int isClose) {
        return new JSONObject().put("interactionId", itemId).put("dispositionId", dispositionId).put("isClose", isClose)
                .put("mediaType", "CHAT");
    }

    @Test
    void dispositionOpenThenClosedAndBySupervisor() throws Exception {
        Inbox toAgent = loggedInAgent();
        String chatId = newChat();
        assign(chatId, toAgent);
        Inbox all = listen(TENANT_REQUESTS, "#");
        Inbox customer = listenToUser(chatId);
        int chats = Agents.getInstance().getAgent(TENANT, AGENT).getCurrentChats();

        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, disposition(chatId, OPEN, 0));
        about(all, MessageType.MSG_AGENT_SET_DISPOSITION, chatId);
        await("lastDispositionId", () -> Long.valueOf(OPEN).equals(scc.queryForObject(
                "SELECT lastDispositionId FROM socialitems WHERE id = ?", Long.class, chatId)));

        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, disposition(chatId, CLOSED, 1));
        about(all, MessageType.MSG_INTERACTION_TERMINATE, chatId);
        customer.await(MessageType.MSG_CHAT_AGENT_TERMINATE);
        await("wasResponded", () -> Integer.valueOf(1).equals(scc.queryForObject(
                "SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class, chatId)));
        assertEquals(chats - 1, Agents.getInstance().getAgent(TENANT, AGENT).getCurrentChats());

        // A supervisor sets the disposition of another of the agent's chats.
        String otherId = newChat();
        assign(otherId, toAgent);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        send(MessageType.MSG_SUPERVISOR_SET_DISPOSITION, SUPERVISOR, disposition(otherId, OPEN, 0).put("agentId", AGENT_VCC));
        assertEquals(1, status(about(toSupervisor, MessageType.MSG_SUPERVISOR_SET_DISPOSITION, otherId)));
        about(toAgent, MessageType.MSG_SUPERVISOR_SET_DISPOSITION_NOTIFY_OWNER, otherId);

        // Without isClose the agent's request is refused.
        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, new JSONObject().put("interactionId", otherId)
                .put("dispositionId", CLOSED));
        assertEquals(0, status(about(toAgent, MessageType.MSG_AGENT_SET_DISPOSITION, otherId)));
    }
}
