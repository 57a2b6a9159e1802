/*
 * Covers the agent's item lists, the wallboard totals and the audit rows that assignment changes
 * leave in the VCC database. Each test logs in the lowest-id agent of tenant 1 and gives it chats
 * assigned by the ACD through assignedChat. Requests are sent as that agent, and answers are read
 * from a fresh user inbox per request. setting() puts a first-priority property source into the
 * running Spring environment, so the program sees a changed app setting, and each test removes it
 * in finally. Results are checked in the SCC and VCC databases as well as on the broker.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/** Jobs 10, 38 and 44: the agent's work items, the wallboard and assignment counts to VCC. */
class AgentItemsJobsTest extends JobTestSupport {

    /**
     * The same name is removed before each add, so at most one override source exists at a time.
     */
    private static final String SETTINGS = "agentItemsJobsTest";

    @Autowired
    private ConfigurableEnvironment environment;

    /**
     * The lowest-id role 1 user of tenant 1, so every call returns the same agent.
     */
    private Map<String, Object> agent() {
        return scc.queryForMap("SELECT id, five9userId FROM users WHERE tenantId = 1 AND role = 1 ORDER BY id LIMIT 1");
    }

    /** Sets an app setting of the agent console while the program runs (the settings are read per use). */
    private void setting(String key, String value) {
        // Removing first and adding only for a non-null value makes setting(key, null) restore the
        // configured value.
        environment.getPropertySources().remove(SETTINGS);
        if (value != null) {
            environment.getPropertySources().addFirst(
                    new MapPropertySource(SETTINGS, Map.of("app.services.agentconsole." + key, value)));
        }
    }

    /** A chat as the customer starts it, queued to the ACD and assigned by the ACD to the agent. */
    private String assignedChat(long agent, Inbox toAgent) throws Exception {
        String id = newChat();
        assigned(id, agent, toAgent);
        return id;
    }

    /**
     * This waits for the chunk with last 1 that passes the predicate, then returns every message
     * of the type in the inbox, in arrival order. That is why each request gets its own new inbox:
     * an older answer would otherwise be mixed in.
     */
    private static List<JSONObject> itemMessages(Inbox inbox, MessageType type, Predicate<JSONObject> last) throws Exception {
        inbox.await(type.name() + " last chunk", m -> m.getJSONObject("context").optInt("messageId") == type.getMsgId()
                && m.getJSONObject("context").optInt("last") == 1 && last.test(m));
        return inbox.messages.stream().filter(m -> m.getJSONObject("context").optInt("messageId") == type.getMsgId())
                .collect(Collectors.toList());
    }

    @Test
    void getItemsAnswersTheAgentsItemsLeavesOutTheExcludedAndSplitsIntoChunks() throws Exception {
        long agentId = ((Number) agent().get("id")).longValue();
        Inbox toAgent = loggedIn(agentId);
        String first = assignedChat(agentId, toAgent);
        String second = assignedChat(agentId, toAgent);

        Inbox paged = listenToUser(agentId);
        send(MessageType.MSG_AGENT_GET_ITEMS, agentId, new JSONObject().put("mediaType", 0).put("pageSize", 50).put("pageStart", 0));
        String items = itemMessages(paged, MessageType.MSG_AGENT_GET_ITEMS_MANUAL, m -> true).toString();
        assertTrue(items.contains(first) && items.contains(second), items);

        // The exclusion applies to the queued items that a media type's search brings (the agent's own come with 0).
        String queued = newChat();
        String excluded = newChat();
        Inbox nonPaged = listenToUser(agentId);
        send(MessageType.MSG_AGENT_GET_ITEMS_NON_PAGED, agentId, new JSONObject().put("mediaType", MediaType.CHAT.getId())
                .put("excludedInteractionIds", new JSONArray().put(excluded)));
        items = itemMessages(nonPaged, MessageType.MSG_AGENT_GET_ITEMS_DELTA, m -> true).toString();
        assertTrue(items.contains(queued) && !items.contains(excluded), items);

        Inbox chunked = listenToUser(agentId);
        // With a chunk size of 1 each item goes in its own message, so no chunk may hold both
        // chats.
        setting("maxInteractionChunkSize", "1");
        try {
            send(MessageType.MSG_AGENT_GET_ITEMS, agentId, new JSONObject().put("mediaType", 0).put("pageSize", 50).put("pageStart", 0));
            List<JSONObject> chunks = itemMessages(chunked, MessageType.MSG_AGENT_GET_ITEMS_MANUAL, m -> true);
            assertTrue(chunks.stream().noneMatch(m -> m.toString().contains(first) && m.toString().contains(second)), chunks.toString());
            // The first chunk carries first 1, and the final chunk's number equals the chunk
            // count, for example 3 in the last of three chunks.
            assertEquals(1, chunks.get(0).getJSONObject("context").getInt("first"));
            assertEquals(chunks.size(), chunks.get(chunks.size() - 1).getJSONObject("context").getInt("number"));
        } finally {
            setting("maxInteractionChunkSize", null);
        }
    }

    @Test
    void wallboardTotalsReachTheTenantWithTheSkillsAssignedChats() throws Exception {
        long agentId = ((Number) agent().get("id")).longValue();
        Inbox toAgent = loggedIn(agentId);
        assignedChat(agentId, toAgent);
        // The group's five9Id is turned into a string because the stats carry group ids as
        // strings.
        String vccSkill = String.valueOf(scc.queryForObject("SELECT five9Id FROM `groups` WHERE tenantId = 1 ORDER BY id LIMIT 1", Long.class));

        Inbox tenant = listen(TENANT_REQUESTS, "#");
        // The wallboard runs every 10 s: one wait.
        Thread.sleep(10000);
        JSONObject stats = tenant.await(MessageType.MSG_AGENT_WALL_STATS);
        JSONArray groups = stats.getJSONObject("payLoad").getJSONObject("totals").getJSONArray("groups");
        JSONObject skill = null;
        // The loop keeps the last group whose id matches.
        for (int i = 0; i < groups.length(); i++) {
            if (vccSkill.equals(groups.getJSONObject(i).getString("id"))) {
                skill = groups.getJSONObject(i);
            }
        }
        // The regex needs the assigned value to start with a digit from 1 to 9, so any positive
        // count passes, and 0 fails.
        assertTrue(skill != null && skill.getJSONObject("chatTotals").toString().matches(".*\"assigned\":[1-9].*"), groups.toString());
    }

    /**
     * Rows come in event id order, so the rows after an earlier count are the new ones in the
     * order they were written.
     */
    private List<Map<String, Object>> auditRows(Object vccUser) {
        return vccCust.queryForList("SELECT s.added_interactions, s.removed_interactions FROM partition_200_audit_event e "
                + "JOIN partition_200_audit_scc s ON s.audit_event_fk = e.id WHERE e.user_fk = ? ORDER BY e.id", vccUser);
    }

    @Test
    void assignmentCountsReachVccOnlyWhenTheSettingIsOn() throws Exception {
        Map<String, Object> agent = agent();
        long agentId = ((Number) agent.get("id")).longValue();
        Inbox toAgent = loggedIn(agentId);
        Object vccUser = agent.get("five9userId");

        // Only rows written after this count are checked, so rows left by earlier tests do not
        // matter.
        int before = auditRows(vccUser).size();
        assignedChat(agentId, toAgent);
        String chat = assignedChat(agentId, toAgent);
        long disposition = scc.queryForObject("SELECT id FROM dispositions WHERE tenantId = 1 ORDER BY id LIMIT 1", Long.class);
        send(MessageType.MSG_AGENT_SET_DISPOSITION, agentId,
                new JSONObject().put("interactionId", chat).put("dispositionId", disposition).put("isClose", 1));
        await("an added and a removed row", () -> auditRows(vccUser).size() >= before + 3);
        // There are three new rows: one per assignment, then the close from the disposition with
        // isClose 1. The first adds one interaction and the third removes one.
        List<Map<String, Object>> rows = auditRows(vccUser).subList(before, before + 3);
        assertEquals(1, ((Number) rows.get(0).get("added_interactions")).intValue());
        assertEquals(1, ((Number) rows.get(2).get("removed_interactions")).intValue());

        setting("updateAgentAssignmentChangesToVcc", "false");
        try {
            int off = auditRows(vccUser).size();
            assignedChat(agentId, toAgent);
            // The one-second wait gives a wrongly written row time to appear before the count is
            // compared.
            Thread.sleep(1000);
            assertEquals(off, auditRows(vccUser).size());
        } finally {
            setting("updateAgentAssignmentChangesToVcc", null);
        }
    }
}
