package com.syratec.agentconsole;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.UUID;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

/** Items as they come in: an inbound email's rows, a chat requested by its client (issue 23). */
final class InboundItems {

    private InboundItems() {
    }

    /** An open, unassigned email of the seeded profile in the given skill, started at startTime (epoch seconds). */
    static String email(JdbcTemplate scc, long groupId, long startTime) {
        String id = UUID.randomUUID().toString();
        scc.update("INSERT INTO socialitems (id, tenantId, profileId, groupId, socialItemId, title, author, datePublished, "
                + "mediaType, submediaType, relevancy, startTime, workedById, wasResponded, dispositionId, initialVideo) "
                + "VALUES (?, 1, 1, ?, ?, 'Order 17', 'ann@localhost', ?, ?, 0, 0, ?, 0, 0, 0, 0)",
                id, groupId, id, String.valueOf(startTime), MediaType.EMAIL.getId(), startTime);
        scc.update("INSERT INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationtime, fullData) "
                + "VALUES (?, 1, ?, 1, ?, ?)", id, id, startTime,
                "{\"subject\":\"Order 17\",\"from\":\"ann@localhost\",\"body\":\"Where is my order?\"}");
        return id;
    }

    /** A chat of the seeded profile as the chat client starts it; returns once the program queued it to the ACD. */
    static String chat(JobTestSupport test) throws Exception {
        String chatId = UUID.randomUUID().toString();
        JobTestSupport.Inbox acd = test.listen(JobTestSupport.ACD_REQUESTS, "#");
        requestChat(test, chatId);
        acd.await("the chat's ACD item", m -> chatId.equals(m.optString("itemId")));
        return chatId;
    }

    /** The chat front end's bare row and the chat client's request. */
    static void requestChat(JobTestSupport test, String chatId) throws Exception {
        test.scc.update("INSERT INTO socialitems (id, tenantId) VALUES (?, ?)", chatId, JobTestSupport.TENANT);
        JSONObject author = new JSONObject().put("name", "Bo Customer").put("email", "bo@localhost");
        test.send(MessageType.MSG_CHAT_CLIENT_REQUEST, -1, new JSONObject().put("interactionId", chatId)
                .put("profileName", "Local profile").put("author", author));
    }
}
