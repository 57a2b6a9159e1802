/*
 * Checks what the program publishes to the Kafka events topic for the seeded tenant by triggering
 * an action, then scanning the topic from its beginning for a matching protobuf envelope. An agent
 * login sent as a message must yield that agent's state event, and the reconcile-stats REST action
 * must yield one of three reconcile events for a skill. Each test takes a start time before its
 * trigger and hands it to body, which rejects envelopes stamped earlier, so events left on the
 * topic by earlier runs cannot satisfy a match.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.syratec.event.agent.AgentStateEvent;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.interaction.ReconcileInQueueReset;
import com.syratec.event.interaction.ReconcileInteractionsAssignedToAgent;
import com.syratec.event.interaction.ReconcileInteractionsInQueue;
import com.syratec.text.common.MessageType;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The event stream: what the program sends to the local Kafka broker for the seeded tenant. */
class KafkaEventsTest extends JobTestSupport {

    @Test
    void agentLoginSendsAgentStateEvent() throws Exception {
        // Taken before the trigger, so that the event it causes is stamped at or after this value
        // and passes the check in body.
        long start = System.currentTimeMillis();
        long agent = scc.queryForObject("SELECT id FROM users WHERE tenantId = ? AND role = 1 ORDER BY id LIMIT 1", Long.class, TENANT);
        // The event and the record key carry this second id, not the local users.id, so both
        // checks below compare against it.
        long vccAgent = scc.queryForObject("SELECT five9userId FROM users WHERE id = ?", Long.class, agent);
        // Every group id of the tenant goes into the login as the agent's skills.
        JSONArray skills = new JSONArray(scc.queryForList("SELECT five9Id FROM `groups` WHERE tenantId = ?", Long.class, TENANT));

        send(MessageType.MSG_AGENT_LOGIN, agent, new JSONObject().put("groups", skills).put("isNewSession", 1));

        // await reads the whole topic from offset zero, so the predicate alone picks the record,
        // whatever its position; it fails the test after the shared timeout.
        ConsumerRecord<String, byte[]> record = KafkaTopics.await(KafkaTopics.EVENTS, "the agent's state event",
                r -> {
                    AgentStateEvent state = body(r, start, AgentStateEvent.class);
                    return state != null && state.getAgentId() == vccAgent;
                });
        // The key is the id as a decimal string, e.g. id 42 gives key "42".
        assertEquals(String.valueOf(vccAgent), record.key());
    }

    @Test
    void reconcileStatsSendsReconcileEvents() throws Exception {
        long start = System.currentTimeMillis();
        long skill = scc.queryForObject("SELECT five9Id FROM `groups` WHERE tenantId = ? ORDER BY id LIMIT 1", Long.class, TENANT);

        ResponseEntity<String> response = rest.exchange("/v1/tenants/" + TENANT + "/actions/reconcile-stats", HttpMethod.PUT, null, String.class);
        // The body must be exactly "OK"; this first call also starts the interval that makes the
        // next identical call answer 429, so the order of these three requests matters.
        assertEquals("OK", response.getBody());
        // job 6: a repeat within reconcile_rest_request_time_interval is refused, an unknown tenant is not found
        assertEquals(HttpStatus.TOO_MANY_REQUESTS, rest.exchange("/v1/tenants/" + TENANT + "/actions/reconcile-stats",
                HttpMethod.PUT, null, String.class).getStatusCode());
        // The seeded data has no tenant with this id, so the action answers 404 instead of
        // running.
        assertEquals(HttpStatus.NOT_FOUND, rest.exchange("/v1/tenants/987654/actions/reconcile-stats", HttpMethod.PUT,
                null, String.class).getStatusCode());

        // The skill's queued and assigned items as they stand (other tests leave some), or its reset when it has none.
        KafkaTopics.await(KafkaTopics.EVENTS, "a reconcile event of skill " + skill, r -> {
            // Each record is tried as all three types; body returns null for any type the envelope
            // does not hold, so at most one of these is non-null.
            ReconcileInQueueReset reset = body(r, start, ReconcileInQueueReset.class);
            ReconcileInteractionsInQueue queued = body(r, start, ReconcileInteractionsInQueue.class);
            ReconcileInteractionsAssignedToAgent assigned = body(r, start, ReconcileInteractionsAssignedToAgent.class);
            // && binds tighter than ||, so each alternative pairs its own null check with its
            // skill test; a reset matches when its skill list contains the skill.
            return reset != null && reset.getSkills().getSkillIdList().contains(skill)
                    || queued != null && queued.getSkillId() == skill || assigned != null && assigned.getSkillId() == skill;
        });
    }

    /** The envelope's body if it is of the type and the tenant's event was sent since the start, else null. */
    private static <T extends Message> T body(ConsumerRecord<String, byte[]> record, long start, Class<T> type) {
        try {
            // A record that is not an envelope throws here and is treated as no match.
            Five9Event event = Five9Event.parseFrom(record.value());
            boolean recent = event.getHeader().getUnixTimestamp() >= start;
            // is checks the packed type before unpack, so unpack is only reached for the requested
            // type; a stale or foreign type gives null.
            return recent && event.getBody().is(type) ? event.getBody().unpack(type) : null;
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }
}
