/*
 * Checks two duties of server start and upkeep: taking and releasing the tenants assigned to this
 * server, and the one-time auto-login of agents recorded as active. The first test inserts tenant
 * rows directly, waits for the periodic tenant tick to take the live tenant, proves it listens by
 * getting login replies on both exchange names, then moves the tenant to server 2 and expects
 * logins to go unanswered. The second resets the auto-login task's run flag by reflection, runs
 * it, and reads the status queue for the full-state request naming the agents. Both tests delete
 * their rows in finally so later tests see only the seeded data.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Connection;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.tasks.AgentsAutoLoginTask;
import com.syratec.text.common.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** Jobs 1 and 2: the tenants this server owns and listens to, and the auto-login after a graceful restart. */
class TenancyJobsTest extends JobTestSupport {

    /**
     * Tenant ids the seeded data does not use, inserted and deleted by the first test.
     */
    private static final long SECOND_TENANT = 2L;
    private static final long DELETED_TENANT = 3L;

    /**
     * The running application's task, called directly to replay what a restart does.
     */
    @Autowired
    private AgentsAutoLoginTask autoLoginTask;

    @Test
    void aTenantAddedForThisServerIsTakenOnTheTickAndReleasedWhenMovedAway() throws Exception {
        // As an admin tool adds them: a live tenant and a deleted one, both on this server (1).
        scc.update("INSERT INTO tenants (id, name, five9domainId, five9partitionid, five9accountid, deletionTime, "
                + "freedomEnabled, emailEnabled, chatEnabled, externalRoutingEnabled, vccDispositionOnly) VALUES "
                + "(?, 'second', 0, 0, 0, 0, 1, 1, 1, 0, 0), (?, 'deleted', 0, 0, 0, ?, 1, 1, 1, 0, 0)",
                SECOND_TENANT, DELETED_TENANT, System.currentTimeMillis());
        // Assigns both new tenants to server 1, the one this test process runs as.
        scc.update("INSERT INTO tenant_resources (tenantId, resource_type, current_server) VALUES (?, 2, 1), (?, 2, 1)",
                SECOND_TENANT, DELETED_TENANT);
        try {
            // Polls up to about 25 s, longer than one tenant tick.
            awaitTick("tenant 2 taken", () -> tenantsService.getMyTenantIds().contains(SECOND_TENANT));
            // The deleted tenant has a non-zero deletionTime, so it is not taken although assigned
            // here.
            assertFalse(tenantsService.getMyTenantIds().contains(DELETED_TENANT));

            // Replies to user 99 of tenant 2, the user the login below claims to be.
            Inbox replies = listen("TO_USER_TENANT.2", "tenant.2_user.99");
            for (String exchange : new String[] {"five9.AgentRequests.2", "five9.AgentRequests_2"}) {
                // the tenant shows before its exchanges are subscribed: ask until answered
                replies.messages.clear();
                // Up to 20 tries 250 ms apart, about 5 s, stopping once any reply has arrived.
                for (int i = 0; i < 20 && replies.messages.isEmpty(); i++) {
                    publish(exchange, login());
                    Thread.sleep(250);
                }
                // The reply must be the login's, on each of the two exchange names in turn.
                replies.await(MessageType.MSG_AGENT_LOGIN);
            }

            // Moving the tenant to server 2 must make the next tick release it.
            scc.update("UPDATE tenant_resources SET current_server = 2 WHERE tenantId = ?", SECOND_TENANT);
            awaitTick("tenant 2 released", () -> !tenantsService.getMyTenantIds().contains(SECOND_TENANT));
            replies.messages.clear();
            publish("five9.AgentRequests.2", login());
            publish("five9.AgentRequests_2", login());
            // With the tenant released, neither exchange may answer within 2 s.
            assertTrue(replies.none(MessageType.MSG_AGENT_LOGIN, 2000));
        } finally {
            // Resources are deleted before tenants, reversing the insert order.
            scc.update("DELETE FROM tenant_resources WHERE tenantId IN (?, ?)", SECOND_TENANT, DELETED_TENANT);
            scc.update("DELETE FROM tenants WHERE id IN (?, ?)", SECOND_TENANT, DELETED_TENANT);
        }
    }

    @Test
    void theFirstTickLogsInTheActiveLoginsAgainAndAsksForTheirVccState() throws Exception {
        // The lowest-id agent of tenant 1 stands for a known logged-in agent.
        long agent = scc.queryForObject("SELECT MIN(id) FROM users WHERE tenantId = 1 AND role = 1", Long.class);
        // 1000 past the highest id, so no user has it and it must be left out of the state
        // request.
        long unknown = scc.queryForObject("SELECT MAX(id) + 1000 FROM users", Long.class);
        long group = scc.queryForObject("SELECT MIN(id) FROM `groups` WHERE tenantId = 1", Long.class);
        // The front end's rows of the agents logged in when the server stopped.
        String insert = "INSERT IGNORE INTO activelogins (userId, tenantId, `groups`, creationTime) VALUES (?, 1, ?, ?)";
        // INSERT IGNORE returns 0 when the agent already has a row; inserted records whether this
        // test owns the row and may delete it.
        boolean inserted = scc.update(insert, agent, "[" + group + "]", System.currentTimeMillis()) == 1;
        scc.update(insert, unknown, "[" + group + "]", System.currentTimeMillis());
        Inbox toAgent = listenToUser(agent);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.queueDeclare("five9.AGENT_STATUSES_DIRECT", true, false, false, null);
            // Declared so the queue exists, then purged so an older full-state request cannot be
            // read as this run's.
            channel.queuePurge("five9.AGENT_STATUSES_DIRECT");

            // What a restart leaves: no agents in memory and the once-per-JVM auto-login not yet run.
            Agents.getInstance().clearTenantAgents(TENANT);
            // A fresh false flag lets the once-per-JVM run happen again.
            ReflectionTestUtils.setField(autoLoginTask, "isRun", new AtomicBoolean(false));
            try {
                autoLoginTask.atomicRun(tenantsService.getMyTenantIds());
            } catch (IllegalStateException tickRanItFirst) {
                // the scheduled tick took the run: the same path
            }

            // The auto-login sends the agent a login reply first.
            toAgent.await(MessageType.MSG_AGENT_LOGIN);
            List<Long> agents = null;
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (agents == null && System.currentTimeMillis() < end) {
                // Auto-acknowledged gets, polled every 100 ms until timeout; messages of other
                // types are consumed and skipped.
                GetResponse response = channel.basicGet("five9.AGENT_STATUSES_DIRECT", true);
                if (response == null) {
                    Thread.sleep(100);
                    continue;
                }
                JSONObject message = new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
                if (message.getJSONObject("context").getInt("messageId") == MessageType.MSG_AGENT_REQUEST_FULL_VCC_STATE.getMsgId()) {
                    JSONArray ids = message.getJSONObject("payLoad").getJSONArray("agents");
                    // Copies the JSON array into a list of Long so contains can compare with the
                    // agent ids.
                    agents = IntStream.range(0, ids.length()).mapToObj(ids::getLong).collect(Collectors.toList());
                }
            }
            // The known agent must be asked for and the unknown user left out.
            assertTrue(agents != null && agents.contains(agent) && !agents.contains(unknown), "agents asked for: " + agents);
        } finally {
            scc.update("DELETE FROM activelogins WHERE userId = ?", unknown);
            // Only a row this test inserted is removed, so a pre-existing login row survives.
            if (inserted) {
                scc.update("DELETE FROM activelogins WHERE userId = ?", agent);
            }
        }
    }

    /**
     * Builds a login envelope for user 99 of tenant 2 with no groups, matching the routing key
     * listened to above.
     */
    private static JSONObject login() {
        JSONObject header = new JSONObject().put("msgType", MessageType.MSG_AGENT_LOGIN.getMsgId())
                .put("tenantId", SECOND_TENANT).put("userId", 99);
        return new JSONObject().put("header", header).put("body", new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
    }

    /** Waits past the next run of the 15 s tenant tick. */
    private static void awaitTick(String what, Callable<Boolean> condition) throws Exception {
        // 250 checks 100 ms apart, about 25 s, which spans at least one 15 s tick.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // Evaluated once more so a condition still false after the loop fails with the given text.
        assertTrue(condition.call(), what);
    }
}
