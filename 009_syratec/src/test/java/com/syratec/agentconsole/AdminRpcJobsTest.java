/*
 * Drives the admin request and response path over the message broker. Each request is published to
 * the requests exchange with the message type in its header and a random requestId in its body.
 * The payLoad that echoes that requestId is then awaited on a listener of the responses exchange.
 * The token refresh test checks the boolean result for three token ids. The bulk disposition test
 * builds its filter from a new email's own row and follows the request into the broker, both
 * databases and Kafka. It then checks that the same request without a dispositionId is refused.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: the admin service's requests on Five9.SCCAdminRequests, answered on Five9.SCCAdminResponses. */
class AdminRpcJobsTest extends JobTestSupport {

    /**
     * Both exchanges are bound with "#", so every routing key reaches the test's inboxes.
     */
    private static final String ADMIN_REQUESTS = "Five9.SCCAdminRequests";
    private static final String ADMIN_RESPONSES = "Five9.SCCAdminResponses";

    @Test
    void tokenRefreshAnswersTrueForAKnownTokenAndFalseForAnUnknownOrRevokedOne() throws Exception {
        // app.oauth2.tokens.* (test settings): 901 known, 902 unknown, 903 revoked
        Inbox responses = listen(ADMIN_RESPONSES, "#");
        // Each call gets its own requestId, so the three answers cannot be confused even though
        // they share one inbox.
        assertTrue(answer(responses, MessageType.SCC_ADMIN_TOKEN_REFRESH_REQUEST, refresh(901)).getBoolean("result"));
        assertFalse(answer(responses, MessageType.SCC_ADMIN_TOKEN_REFRESH_REQUEST, refresh(902)).getBoolean("result"));
        assertFalse(answer(responses, MessageType.SCC_ADMIN_TOKEN_REFRESH_REQUEST, refresh(903)).getBoolean("result"));
    }

    @Test
    void queryBasedBulkDispositionAnswersTheMatchingEmailsAndClosesThem() throws Exception {
        String email = newEmail();
        // The email's row supplies the filter values; orElseThrow stops the test if the new email
        // has no socialitems row.
        JSONObject item = scc.queryForList("SELECT profileId, groupId, datePublished FROM socialitems WHERE id = ?", email)
                .stream().map(JSONObject::new).findFirst().orElseThrow();
        long disposition = scc.queryForObject("SELECT MIN(id) FROM dispositions WHERE tenantId = 1 AND disposition LIKE 'Closed%'", Long.class);
        // The admin tool's row of the action whose progress the program reports.
        long action = scc.queryForObject("SELECT COALESCE(MAX(id), 0) + 1 FROM system_actions", Long.class);
        // The action starts incomplete (complete 0), and its status events are checked further
        // down.
        scc.update("INSERT INTO system_actions (id, tenant_id, complete) VALUES (?, 1, 0)", action);
        // startTime and endTime are both the email's datePublished, and groupsIds holds only its
        // group. The window therefore covers this email, though other items published at the same
        // moment could match too, which is why the ids are checked with contains.
        JSONObject parameters = new JSONObject().put("profileId", item.getLong("profileId")).put("dispositionId", disposition)
                .put("mediaType", MediaType.EMAIL.getId()).put("startTime", item.getLong("datePublished"))
                .put("endTime", item.getLong("datePublished")).put("groupsIds", new JSONArray().put(item.getLong("groupId")))
                .put("systemActionId", action).put("isUnifiedDisposition", true).put("closingUserId", 11); // the seeded agent
        // Both listeners exist before the request is sent, so no reply or broadcast can arrive
        // before the test is bound.
        Inbox responses = listen(ADMIN_RESPONSES, "#");
        Inbox all = listen(TENANT_REQUESTS, "#");

        JSONObject answer = answer(responses, MessageType.SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_REQUEST, bulk(parameters));
        assertTrue(answer.getBoolean("result"));
        JSONArray ids = answer.getJSONObject("detail").getJSONArray("interactionIds");
        assertTrue(ids.toList().contains(email), ids::toString);
        // numberOfinteraction must agree with the array it counts.
        assertEquals(ids.length(), answer.getJSONObject("detail").getInt("numberOfinteraction"));
        all.await("terminate of " + email, m -> m.optJSONObject("context") != null && m.getJSONObject("context").getInt("messageId")
                == MessageType.MSG_INTERACTION_TERMINATE.getMsgId() && m.toString().contains(email));
        await("the email marked responded", () -> scc.queryForObject(
                "SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class, email) == 1);
        // ORDER BY event_type DESC puts STARTED before COMPLETED, and the equality also rules out
        // any third event.
        await("STARTED and COMPLETED", () -> scc.queryForList("SELECT event_type FROM system_actions_status_events "
                + "WHERE system_action_id = ? ORDER BY event_type DESC", String.class, action).equals(List.of("STARTED", "COMPLETED")));
        // the request's unified flag and closing user reach the disposition
        await("the unified disposition in the VCC report", () -> vccCust.queryForObject("SELECT COUNT(*) FROM "
                + "account_300_multi_channel_action WHERE session_guid = ? AND is_unified_disposition = 1", Integer.class, email) > 0);
        // (?s) lets .* cross newlines in the record, and \b after 11 keeps an owner id such as 110
        // from matching.
        KafkaTopics.await("search-events", "the dispositioned search event by the closing user", r -> new String(r.value(),
                StandardCharsets.UTF_8).matches("(?s).*MSG_SEARCH_DISPOSITIONED_INTERACTION.*" + email + ".*\"vccOwnerId\":11\\b.*"));

        // without a disposition the request is refused
        parameters.remove("dispositionId");
        // The request reuses the same parameters object and action id; only the disposition is
        // gone.
        assertFalse(answer(responses, MessageType.SCC_ADMIN_QUERY_BASED_BULK_DISPOSITION_REQUEST, bulk(parameters))
                .getBoolean("result"));
    }

    private static JSONObject refresh(long tokenId) {
        return new JSONObject().put("tenantId", TENANT).put("tokenId", tokenId);
    }

    private static JSONObject bulk(JSONObject parameters) {
        return new JSONObject().put("tenantId", TENANT).put("parameters", parameters);
    }

    /** Sends an admin request with a fresh requestId and waits for the payLoad of its response. */
    private JSONObject answer(Inbox responses, MessageType type, JSONObject body) throws Exception {
        // A fresh UUID per request keeps an earlier response in the same inbox from satisfying the
        // wait.
        String requestId = UUID.randomUUID().toString();
        publish(ADMIN_REQUESTS, new JSONObject().put("header", new JSONObject().put("msgType", type.getMsgId()))
                .put("body", body.put("requestId", requestId)));
        // optString yields an empty string for a payLoad without requestId, so such messages are
        // skipped, not failed on.
        return responses.await("response to " + requestId, m -> m.getJSONObject("payLoad").optString("requestId")
                .equals(requestId)).getJSONObject("payLoad");
    }
}
