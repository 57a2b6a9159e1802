package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.dao.DBConnectionStatusChangedEvent;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.interaction.ReconcileInteractionsInQueue;
import com.syratec.text.common.MessageType;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** Jobs 39-43: the background jobs, each run by calling its scheduled method on the started program. */
class BackgroundJobsTest extends JobTestSupport {

    private static final long DAY = Duration.ofDays(1).getSeconds();

    @Autowired
    private ScheduledTasks scheduledTasks;

    @Autowired
    private SCCDataService sccDataService;

    @Autowired
    private ApplicationContext context;

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private int responded(String id) {
        return scc.queryForObject("SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class, id);
    }

    /** Job 39: the scheduled reconcile sends a queued item's in-queue event to the event stream. */
    @Test
    void scheduledReconcileSendsInQueueEvents() throws Exception {
        String email = inboundEmail(1, now());

        scheduledTasks.sendReconciliationEventsToFDS();

        KafkaTopics.await(KafkaTopics.EVENTS, "the in-queue reconcile of " + email, r -> {
            try {
                Five9Event event = Five9Event.parseFrom(r.value());
                return event.getBody().is(ReconcileInteractionsInQueue.class) && event.getBody()
                        .unpack(ReconcileInteractionsInQueue.class).getInteractionsList().stream()
                        .anyMatch(i -> email.equals(i.getInteractionId()));
            } catch (InvalidProtocolBufferException e) {
                return false;
            }
        });
    }

    /** Job 40: a queued chat past its profile's auto-abandon time is abandoned: ACD, agents and customer told. */
    @Test
    void orphanedChatIsAbandoned() throws Exception {
        String chat = newChat();
        // The chat waited longer than any auto-abandon timeout (at most 7 days).
        scc.update("UPDATE socialitems SET startTime = startTime - ? WHERE id = ?", 8 * DAY, chat);
        Inbox acd = listen(ACD_REQUESTS, "#");
        Inbox agents = listen(TENANT_REQUESTS, "#");
        Inbox customer = listenToUser(chat);

        scheduledTasks.abandonOrphanedChats();

        await("the chat closed", () -> responded(chat) == 1);
        acd.await("the ACD told to drop " + chat, m -> chat.equals(m.optString("itemId"))
                && m.optInt("status") == ACDItem.STATUS_TERMINATED);
        agents.await("the terminate broadcast", m -> m.toString().contains(chat));
        customer.await(MessageType.MSG_CHAT_AGENT_TERMINATE);
    }

    /** Job 40: an open item in a deleted skill is closed as purged; one in a live skill stays open. */
    @Test
    void itemInDeletedSkillIsPurged() throws Exception {
        long group = ThreadLocalRandom.current().nextLong(1000, 1_000_000);
        // The admin has deleted a skill that still holds an email.
        scc.update("INSERT INTO `groups` (id, tenantId, five9Id, name, deletionTime) VALUES (?, 1, ?, 'Old skill', ?)",
                group, group, now());
        String orphan = inboundEmail(group, now());
        String live = inboundEmail(1, now());

        scheduledTasks.closeOrphanedInteractions();

        await("the orphan closed", () -> responded(orphan) == 1);
        assertEquals(0, responded(live));
    }

    /** Job 40: a chat the interaction service's IVR has held past expired_in_IVR_check_interval is sent to the ACD. */
    @Test
    void chatStuckInIvrIsSentToTheAcd() throws Exception {
        String chat = UUID.randomUUID().toString();
        // The admin turns the IVR on for the profile's chats (the tenant's VCC IVR flag is seeded) while it comes in.
        Integer ivr = scc.queryForObject("SELECT enableEW4Chat FROM profiles WHERE id = 1", Integer.class);
        scc.update("UPDATE profiles SET enableEW4Chat = 1 WHERE id = 1");
        try {
            requestChat(chat, chatRequest());
            await("the chat handed to the IVR", () -> StandIns.httpRequests().stream()
                    .anyMatch(r -> r.getString("path").endsWith("/workitems/" + chat + "/new")));
        } finally {
            scc.update("UPDATE profiles SET enableEW4Chat = ? WHERE id = 1", ivr);
        }
        // The IVR never answered for longer than the 10 minutes allowed.
        scc.update("UPDATE socialitems SET startTime = startTime - ? WHERE id = ?", 11 * 60, chat);
        Inbox acd = listen(ACD_REQUESTS, "#");

        scheduledTasks.rerouteOrphanedChatInteractionsFromIVR();

        acd.await("the chat queued", m -> chat.equals(m.optString("itemId")) && m.optInt("status") == ACDItem.STATUS_NEW);
        assertEquals(0L, scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, chat));
    }

    /** Job 41: with the domain's retention set, items older than the cutoff are dispositioned, newer ones kept. */
    @Test
    void retentionDispositionsOldItems() throws Exception {
        String old = inboundEmail(1, now() - 400 * DAY);
        String recent = inboundEmail(1, now() - 300 * DAY);
        // The VCC admin turns on text channel data retention (flag bit 51) at 365 days: cutoff 335 days.
        Map<String, Object> domain = vccMain.queryForMap("SELECT flags, txt_channel_data_retention FROM domain WHERE id = 100");
        vccMain.update("UPDATE domain SET flags = flags | (1 << 51), txt_channel_data_retention = 365 WHERE id = 100");
        try {
            scheduledTasks.dispositionInteractions();
        } finally {
            vccMain.update("UPDATE domain SET flags = ?, txt_channel_data_retention = ? WHERE id = 100",
                    domain.get("flags"), domain.get("txt_channel_data_retention"));
        }

        await("the old item dispositioned", () -> responded(old) == 1);
        assertEquals(0, responded(recent));
    }

    /** Job 42: expired sign-in states are deleted, live ones kept; the open-items time is written. */
    @Test
    void housekeepingCleansStatesAndWritesOpenItemsTime() throws Exception {
        // Rows the sign-in service writes.
        scc.update("INSERT INTO oauth_authorization_states (tenant_id, expires) VALUES (1, NOW() - INTERVAL 2 DAY)");
        scc.update("INSERT INTO oauth_authorization_states (tenant_id, expires) VALUES (1, NOW() + INTERVAL 1 DAY)");

        scheduledTasks.cleanupExpiredAuthorizationStates();

        assertEquals(0, scc.queryForObject("SELECT COUNT(*) FROM oauth_authorization_states "
                + "WHERE tenant_id = 1 AND expires < NOW() - INTERVAL 1 DAY", Integer.class));
        assertTrue(scc.queryForObject("SELECT COUNT(*) FROM oauth_authorization_states "
                + "WHERE tenant_id = 1 AND expires > NOW()", Integer.class) > 0);

        // The hourly job updates a tenant at most once a day, and its first pass ran at start; this is its update.
        long start = now();
        inboundEmail(1, start);
        sccDataService.updateOpenInteractionsStartTime(TENANT);
        long openFrom = scc.queryForObject("SELECT open_items_timestamp FROM tenants_socialitems_timestamps WHERE id = 1",
                Long.class);
        assertTrue(openFrom > 0 && openFrom <= start - 7200, "open items from " + openFrom);
    }

    /** Job 43: the SCC main database lost and back reaches the voice side as two state notices. */
    @Test
    void dbConnectionStateNotices() throws Exception {
        Inbox statuses = listen("five9.AGENT_STATUSES", "#");
        DBConnectionState sccState = new DBConnectionState(context);

        context.publishEvent(new DBConnectionStatusChangedEvent(sccState, false));
        JSONObject lost = statuses.await("the lost notice", m -> m.optJSONObject("payLoad") != null
                && m.getJSONObject("payLoad").optBoolean("dbConnectionLost", false));
        context.publishEvent(new DBConnectionStatusChangedEvent(sccState, true));
        JSONObject back = statuses.await("the recovered notice", m -> m.optJSONObject("payLoad") != null
                && m.getJSONObject("payLoad").has("dbConnectionLost") && !m.getJSONObject("payLoad").getBoolean("dbConnectionLost"));

        assertEquals(MessageType.MSG_SCC_SERVICE_STATE_CHANGED.getMsgId(), lost.getJSONObject("context").getInt("messageId"));
        assertEquals(100, back.getJSONObject("payLoad").getLong("vccTenantId"));
    }
}
