/*
 * Drives social reply, saved reply and outbound SMS requests as an agent and checks three
 * outcomes: the agent's acknowledgement and its eventReason, the requests the program posted to
 * the recording HTTP host, and the rows written to the database. Acknowledgements are matched on
 * message type and correlation id, posts on path plus a unique text in the body, so each case uses
 * a fresh UUID and cannot be satisfied by another test's traffic. Outbound SMS is also sent twice
 * with one id, and once as the system sender, to show how those paths differ.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs 27 and 28: social/SMS reply and saved reply, outbound SMS. */
class SocialSmsJobsTest extends JobTestSupport {

    /**
     * User id the requests are sent as and whose personal replies are listened to.
     */
    private static final long AGENT = 11;

    /** The requests the HTTP stand-in got on a path whose body holds the text. */
    private static List<JSONObject> requests(String path, String text) throws Exception {
        // The host records every request so far, across tests; the unique text in the body is what
        // narrows the list to this case's posts.
        return StandIns.httpRequests().stream().filter(r -> r.getString("path").equals(path)
                && r.optString("body").contains(text)).collect(Collectors.toList());
    }

    private JSONObject replyOf(Inbox toAgent, MessageType type, String id) throws Exception {
        // A reply matches when its context messageId equals the type's id and its correlationId
        // equals the interaction id; await fails the test if none arrives in time.
        return toAgent.await(type + " for " + id, m -> m.getJSONObject("context").optInt("messageId") == type.getMsgId()
                && id.equals(m.getJSONObject("context").optString("correlationId")));
    }

    private JSONObject socialReply(String id, int mediaType, String text) {
        // The interaction id doubles as the social item id, and the author id is the number the
        // SMS goes to, as the dest_addr check shows.
        return new JSONObject().put("interactionId", id).put("replyMsg", text).put("profileId", 601)
                .put("authorName", "Ann").put("mediaType", mediaType).put("socialItemId", id).put("authorId", "+15550100")
                .put("url", "");
    }

    @Test
    void socialReplyPostsTheSmsAndSavedReplyIsKept() throws Exception {
        Inbox toAgent = listenToUser(AGENT);
        String id = UUID.randomUUID().toString();
        // Non-ASCII characters plus the UUID make the text unique and check that it reaches the
        // posted body intact.
        String text = "Your parcel ü ✓ " + id;

        send(MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, AGENT, socialReply(id, MediaType.CASE.getId(), text));
        assertEquals(1, replyOf(toAgent, MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, id).getJSONObject("context").getInt("eventReason"));
        // get(0) throws if nothing was posted, so this also asserts that at least one post carries
        // the text.
        JSONObject sms = new JSONObject(requests("/sms/send/id", text).get(0).getString("body"));
        assertEquals("+15550100", sms.getString("dest_addr"));

        // Only a case is answered by SMS; another media type answers 0 and posts nothing.
        String other = UUID.randomUUID().toString();
        send(MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, AGENT, socialReply(other, MediaType.SMS.getId(), "Not sent " + other));
        assertEquals(0, replyOf(toAgent, MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, other).getJSONObject("context").getInt("eventReason"));
        // No post carries the other id, since only the case reply is sent on as an SMS.
        assertEquals(0, requests("/sms/send/id", other).size());

        send(MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY, AGENT, new JSONObject().put("interactionId", id)
                .put("replyMsg", "Saved " + id).put("profileId", 601));
        assertEquals(1, replyOf(toAgent, MessageType.MSG_AGENT_SAVE_REPLY_TO_HISTORY, id).getJSONObject("context").getInt("eventReason"));
        // The saved text is stored under the interaction as parent and the agent as user.
        assertEquals("Saved " + id, scc.queryForObject("SELECT replyText FROM socialitemsreplies WHERE parentId = ? AND userId = ?",
                String.class, id, AGENT));
    }

    @Test
    void outboundSmsIsPostedAndClosed() throws Exception {
        Inbox toAgent = listenToUser(AGENT);
        String id = UUID.randomUUID().toString();
        send(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS, AGENT, new JSONObject().put("interactionId", id)
                .put("campaignId", 601).put("dispositionId", 2).put("isClose", true).put("number", "+15550101")
                .put("message", "Hello " + id));

        assertEquals(1, replyOf(toAgent, MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS, id).getJSONObject("context").getInt("eventReason"));
        // The post goes to the messaging path of domain 100 and is found by the interaction id in
        // its body.
        JSONObject post = new JSONObject(requests("/messaging-service/v1/domains/100/conversations/outboundmessage", id)
                .get(0).getString("body"));
        assertEquals("+15550101", post.getString("to"));
        assertEquals(id, post.getString("conversationId"));
        // The first send closed the item with disposition 2.
        assertClosedSms(id, "+15550101", 2L);

        // The same id again: the item can't be created, so nothing is posted and the closed item stays as it was.
        toAgent.messages.clear();
        send(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS, AGENT, new JSONObject().put("interactionId", id)
                .put("campaignId", 601).put("dispositionId", 1).put("isClose", true).put("number", "+15550101")
                .put("message", "Again " + id));
        assertTrue(toAgent.none(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_OUTBOUND_SMS, 1500));
        // Still exactly one post for this id, the one from the first send.
        assertEquals(1, requests("/messaging-service/v1/domains/100/conversations/outboundmessage", id).size());
        // Disposition stays 2 although the repeat asked for 1, so the repeat changed nothing.
        assertClosedSms(id, "+15550101", 2L);

        // The system's SMS interaction is created and closed the same way, without the post.
        String system = UUID.randomUUID().toString();
        // Sent as user -9000, the system sender, which gets no acknowledgement, so the closing is
        // polled in the database below.
        send(MessageType.MSG_SYSTEM_CREATE_SMS_INTERACTION, -9000, new JSONObject()
                .put("interactionId", system).put("campaignId", 601).put("dispositionId", 2).put("number", "+15550102")
                .put("message", "Reminder " + system));
        await("the system SMS closed", () -> scc.queryForObject("SELECT COUNT(*) FROM socialitems WHERE id = ? AND wasResponded = 1",
                Integer.class, system) == 1);
        assertClosedSms(system, "+15550102", 2L);
        // The system path creates and closes the item but posts nothing.
        assertEquals(0, requests("/messaging-service/v1/domains/100/conversations/outboundmessage", system).size());
    }

    /**
     * Checks the number in the item's sparse field, that the item has CHAT media type, is
     * responded and linked to a person, and its disposition.
     */
    private void assertClosedSms(String id, String number, long disposition) {
        assertEquals(number, scc.queryForObject("SELECT fieldValue FROM socialitems_sparse_ext WHERE interactionId = ? "
                + "AND fieldName = 'SMS_CHAT_CLIENT_CONTACT'", String.class, id));
        assertEquals(1, scc.queryForObject("SELECT COUNT(*) FROM socialitems WHERE id = ? AND mediaType = ? AND wasResponded = 1 "
                + "AND personId IS NOT NULL", Integer.class, id, MediaType.CHAT.getId()));
        // COALESCE over the LEFT JOIN prefers the extension row's disposition and falls back to
        // the item's own, e.g. extension 2 with item null gives 2.
        assertTrue(scc.queryForObject("SELECT COALESCE(ext.dispositionId, si.dispositionId) FROM socialitems si "
                + "LEFT JOIN socialitems_ext ext ON ext.socialitems_id = si.id WHERE si.id = ?", Long.class, id) == disposition);
    }
}
