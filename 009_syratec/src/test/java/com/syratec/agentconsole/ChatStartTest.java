package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.text.common.MessageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * Job: a chat client's request for the seeded profile is stored and queued to the tenant's ACD; when the customer
 * ends the queued chat, its transcript is saved under ftp_path.
 */
class ChatStartTest extends JobTestSupport {

    @Value("${app.services.agentconsole.ftp_path}")
    private Path nas;

    @Test
    void chatRequestReachesTheAcd() throws Exception {
        String chatId = UUID.randomUUID().toString();
        // The chat front end stores the bare row before it sends the request.
        scc.update("INSERT INTO socialitems (id, tenantId) VALUES (?, ?)", chatId, TENANT);
        Inbox acd = listen(ACD_REQUESTS, "#");

        JSONObject author = new JSONObject().put("name", "Ann Customer").put("firstName", "Ann")
                .put("lastName", "Customer").put("email", "ann@localhost");
        JSONArray answers = new JSONArray()
                .put(new JSONObject().put("key", "Name").put("value", "Ann Customer"))
                .put(new JSONObject().put("key", "Email").put("value", "ann@localhost"))
                .put(new JSONObject().put("key", "Question").put("value", "Where is my order?"));
        send(MessageType.MSG_CHAT_CLIENT_REQUEST, -1, new JSONObject().put("interactionId", chatId)
                .put("profileName", "Local profile").put("author", author).put("customFields", answers));

        JSONObject item = acd.await("the chat's ACD item", m -> chatId.equals(m.optString("itemId")));
        assertEquals(MessageType.ACD_RECV_ITEM_STATUS.getMsgId(), item.getInt("msgType"));
        assertEquals("1", String.valueOf(item.get("profileId")));
        assertEquals("1", String.valueOf(item.get("groupId")));
        assertEquals(1, scc.queryForObject("SELECT COUNT(*) FROM chatitems WHERE id = ?", Integer.class, chatId));
        assertEquals(1, vccCust.queryForObject("SELECT COUNT(*) FROM partition_200_crm_data d JOIN crm_field_info i "
                + "ON i.partition_fk = 200 AND i.type = d.type WHERE i.name = 'email' AND d.data = 'ann@localhost'",
                Integer.class));

        send(MessageType.MSG_CHAT_CLIENT_TERMINATE, -1, new JSONObject().put("interactionId", chatId)
                .put("messageId", UUID.randomUUID().toString()).put("displayName", "Ann Customer").put("content", "Bye"));
        await("the transcript file", () -> transcript(chatId) != null);
        assertEquals(true, Files.readString(transcript(chatId)).contains("Where is my order?"));
    }

    private Path transcript(String chatId) throws Exception {
        if (!Files.isDirectory(nas)) {
            return null;
        }
        try (Stream<Path> files = Files.walk(nas)) {
            return files.filter(f -> f.getFileName().toString().equals(chatId + ".json")).findFirst().orElse(null);
        }
    }
}
