/*
 * Checks the email jobs of the running program: replying to an assigned email, composing a new one
 * with or without an attachment, and parking, unparking and auto-reply events. Requests go to the
 * agent request exchange through sendAs, which adds the header email that the UI would send. Each
 * test prepares an email assigned to the agent by the ACD and polls the database until the
 * assignment lands. The outcomes are read from several places: inbox messages, raw mail held by
 * the test mail host, database rows, files under the configured file-share path, and Kafka
 * records. Those records are decoded as Avro or read as text.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.avro.event.interaction.unified.InteractionEvent;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.MessageType;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** Jobs 25, 26 and 29: reply to an email, compose one, park / unpark / auto-reply. */
class EmailJobsTest extends JobTestSupport {

    /**
     * AGENT and SUPERVISOR are local user ids, and only AGENT gets AGENT_EMAIL in its request
     * header. CAMPAIGN goes out as the profileId of every reply and compose.
     */
    static final long AGENT = 11;
    static final long SUPERVISOR = 12;
    static final String AGENT_EMAIL = "agent@localhost";
    static final long CAMPAIGN = 601;

    /**
     * The root where compose attachments are placed and moved, and where transcripts are searched
     * for.
     */
    @Value("${app.services.agentconsole.ftp_path}")
    private Path nas;

    /** An agent UI request to the tenant's exchange, its header naming the agent's email as the UI does. */
    private void sendAs(MessageType type, long userId, JSONObject body) throws Exception {
        JSONObject message = request(type, userId, body);
        // Any user other than AGENT, not only SUPERVISOR, gets the supervisor address.
        message.getJSONObject("header").put("email", userId == AGENT ? AGENT_EMAIL : "supervisor@localhost");
        publish(AGENT_REQUESTS, message);
    }

    /** An inbound email, queued to the ACD and assigned by it to the agent. Returns the interaction id. */
    String inboundEmailAssigned() throws Exception {
        String id = newEmail();
        // acdAssigns only tells the program about the assignment, so the await below waits until
        // workedById actually holds the agent.
        acdAssigns(id, AGENT);
        await("the email assigned to the agent", () -> Long.valueOf(AGENT).equals(
                scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, id)));
        return id;
    }

    /** The mail (its source) that the mail host holds for an address with the subject, waiting for it. */
    private static String mail(String address, String subject) throws Exception {
        // A one-element array lets the lambda record its find, because a lambda cannot assign a
        // local variable.
        String[] found = new String[1];
        await("mail '" + subject + "' for " + address, () -> {
            for (MimeMessage message : StandIns.mails(address)) {
                // When several mails share the subject, the last one in the list wins. The loop
                // reruns on each poll until a match appears.
                if (subject.equals(message.getSubject())) {
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    // writeTo produces the full MIME source, headers included, so callers can
                    // search it for body text or attachment names.
                    message.writeTo(raw);
                    found[0] = raw.toString(StandardCharsets.UTF_8);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private JSONObject email(String id, String to, String cc, String subject) {
        // replyMsg is the fixed text that the reply test later looks for in the delivered mail.
        // bcc is always empty, and title becomes the mail subject.
        return new JSONObject().put("interactionId", id).put("profileId", CAMPAIGN).put("replyMsg", "<p>Shipped today.</p>")
                .put("authorName", "Agent Local").put("toAddresses", to).put("ccAddresses", cc).put("bccAddresses", "")
                .put("title", subject);
    }

    @Test
    void replyToEmailSendsTheMailAndKeepsTheReply() throws Exception {
        String id = inboundEmailAssigned();
        Inbox toAgent = listenToUser(AGENT);
        Inbox toSupervisor = listenToUser(SUPERVISOR);
        String subject = "Re: Order 42 " + id;

        // Another agent's reply is dropped: no mail, no row, no answer.
        sendAs(MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL, SUPERVISOR, email(id, "ann@localhost", "", "Dropped " + id));
        // The owner's reply also carries a cc address, to check that the cc is kept and delivered.
        sendAs(MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL, AGENT, email(id, "ann@localhost", "bob@localhost", subject));

        JSONObject reply = toAgent.await(MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL);
        // eventReason 1 in the context marks the reply as sent.
        assertEquals(1, reply.getJSONObject("context").getInt("eventReason"));
        JSONObject replyInfo = reply.getJSONObject("payLoad").getJSONObject("replyInfo");
        assertEquals(id, replyInfo.getString("parentId"));
        assertEquals("bob@localhost", replyInfo.getString("ccAddresses"));
        assertTrue(mail("ann@localhost", subject).contains("Shipped today."));
        // Waiting for the cc copy too proves the mail went to both addresses.
        mail("bob@localhost", subject);
        // queryForObject throws if more than one reply row exists for the parent, so this also
        // shows the dropped reply stored nothing.
        assertEquals(replyInfo.getString("id"), scc.queryForObject(
                "SELECT id FROM socialitemsreplies WHERE parentId = ?", String.class, id));
        // The supervisor's inbox must stay free of any reply answer for the whole wait.
        assertTrue(toSupervisor.none(MessageType.MSG_AGENT_ITEM_REPLY_TO_EMAIL, 300));
    }

    @Test
    void composedEmailIsSentDispositionedAndTranscribed() throws Exception {
        Inbox toAgent = listenToUser(AGENT);
        // Two passes: the first sends dispositionId 2 with no attachment, and the second sends no
        // dispositionId but one uploaded file.
        for (boolean attachment : new boolean[] {false, true}) {
            String id = UUID.randomUUID().toString();
            String subject = "News " + id;
            // without a disposition the compose is closed with the system's outbound-email disposition
            long disposition = attachment ? DispositionType.DISPOSITION_OUTBOUND_EMAIL.getId() : 2;
            // org.json drops a key put with a null value, so the attachment pass sends no
            // dispositionId at all.
            JSONObject body = email(id, "carl@localhost", "", subject).put("dispositionId", attachment ? null : disposition);
            if (attachment) {
                // The upload service has put the agent's file in the tenant's attachments directory.
                Path dir = Files.createDirectories(nas.resolve("tenants/1/emailAttachments"));
                // The stored file name is the upload id plus "-note.txt". Its 13 bytes are the 13
                // characters of "attached text", which matches fileSize.
                Files.writeString(dir.resolve(id + "-note.txt"), "attached text");
                body.put("fileUploads", new JSONArray().put(new JSONObject().put("uploadId", id).put("origFileName", "note.txt")
                        .put("diskFileName", id + "-note.txt").put("fileSize", 13)).toString());
            }
            sendAs(MessageType.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL, AGENT, body);

            // The reply is matched by correlationId, the new item's id, so the first pass's answer
            // still in the inbox cannot satisfy the second pass.
            JSONObject reply = toAgent.await("the compose reply for " + id, m -> id.equals(
                    m.getJSONObject("context").optString("correlationId")));
            assertEquals(1, reply.getJSONObject("context").getInt("eventReason"), "attachment " + attachment);
            assertEquals(attachment, mail("carl@localhost", subject).contains("note.txt"), "attachment " + attachment);
            // After sending, the upload is expected under <id>/outbound with its original name,
            // and only in the attachment pass.
            assertEquals(attachment, Files.exists(nas.resolve("tenants/1/emailAttachments/" + id + "/outbound/note.txt")),
                    "the upload moved under the interaction");
            // The join checks three things at once: the compose is worked by the agent, it is
            // marked responded, and its extension row holds the expected disposition.
            assertEquals(disposition, scc.queryForObject("SELECT ext.dispositionId FROM socialitems si JOIN socialitems_ext ext "
                    + "ON ext.socialitems_id = si.id WHERE si.id = ? AND si.workedById = ? AND si.wasResponded = 1", Long.class, id, AGENT));
            assertEquals(attachment, scc.queryForObject("SELECT fullData FROM socialitemsdata WHERE id = ?", String.class, id)
                    .contains("note.txt"), "attachment " + attachment);
            await("the email's transcript", () -> transcript(id) != null);
            // The regex uses (?s) so that . also spans line breaks in the record text. The JSON
            // text has no space after the colon.
            KafkaTopics.await("search-events", "the search event of the dispositioned email", r -> new String(r.value(),
                    StandardCharsets.UTF_8).matches("(?s).*MSG_SEARCH_DISPOSITIONED_INTERACTION.*" + id + ".*")
                    && new String(r.value(), StandardCharsets.UTF_8).contains("\"dispositionId\":" + disposition));
            KafkaTopics.await("scc-acd-interaction-events", "the dispositioned event", r -> id.equals(r.key())
                    && event(r.value()).contains("\"dispositionId\": " + disposition));
        }
    }

    @Test
    void parkUnparkAndAutoReply() throws Exception {
        // The agent is logged in and ready, as one is when the ACD assigns it an email.
        Inbox toAgent = listenToUser(AGENT);
        Inbox acd = listen(ACD_REQUESTS, "#");
        login(AGENT, toAgent);
        // Status 0 makes the agent ready, so the ACD sends statuses that count its emails.
        send(MessageType.MSG_AGENT_CHANGE_STATUS, AGENT, new JSONObject().put("statusId", 0));
        // optInt defaults to -1, so a status without manualStatus can never match 0.
        acd.await("the ready agent", m -> isAgentStatus(m) && m.optInt("manualStatus", -1) == 0);
        // Clearing the inbox keeps the ready status from being read as the count after assignment.
        acd.messages.clear();
        String id = inboundEmailAssigned();
        int assigned = emailsOfAgent(acd, "after the assignment");

        acd.messages.clear();
        // Parking with disposition 1 and isClose 0 leaves the item open but must lower the agent's
        // email count by one.
        sendAs(MessageType.MSG_AGENT_PARK_EMAIL_INTERACTION, AGENT, new JSONObject().put("interactionId", id)
                .put("dispositionId", 1).put("isClose", 0));
        int parked = emailsOfAgent(acd, "after the park");
        assertEquals(assigned - 1, parked);
        await("the open disposition", () -> Long.valueOf(1).equals(scc.queryForObject(
                "SELECT lastDispositionId FROM socialitems WHERE id = ?", Long.class, id)));

        acd.messages.clear();
        // ownerId is the agent's voice-side user id, read from the users row, not the local id 11.
        sendAs(MessageType.MSG_AGENT_UNPARK_EMAIL_INTERACTION, AGENT, new JSONObject().put("interactionId", id)
                .put("ownerId", scc.queryForObject("SELECT five9userId FROM users WHERE id = ?", Long.class, AGENT)));
        assertEquals(parked + 1, emailsOfAgent(acd, "after the unpark"));

        // The message is built by hand rather than through request: its header holds msgType,
        // tenant, userId -1, an empty email, the recipient and a SUCCESS status.
        JSONObject autoReply = new JSONObject().put("msgType", MessageType.OES_AC_AUTO_REPLY.getMsgId())
                .put("tenantId", TENANT).put("userId", -1).put("email", "").put("to", "auto@localhost").put("status", "SUCCESS");
        publish(AGENT_REQUESTS, new JSONObject().put("header", autoReply).put("body", new JSONObject().put("interactionId", id)));
        KafkaTopics.await("scc-acd-interaction-events", "the auto reply-sent event",
                r -> id.equals(r.key()) && event(r.value()).contains("\"autoReply\": true"));
    }

    /** The agent's email count in its next status to the ACD. */
    private static int emailsOfAgent(Inbox acd, String what) throws Exception {
        // Takes the next status the ACD receives for AGENT. getInt throws if that status has no
        // currentEmails.
        return acd.await("the agent's status " + what, EmailJobsTest::isAgentStatus).getInt("currentEmails");
    }

    private static boolean isAgentStatus(JSONObject m) {
        return m.optInt("msgType") == MessageType.ACD_RECV_AGENT_STATUS.getMsgId() && m.optLong("id") == AGENT;
    }

    private static String event(byte[] value) {
        try {
            // Decodes one binary Avro record with the generated reader and no reuse object. Any
            // failure returns "", which simply makes the Kafka predicate reject that record.
            return new SpecificDatumReader<>(InteractionEvent.class).read(null,
                    DecoderFactory.get().binaryDecoder(value, null)).toString();
        } catch (Exception e) {
            return "";
        }
    }

    private Path transcript(String id) throws Exception {
        // Returns null while the share root does not exist yet, so the await keeps polling instead
        // of failing.
        if (!Files.isDirectory(nas)) {
            return null;
        }
        // The walk stream is closed by try-with-resources. Any path whose name starts with the id
        // counts, whether it is a file or a directory.
        try (Stream<Path> files = Files.walk(nas)) {
            return files.filter(f -> f.getFileName().toString().startsWith(id)).findFirst().orElse(null);
        }
    }
}
