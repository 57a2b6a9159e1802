package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.agentconsole.model.ACDItem;
import com.syratec.text.common.MessageType;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 37: the RightNow chat server's events, and what the program sends back to it. */
class RightNowJobsTest extends JobTestSupport {

    private static final long AGENT = 11;
    private static final String RN_AGENT = "7001";

    /** A chat server event as it sends it: top-level msgType and tenant. */
    private void rnEvent(MessageType type, String chatId, JSONObject fields) throws Exception {
        publish(AGENT_REQUESTS, fields.put("msgType", type.getMsgId()).put("tenantId", TENANT).put("interactionId", chatId));
    }

    /** A new RightNow chat, queued to the ACD and assigned there to the logged-in agent; returns the chat server's inbox. */
    private Inbox assignedChat(String chatId) throws Exception {
        Inbox acd = listen(ACD_REQUESTS, "#");
        Inbox chatServer = listen("five9.RN_CHATSERVER_90.1", "#");
        Inbox toAgent = listenToUser(AGENT);
        rnEvent(MessageType.RN_SEND_CHATSERVER_NEW_CHAT_REQUEST, chatId, new JSONObject().put("queueName", "Local profile")
                .put("question", "Where is my order?").put("emailAddress", "cy@localhost").put("chatId", "4711")
                .put("fname", "Cy").put("lname", "Customer"));
        JSONObject item = acd.await("the chat's ACD item", m -> chatId.equals(m.optString("itemId"))
                && m.optInt("msgType") == MessageType.ACD_RECV_ITEM_STATUS.getMsgId());
        assertEquals("1", String.valueOf(item.get("groupId")));

        login(AGENT, toAgent);
        acdAssigns(chatId, AGENT);
        return chatServer;
    }

    private static boolean error(JSONObject message, String chatId, int failed) {
        return message.optJSONObject("context") != null && message.getJSONObject("context").optInt("messageId") == failed
                && message.toString().contains(chatId);
    }

    /** The chat server's new chat is queued, and the ACD's assignment is told back to the chat server. */
    @Test
    void newChatIsQueuedAndItsAssignmentToldToTheChatServer() throws Exception {
        String chatId = "RN-" + UUID.randomUUID();
        Inbox chatServer = assignedChat(chatId);

        JSONObject assigned = chatServer.await("the assignment", m -> chatId.equals(m.optString("interactionId")));
        assertEquals(MessageType.RN_RECV_ASSIGN_AGENT_TO_INTERACTION.getMsgId(), assigned.getInt("msgType"));
        assertEquals(AGENT, scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, chatId));
    }

    /** On an assigned chat: errors reach its agent or everyone, a transfer to the queue requeues it, the end closes it. */
    @Test
    void chatServerEventsOnAnAssignedChat() throws Exception {
        String chatId = "RN-" + UUID.randomUUID();
        assignedChat(chatId).await("the assignment", m -> chatId.equals(m.optString("interactionId")));
        Inbox toAgent = listenToUser(AGENT);
        Inbox all = listen(TENANT_REQUESTS, "#");
        Inbox acd = listen(ACD_REQUESTS, "#");

        // The chat server tells which of the program's messages failed.
        int failed = MessageType.MSG_CHAT_AGENT_ACCEPT.getMsgId();
        rnEvent(MessageType.RN_SEND_CHATSERVER_ERROR_MESSAGE, chatId, new JSONObject().put("messageId", failed).put("broadcast", false));
        toAgent.await("the agent's error", m -> error(m, chatId, failed));
        rnEvent(MessageType.RN_SEND_CHATSERVER_ERROR_MESSAGE, chatId, new JSONObject().put("messageId", failed).put("broadcast", true));
        all.await("the broadcast error", m -> error(m, chatId, failed));

        // The admin has linked the agent to its RightNow account.
        scc.update("UPDATE users SET externalUserId = ? WHERE id = ?", RN_AGENT, AGENT);
        try {
            rnEvent(MessageType.RN_SEND_CHATSERVER_CHAT_TRANSFERRED_TO_QUEUE, chatId, new JSONObject()
                    .put("agentId", Integer.parseInt(RN_AGENT)).put("queueName", "Local profile"));
            acd.await("the chat requeued", m -> chatId.equals(m.optString("itemId"))
                    && m.optInt("msgType") == MessageType.ACD_RECV_ITEM_STATUS.getMsgId() && m.getInt("status") == ACDItem.STATUS_NEW);
        } finally {
            scc.update("UPDATE users SET externalUserId = NULL WHERE id = ?", AGENT);
        }

        rnEvent(MessageType.RN_SEND_CHATSERVER_CHAT_TERMINATE, chatId, new JSONObject()
                .put("messageId", UUID.randomUUID().toString()).put("displayName", "Cy Customer").put("content", "Bye"));
        await("the chat closed", () -> scc.queryForObject("SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class,
                chatId) == 1);
    }
}
