/*
 * Checks disposition, transfer, bulk supervisor actions, monitoring, drafts and detail updates on
 * chats and emails that the ACD has assigned to the logged-in agent. Requests that name another
 * user carry voice-side ids (the *_VCC constants), while workedById in the database holds local
 * ids. Tests therefore use both forms: AGENT 11 goes with AGENT_VCC 1001. Results are read from
 * three places: inboxes matched by context messageId and correlationId through about, socialitems
 * rows, and the program's in-memory agent counts. Each test ends by closing the items that its
 * agent still holds through close, which sends a CLOSED disposition and waits until the row is
 * marked responded.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syratec.agentconsole.model.Agents;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.interaction.InteractionEvent;
import com.syratec.text.common.MediaType;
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
 * mail service, assigned to the logged-in agent by the ACD.
 */
class InteractionActionsJobsTest extends JobTestSupport {

    /**
     * Local user ids pair with voice-side ids: AGENT 11 with 1001 and SUPERVISOR 12 with 1002. A
     * transfer to SUPERVISOR_VCC shows up as workedById 12.
     */
    private static final long AGENT = 11;
    private static final long AGENT_VCC = 1001;
    private static final long SUPERVISOR = 12;
    private static final long SUPERVISOR_VCC = 1002;
    /**
     * A transfer to this voice-side skill id is recorded with toGroupId 1 in itemstransferences.
     */
    private static final long SKILL_VCC = 501;
    /**
     * Disposition ids. OPEN is sent with isClose 0 and leaves the item open; CLOSED is sent with
     * isClose 1 and ends it.
     */
    private static final long OPEN = 1;
    private static final long CLOSED = 2;

    @Value("${app.services.agentconsole.ftp_path}")
    private Path nas;

    private long workedBy(String itemId) {
        // A null workedById, meaning nobody holds the item, becomes 0; unboxing the null directly
        // would throw.
        Long id = scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, itemId);
        return id == null ? 0 : id;
    }

    private static boolean isType(JSONObject m, MessageType type) {
        // Messages without a context object never count as any type.
        return m.optJSONObject("context") != null && m.getJSONObject("context").optInt("messageId") == type.getMsgId();
    }

    private static String interactionOf(JSONObject m) {
        // Replies and broadcasts carry the interaction id as their context correlationId.
        return m.getJSONObject("context").optString("correlationId");
    }

    /** The first message of a type about an item. */
    private static JSONObject about(Inbox inbox, MessageType type, String itemId) throws Exception {
        // The type and item id label the wait, which helps when it times out.
        return inbox.await(type + " of " + itemId, m -> isType(m, type) && itemId.equals(interactionOf(m)));
    }

    private static int status(JSONObject m) {
        // getInt throws if the payLoad has no status.
        return m.getJSONObject("payLoad").getInt("status");
    }

    private static JSONObject disposition(String itemId, long dispositionId, int isClose) {
        // Sets mediaType to CHAT by default. Callers that handle emails replace it, since a put on
        // an existing key overwrites it.
        return new JSONObject().put("interactionId", itemId).put("dispositionId", dispositionId).put("isClose", isClose)
                .put("mediaType", "CHAT");
    }

    /** The holder closes its items, so that no test leaves agents at their limits. */
    private void close(long user, String... itemIds) throws Exception {
        for (String itemId : itemIds) {
            // queryForObject throws if the row is gone. The Integer result is unboxed to compare
            // with the media id.
            boolean chat = scc.queryForObject("SELECT mediaType FROM socialitems WHERE id = ?", Integer.class, itemId) == MediaType.CHAT.getId();
            send(MessageType.MSG_AGENT_SET_DISPOSITION, user, disposition(itemId, CLOSED, 1).put("mediaType", chat ? "CHAT" : "EMAIL"));
            // Each item is closed and confirmed in turn before the next request is sent.
            await("closed " + itemId, () -> Integer.valueOf(1).equals(scc.queryForObject(
                    "SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class, itemId)));
        }
    }

    @Test
    void dispositionOpenThenClosedAndBySupervisor() throws Exception {
        Inbox toAgent = loggedIn(AGENT);
        String chatId = newChat();
        assigned(chatId, AGENT, toAgent);
        Inbox all = listen(TENANT_REQUESTS, "#");
        Inbox customer = listenToUser(chatId);
        // The count comes from the program's in-memory agent registry in this same JVM, and is
        // read before any disposition.
        int chats = Agents.getInstance().getAgent(TENANT, AGENT).getCurrentChats();

        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, disposition(chatId, OPEN, 0));
        // The open disposition is broadcast on the tenant exchange.
        about(all, MessageType.MSG_AGENT_SET_DISPOSITION, chatId);
        await("lastDispositionId", () -> Long.valueOf(OPEN).equals(scc.queryForObject(
                "SELECT lastDispositionId FROM socialitems WHERE id = ?", Long.class, chatId)));

        // A closing disposition ends the chat: the tenant exchange gets a terminate and the
        // customer a chat-terminate. The row is marked responded, and the agent's chat count drops
        // by exactly one.
        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, disposition(chatId, CLOSED, 1));
        about(all, MessageType.MSG_INTERACTION_TERMINATE, chatId);
        customer.await(MessageType.MSG_CHAT_AGENT_TERMINATE);
        await("wasResponded", () -> Integer.valueOf(1).equals(scc.queryForObject(
                "SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class, chatId)));
        assertEquals(chats - 1, Agents.getInstance().getAgent(TENANT, AGENT).getCurrentChats());
        // the VCC report tells the open disposition from the closed one
        await("two disposition action types", () -> vccCust.queryForObject("SELECT COUNT(DISTINCT action_type) FROM "
                + "account_300_multi_channel_action WHERE session_guid = ? AND value_fk IS NOT NULL", Integer.class, chatId) == 2);

        // A supervisor sets the disposition of another of the agent's chats.
        String otherId = newChat();
        assigned(otherId, AGENT, toAgent);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        // The supervisor names the owner by voice-side id in agentId, and its answer comes on the
        // supervisor exchange with status 1.
        send(MessageType.MSG_SUPERVISOR_SET_DISPOSITION, SUPERVISOR, disposition(otherId, OPEN, 0).put("agentId", AGENT_VCC));
        assertEquals(1, status(about(toSupervisor, MessageType.MSG_SUPERVISOR_SET_DISPOSITION, otherId)));
        // The owning agent is told separately through a notify-owner message.
        about(toAgent, MessageType.MSG_SUPERVISOR_SET_DISPOSITION_NOTIFY_OWNER, otherId);

        // Without isClose the agent's request is refused.
        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, new JSONObject().put("interactionId", otherId)
                .put("dispositionId", CLOSED));
        assertEquals(0, status(about(toAgent, MessageType.MSG_AGENT_SET_DISPOSITION, otherId)));
        // The refused request left the chat open, so it is closed here for cleanup.
        close(AGENT, otherId);
    }

    @Test
    void transferToSkillAndToAgentByAgentAndSupervisor() throws Exception {
        Inbox toAgent = loggedIn(AGENT);
        String chatId = newChat();
        assigned(chatId, AGENT, toAgent);
        // Two inboxes for one supervisor: its user queue gets answers to the agent-form requests,
        // and the supervisor exchange route gets answers to the supervisor-form requests.
        Inbox toOther = listenToUser(SUPERVISOR);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        Inbox acd = listen(ACD_REQUESTS, "#");
        Inbox customer = listenToUser(chatId);

        // Only the owner may transfer.
        send(MessageType.MSG_AGENT_TRX_TO_GROUP, SUPERVISOR, new JSONObject().put("interactionId", chatId).put("toGroupId", SKILL_VCC));
        // A non-owner's transfer is refused with status 0, and the chat stays with AGENT.
        assertEquals(0, status(about(toOther, MessageType.MSG_AGENT_TRX_TO_GROUP, chatId)));
        assertEquals(AGENT, workedBy(chatId));

        // The owner's transfer to a skill sends an item status to the ACD, tells the customer and
        // clears workedById to 0. It also writes a transfer row from the local agent to local
        // group 1.
        send(MessageType.MSG_AGENT_TRX_TO_GROUP, AGENT, new JSONObject().put("interactionId", chatId).put("toGroupId", SKILL_VCC));
        JSONObject item = acd.await("the chat back to the ACD", m -> chatId.equals(m.optString("itemId")));
        assertEquals(MessageType.ACD_RECV_ITEM_STATUS.getMsgId(), item.getInt("msgType"));
        customer.await(MessageType.MSG_AGENT_TRX_TO_GROUP);
        assertEquals(0, workedBy(chatId));
        await("the transfer row", () -> scc.queryForObject("SELECT COUNT(*) FROM itemstransferences WHERE interactionId = ? "
                + "AND fromUserId = ? AND toGroupId = 1", Integer.class, chatId, AGENT) == 1);

        String emailId = newEmail();
        assigned(emailId, AGENT, toAgent);
        // An agent-to-agent transfer names the target by voice-side id. The target gets
        // MSG_AGENT_TRX_ITEM and becomes workedById.
        send(MessageType.MSG_AGENT_TRX_TO_AGENT, AGENT, new JSONObject().put("interactionId", emailId).put("toUserId", SUPERVISOR_VCC));
        about(toOther, MessageType.MSG_AGENT_TRX_ITEM, emailId);
        assertEquals(SUPERVISOR, workedBy(emailId));

        // The supervisor's forms tell the owner and answer the supervisor.
        String toSkillId = newEmail();
        assigned(toSkillId, AGENT, toAgent);
        // Supervisor forms name the current owner in fromUserId. The answer has status 1, and the
        // owner gets a notify-owner message.
        send(MessageType.MSG_SUPERVISOR_TRX_TO_GROUP, SUPERVISOR, new JSONObject().put("interactionId", toSkillId)
                .put("fromUserId", AGENT_VCC).put("toGroupId", SKILL_VCC));
        assertEquals(1, status(about(toSupervisor, MessageType.MSG_SUPERVISOR_TRX_TO_GROUP, toSkillId)));
        about(toAgent, MessageType.MSG_SUPERVISOR_TRX_TO_GROUP_NOTIFY_OWNER, toSkillId);
        assertEquals(0, workedBy(toSkillId));

        String toAgentId = newEmail();
        assigned(toAgentId, AGENT, toAgent);
        send(MessageType.MSG_SUPERVISOR_TRX_TO_AGENT, SUPERVISOR, new JSONObject().put("interactionId", toAgentId)
                .put("fromUserId", AGENT_VCC).put("toUserId", SUPERVISOR_VCC));
        assertEquals(1, status(about(toSupervisor, MessageType.MSG_SUPERVISOR_TRX_TO_AGENT, toAgentId)));
        about(toAgent, MessageType.MSG_SUPERVISOR_TRX_TO_AGENT_NOTIFY_OWNER, toAgentId);
        assertEquals(SUPERVISOR, workedBy(toAgentId));
        // emailId and toAgentId now belong to the supervisor, which closes them. toSkillId was
        // unassigned back to the skill.
        close(SUPERVISOR, emailId, toAgentId);
    }

    /** The supervisor's bulk request on one of the agent's items and an unknown id. */
    private JSONArray bulk(MessageType type, JSONObject body, Inbox toSupervisor) throws Exception {
        // Each call assigns a fresh email to the agent and pairs it with a random id that matches
        // no item.
        String itemId = newEmail();
        Inbox toAgent = listenToUser(AGENT);
        assigned(itemId, AGENT, toAgent);
        String unknown = UUID.randomUUID().toString();
        send(type, SUPERVISOR, body.put("items", new JSONArray().put(new JSONObject().put("interactionId", itemId))
                .put(new JSONObject().put("interactionId", unknown))));
        // Answers come back in request order: the real item with status 1 first, the unknown id
        // with 0 second, and exactly two entries.
        JSONArray items = toSupervisor.await(type).getJSONObject("payLoad").getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(itemId, items.getJSONObject(0).getString("interactionId"));
        assertEquals(1, items.getJSONObject(0).getInt("status"));
        assertEquals(0, items.getJSONObject(1).getInt("status"));
        return items;
    }

    @Test
    void supervisorBulkActionsAnswerAStatusPerItem() throws Exception {
        loggedIn(AGENT);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        // The transferred email now belongs to the supervisor and is closed at the end.
        JSONArray transferred = bulk(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_AGENT, new JSONObject().put("fromUserId", AGENT_VCC)
                .put("toUserId", SUPERVISOR_VCC), toSupervisor);
        bulk(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_GROUP, new JSONObject().put("fromUserId", AGENT_VCC)
                .put("toGroupId", SKILL_VCC), toSupervisor);
        // A bulk close with isClose 1 must mark the agent's item as responded.
        JSONArray closed = bulk(MessageType.MSG_SUPERVISOR_BULK_SET_DISPOSITION, new JSONObject().put("agentId", AGENT_VCC)
                .put("dispositionId", CLOSED).put("isClose", 1), toSupervisor);
        assertEquals(1, scc.queryForObject("SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class,
                closed.getJSONObject(0).getString("interactionId")));
        close(SUPERVISOR, transferred.getJSONObject(0).getString("interactionId"));
    }

    @Test
    void supervisorMonitorsAnEmailAndAChat() throws Exception {
        Inbox toAgent = loggedIn(AGENT);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        String emailId = newEmail();
        assigned(emailId, AGENT, toAgent);
        // The saved reply is stored on the email so that a monitoring supervisor receives it.
        send(MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY, AGENT, new JSONObject().put("interactionId", emailId)
                .put("replyMsg", "It is on its way").put("profileId", 601));
        about(toAgent, MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY, emailId);

        send(MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", emailId).put("ownerId", AGENT_VCC));
        // Starting to monitor answers with eventReason 1 and then replays the saved reply as a
        // reply-to-email message that holds its text.
        assertEquals(1, about(toSupervisor, MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, emailId)
                .getJSONObject("context").getInt("eventReason"));
        assertTrue(about(toSupervisor, MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL, emailId).toString().contains("It is on its way"));

        String chatId = newChat();
        assigned(chatId, AGENT, toAgent);
        send(MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", chatId).put("ownerId", AGENT_VCC));
        about(toSupervisor, MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, chatId);
        // The customer's message comes with user -1, and ownerId is sent as a string of the
        // owner's voice-side id.
        send(MessageType.MSG_CHAT_CLIENT_MESSAGE, -1, new JSONObject().put("interactionId", chatId)
                .put("messageId", UUID.randomUUID().toString()).put("displayName", "Ann Customer").put("content", "Hello?").put("ownerId", String.valueOf(AGENT_VCC)));
        // While monitoring is on, the supervisor gets a copy of each customer message.
        about(toSupervisor, MessageType.MSG_CHAT_CLIENT_MESSAGE, chatId);

        send(MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", chatId).put("ownerId", AGENT_VCC));
        about(toSupervisor, MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING, chatId);
        // Clearing the inbox keeps the earlier copy from failing the none check below.
        toSupervisor.messages.clear();
        send(MessageType.MSG_CHAT_CLIENT_MESSAGE, -1, new JSONObject().put("interactionId", chatId)
                .put("messageId", UUID.randomUUID().toString()).put("displayName", "Ann Customer").put("content", "Anyone?").put("ownerId", String.valueOf(AGENT_VCC)));
        // Waiting for the agent's copy first shows that the message was handled before checking
        // that the supervisor got none.
        about(toAgent, MessageType.MSG_CHAT_CLIENT_MESSAGE, chatId);
        assertTrue(toSupervisor.none(MessageType.MSG_CHAT_CLIENT_MESSAGE, 500));

        // A forced stop whose owner no longer matches still detaches the supervisor.
        send(MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", chatId).put("ownerId", AGENT_VCC));
        about(toSupervisor, MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, chatId);
        // force true detaches the supervisor even though ownerId names the supervisor rather than
        // the owner.
        send(MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", chatId).put("ownerId", SUPERVISOR_VCC).put("force", true));
        about(toSupervisor, MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING, chatId);
        toSupervisor.messages.clear();
        toAgent.messages.clear();
        send(MessageType.MSG_CHAT_CLIENT_MESSAGE, -1, new JSONObject().put("interactionId", chatId)
                .put("messageId", UUID.randomUUID().toString()).put("displayName", "Ann Customer").put("content", "Still there?").put("ownerId", String.valueOf(AGENT_VCC)));
        about(toAgent, MessageType.MSG_CHAT_CLIENT_MESSAGE, chatId);
        assertTrue(toSupervisor.none(MessageType.MSG_CHAT_CLIENT_MESSAGE, 500));

        String unknown = UUID.randomUUID().toString();
        send(MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", unknown).put("ownerId", AGENT_VCC));
        // Monitoring an unknown item answers with reason INTERACTION_NOT_FOUND in its payLoad.
        assertEquals("INTERACTION_NOT_FOUND", about(toSupervisor, MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, unknown)
                .getJSONObject("payLoad").getString("reason"));
        close(AGENT, emailId, chatId);
    }

    /** An email assigned to the agent, which the supervisor monitors. */
    private String monitoredEmail(Inbox toAgent, Inbox toSupervisor) throws Exception {
        // Used by both of the next tests, so each gets its own monitored email.
        String emailId = newEmail();
        assigned(emailId, AGENT, toAgent);
        send(MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, SUPERVISOR, new JSONObject()
                .put("interactionId", emailId).put("ownerId", AGENT_VCC));
        about(toSupervisor, MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING, emailId);
        return emailId;
    }

    @Test
    void draftsReachTheConferenceUsersAndGoWithTheItem() throws Exception {
        Inbox toAgent = loggedIn(AGENT);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        String emailId = monitoredEmail(toAgent, toSupervisor);

        // The draft service stores the agent's draft and its files.
        scc.update("INSERT INTO socialitemsdrafts (tenantId, parentId, userId, profileId, title) VALUES (?, ?, ?, 1, 'Re: Order')",
                TENANT, emailId, AGENT);
        // Draft files live under the item's drafts directory, in a subfolder named by the local id
        // of the agent.
        Path drafts = nas.resolve("tenants/1/emailAttachments/" + emailId + "/drafts/" + AGENT);
        Files.createDirectories(drafts);
        Path file = Files.writeString(drafts.resolve("draft.html"), "<p>It is on its way</p>");

        JSONObject draft = new JSONObject().put("interactionId", emailId).put("subject", "Re: Order").put("toAddresses", "ann@localhost");
        // Each of the four draft messages must reach both the owner and the monitoring supervisor
        // for the item.
        for (MessageType type : new MessageType[] {MessageType.MSG_AGENT_CREATED_DRAFT, MessageType.MSG_AGENT_UPDATED_DRAFT,
                MessageType.MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT, MessageType.MSG_AGENT_DELETED_DRAFT}) {
            send(type, AGENT, draft);
            about(toSupervisor, type, emailId);
            about(toAgent, type, emailId);
        }

        // Closing the email must delete both the draft rows and the draft files; the file check
        // passes once draft.html no longer exists.
        send(MessageType.MSG_AGENT_SET_DISPOSITION, AGENT, disposition(emailId, CLOSED, 1).put("mediaType", "EMAIL"));
        await("the draft rows deleted", () -> scc.queryForObject("SELECT COUNT(*) FROM socialitemsdrafts WHERE parentId = ?",
                Integer.class, emailId) == 0);
        await("the draft files deleted", () -> !Files.exists(file));
    }

    @Test
    void detailsReachTheConferenceUsersAndContactChangeTheBroker() throws Exception {
        // A wall-clock start lets the Kafka check skip events stamped before this test.
        long start = System.currentTimeMillis();
        Inbox toAgent = loggedIn(AGENT);
        Inbox toSupervisor = listen(TO_SUPERVISOR, "tenant.1_user." + SUPERVISOR);
        String emailId = monitoredEmail(toAgent, toSupervisor);

        // A details update is sent on to both the owner and the monitoring supervisor.
        send(MessageType.MSG_INTERACTION_DETAILS_UPDATED, AGENT, new JSONObject().put("interactionId", emailId));
        about(toAgent, MessageType.MSG_INTERACTION_DETAILS_UPDATED, emailId);
        about(toSupervisor, MessageType.MSG_INTERACTION_DETAILS_UPDATED, emailId);

        send(MessageType.MSG_AGENT_CONTACT_CHANGE, AGENT, new JSONObject().put("interactionId", emailId));
        KafkaTopics.await(KafkaTopics.EVENTS, "the contact-updated event", r -> {
            try {
                Five9Event event = Five9Event.parseFrom(r.value());
                // Records stamped before start are skipped, and so are bodies of any other message
                // type.
                if (event.getHeader().getUnixTimestamp() < start || !event.getBody().is(InteractionEvent.class)) {
                    return false;
                }
                InteractionEvent body = event.getBody().unpack(InteractionEvent.class);
                // Only a contact-updated event for this email counts; a malformed record is
                // rejected by the catch below.
                return body.hasContactUpdated() && emailId.equals(body.getInteractionId());
            } catch (InvalidProtocolBufferException e) {
                return false;
            }
        });
        close(AGENT, emailId);
    }
}
