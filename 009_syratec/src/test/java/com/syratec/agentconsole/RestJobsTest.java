/*
 * Exercises the operational endpoints: /serverinfo must report server id 1, actuator health must
 * be UP, and two unregister PUTs remove meters from the shared registry. The order is required: a
 * counter is created first so /unregister/campaign has something to drop, and /unregister comes
 * last because it leaves the registry with no meters at all.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;

import io.micrometer.core.instrument.MeterRegistry;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Job 5: the ops endpoints of AgentConsoleController and the actuator (job 6, reconcile, is in KafkaEventsTest). */
class RestJobsTest extends JobTestSupport {

    /**
     * Meter name looked up in the registry to see whether the auto-abandon counter exists.
     */
    private static final String AUTO_ABANDON = "domain.agentconsole.autoabandoncount";

    @Test
    void opsEndpointsAnswerTheServerIdTheHealthAndCloseTheMetrics() {
        assertEquals(1, new JSONObject(rest.getForObject("/serverinfo", String.class)).getInt("serverId"));
        ResponseEntity<String> health = rest.getForEntity("/actuator/health", String.class);
        assertEquals(HttpStatus.OK, health.getStatusCode(), health.getBody());
        assertEquals("UP", new JSONObject(health.getBody()).getString("status"));

        // an auto-abandon count as the orphaned chats task keeps it: one of the counters /unregister/campaign drops
        MeterRegistry registry = MetricMonitorRegistry.getMeterRegistry();
        // After this increment the counter must be registered, which the next assertion checks
        // before the campaign unregister.
        MetricMonitorRegistry.incAutoAbandonCount(100L, 1);
        assertNotNull(registry.find(AUTO_ABANDON).counter());
        assertEquals(HttpStatus.OK, put("/unregister/campaign").getStatusCode());
        assertNull(registry.find(AUTO_ABANDON).counter());
        // Other meters survive the campaign unregister; only the full unregister below must leave
        // none.
        assertFalse(registry.getMeters().isEmpty());
        assertEquals(HttpStatus.OK, put("/unregister").getStatusCode());
        assertTrue(registry.getMeters().isEmpty(), () -> registry.getMeters().toString());
    }

    /**
     * Returns the whole response so the caller can check the status rather than the body.
     */
    private ResponseEntity<String> put(String path) {
        return rest.exchange(path, HttpMethod.PUT, HttpEntity.EMPTY, String.class);
    }
}
