/*
 * Boots the whole application on a random port and checks its start. It polls TenantsService for
 * tenant 1 up to 100 times at 100 ms, about 10 s in all. It then reads serverId from /serverinfo.
 * Finally it publishes a mandatory message to each of three exchanges on a local broker and
 * expects none returned.
 */
package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.syratec.agentconsole.service.TenantsService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** The start: the seeded tenant is loaded on the first tick, its exchanges are listened to, and /serverinfo answers. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentConsoleApplicationTest {

    @Autowired
    private TenantsService tenantsService;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startLoadsTheTenantAndListensToItsExchanges() throws Exception {
        // The loop ends as soon as tenant 1 appears; the assertion after it fails if it never did.
        for (int i = 0; i < 100 && !tenantsService.getMyTenantIds().contains(1L); i++) {
            Thread.sleep(100);
        }
        assertTrue(tenantsService.getMyTenantIds().contains(1L));
        assertEquals(1, new JSONObject(rest.getForObject("/serverinfo", String.class)).getInt("serverId"));

        // A mandatory message comes back unless a queue is bound to the exchange.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        List<String> returned = new CopyOnWriteArrayList<>();
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.addReturnListener(r -> returned.add(r.getExchange()));
            // With confirms on, waitForConfirmsOrDie blocks until the broker settles all three
            // publishes, and any return for an unroutable one comes before its confirm. The list
            // is therefore complete when it is checked, and the wait fails after 5000 ms.
            channel.confirmSelect();
            for (String exchange : new String[] {"five9.AgentRequests.1", "five9.AgentRequests_1", "Five9.SCCAdminRequests"}) {
                channel.basicPublish(exchange, "", true, null, "{\"header\":{}}".getBytes());
            }
            channel.waitForConfirmsOrDie(5000);
        }
        assertEquals(List.of(), returned);
    }
}
