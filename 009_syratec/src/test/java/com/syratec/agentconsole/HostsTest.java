package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.agentconsole.email.EmailInfo;
import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.email.MailAccountSendDataBuilder;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The program reaches the mail host and the outside HTTP services of stubs/hosts through its own code. */
class HostsTest extends JobTestSupport {

    private static final long AGENT = 11; // the seeded agent (VCC user 1001)

    @Test
    void smsReplyReachesTheSmsGateway() throws Exception {
        String interactionId = UUID.randomUUID().toString();
        String phone = "+1555" + System.nanoTime() % 10_000_000;
        Inbox agent = listenToUser(AGENT);
        send(MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, AGENT, new JSONObject().put("interactionId", interactionId)
                .put("replyMsg", "Your order has shipped").put("profileId", 601).put("authorName", "Customer")
                .put("mediaType", MediaType.CASE.getId()).put("socialItemId", interactionId).put("parentId", "")
                .put("authorId", phone).put("url", ""));

        JSONObject reply = agent.await("the reply's success for " + interactionId,
                m -> m.optJSONObject("context") != null && m.getJSONObject("context").optInt("messageId")
                        == MessageType.MSG_AGENT_ITEM_REPLY_TO_SOCIAL.getMsgId()
                        && interactionId.equals(m.getJSONObject("context").optString("correlationId")));
        assertEquals(1, reply.getJSONObject("context").getInt("eventReason"), reply.toString());
        JSONObject sms = StandIns.httpRequests().stream()
                .filter(r -> r.getString("path").equals("/sms/send/id") && r.getString("body").contains(phone))
                .findFirst().orElseThrow();
        assertEquals("POST", sms.getString("method"));
        JSONObject body = new JSONObject(sms.getString("body"));
        assertEquals("Your order has shipped", body.getString("message"));
        assertEquals(phone, body.getString("dest_addr"));
        assertEquals(1, body.getLong("source_addr"));
    }

    @Test
    void workItemOfferedByTheAcdReachesTheInteractionService() throws Exception {
        // The work item's rows as the interaction service writes them.
        String itemId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis() / 1000;
        scc.update("INSERT INTO socialitems (id, tenantId, profileId, groupId, mediatype, title, datePublished, startTime)"
                + " VALUES (?, ?, 1, 1, ?, 'Work item', ?, ?)", itemId, TENANT, MediaType.ONLINEWORKITEM.getId(), String.valueOf(now), now);
        scc.update("INSERT INTO socialitemsdata (id, tenantId, profileId, creationtime, fullData) VALUES (?, ?, 1, ?, ?)",
                itemId, TENANT, now, "Please call the customer back");

        publish("five9.AgentRequests_1", new JSONObject().put("msgType", MessageType.ACD_SEND_FROM_OFFER_ITEM_TO_AGENT.getMsgId())
                .put("senderType", 1).put("tenantId", TENANT).put("userId", AGENT).put("itemId", itemId)
                .put("userEmail", "agent@localhost").put("groupId", 1).put("profileId", 1));

        await("the offer of " + itemId + " at the interaction service", () -> StandIns.httpRequests().stream()
                .anyMatch(r -> r.getString("method").equals("PATCH")
                        && r.getString("path").matches("/interaction/orgs/\\d+/users/1001/workitems/" + itemId + "/offer")
                        && new JSONObject(r.getString("body")).has("ts")));
    }

    /** A mailaccounts row read by the program's builder: SMTP over implicit TLS to localhost:3465 (the mail host takes any user). */
    @Test
    void smtpSenderDeliversOverTlsToTheMailHost() throws Exception {
        MailAccountSendData account = scc.queryForObject("SELECT ? AS id, ? AS accountType, ? AS host,"
                + " ? AS usernameVaultId, ? AS passwordVaultId, ? AS smtpHost, ? AS smtpPort, ? AS smtpusernameVaultId,"
                + " ? AS smtppasswordVaultId, ? AS replyEmailAddress, ? AS timeout, ? AS connectiontimeout,"
                + " ? AS smtpOutbound, ? AS emailAddressOutbound, ? AS outgoingTokenId",
                (rs, row) -> MailAccountSendDataBuilder.create(TENANT, 1L, rs).build(),
                "1", 1, "localhost", 0, 0, "localhost", 3465, 0, 0, "support@localhost", 10000, 10000, 1,
                "support@localhost", 0);
        String to = "customer-" + UUID.randomUUID() + "@example.com";
        EmailInfo email = new EmailInfo(TENANT, to, null, null, "Re: your order", "<p>It has shipped.</p>",
                new JSONArray(), account);

        assertEquals(1, account.send(email));
        List<MimeMessage> mails = StandIns.mails(to);
        assertEquals(1, mails.size());
        assertEquals("Re: your order", mails.get(0).getSubject());
        assertEquals("support@localhost", mails.get(0).getFrom()[0].toString());
    }
}
