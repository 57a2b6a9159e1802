/*
 * Checks one path end to end. It writes the socialitems and socialitemsdata rows for an online
 * work item the way the interaction service writes them. It then publishes the ACD's offer message
 * for that item to the agent requests queue. Last, it polls the HTTP host's recorded requests
 * until a PATCH to the item's offer path under the agent's VCC id arrives with a JSON body that
 * carries ts.
 */
package com.syratec.agentconsole;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 13: a work item offered by the ACD reaches the interaction service stand-in (mail and SMS: EmailJobsTest, SocialSmsJobsTest). */
class WorkItemOfferJobTest extends JobTestSupport {

    private static final long AGENT = 11; // the seeded agent (VCC user 1001)

    @Test
    void workItemOfferedByTheAcdReachesTheInteractionService() throws Exception {
        // The work item's rows as the interaction service writes them.
        String itemId = UUID.randomUUID().toString();
        // Epoch seconds; datePublished stores this value as text, while startTime and creationtime
        // store it as a number.
        long now = System.currentTimeMillis() / 1000;
        scc.update("INSERT INTO socialitems (id, tenantId, profileId, groupId, mediatype, title, datePublished, startTime)"
                + " VALUES (?, ?, 1, 1, ?, 'Work item', ?, ?)", itemId, TENANT, MediaType.ONLINEWORKITEM.getId(), String.valueOf(now), now);
        scc.update("INSERT INTO socialitemsdata (id, tenantId, profileId, creationtime, fullData) VALUES (?, ?, 1, ?, ?)",
                itemId, TENANT, now, "Please call the customer back");

        publish("five9.AgentRequests_1", new JSONObject().put("msgType", MessageType.ACD_SEND_FROM_OFFER_ITEM_TO_AGENT.getMsgId())
                .put("senderType", 1).put("tenantId", TENANT).put("userId", AGENT).put("itemId", itemId)
                .put("userEmail", "agent@localhost").put("groupId", 1).put("profileId", 1));

        // The pattern accepts any org id but fixes 1001, the VCC id of AGENT, and this run's item
        // id, so a match must be this offer.
        await("the offer of " + itemId + " at the interaction service", () -> StandIns.httpRequests().stream()
                .anyMatch(r -> r.getString("method").equals("PATCH")
                        && r.getString("path").matches("/interaction/orgs/\\d+/users/1001/workitems/" + itemId + "/offer")
                        && new JSONObject(r.getString("body")).has("ts")));
    }
}
