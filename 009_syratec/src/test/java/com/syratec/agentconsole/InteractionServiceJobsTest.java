package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.agentconsole.model.ACDItem;
import com.syratec.text.common.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 36: the interaction service's events on the tenant's agent exchange (top-level msgType, the VCC domain instead
 * of the tenant), and its IVR terminate.
 */
class InteractionServiceJobsTest extends JobTestSupport {

    private static final long DOMAIN = 100;
    private static final long AGENT = 11;
    private static final long VCC_AGENT = 1001;
    private static final long VCC_SUPERVISOR = 1002;
    private static final long SUPERVISOR = 12;

    /** An interaction service event as it sends it. */
    private void interactionServiceEvent(MessageType type, String interactionId, long vccUserId, JSONObject body) throws Exception {
        publish(AGENT_REQUESTS, new JSONObject().put("msgType", type.getMsgId()).put("domainId", DOMAIN)
                .put("interactionId", interactionId).put("userId", vccUserId).put("body", body));
    }

    private static boolean about(JSONObject acdMessage, String itemId, MessageType type) {
        return itemId.equals(acdMessage.optString("itemId")) && acdMessage.optInt("msgType") == type.getMsgId();
    }

    private int responded(String id) {
        return scc.queryForObject("SELECT wasResponded FROM socialitems WHERE id = ?", Integer.class, id);
    }

    /** A new inbound email, its rows written by the mail service, is queued to the tenant's ACD in its skill. */
    @Test
    void newInteractionIsQueuedToTheAcd() throws Exception {
        String email = inboundEmail(1, System.currentTimeMillis() / 1000);
        Inbox acd = listen(ACD_REQUESTS, "#");

        interactionServiceEvent(MessageType.SFGW_IS_AC_NEW_INTERACTION, email, -1, new JSONObject());

        JSONObject item = acd.await("the email's ACD item", m -> about(m, email, MessageType.ACD_RECV_ITEM_STATUS));
        assertEquals("1", String.valueOf(item.get("groupId")));
        assertEquals("1", String.valueOf(item.get("profileId")));
    }

    /** The agent rejects, accepts, transfers to another user, who closes it: ACD told, owner changed, item closed. */
    @Test
    void agentActionsOnAnInteraction() throws Exception {
        loggedIn(AGENT);
        String email = inboundEmail(1, System.currentTimeMillis() / 1000);
        Inbox acd = listen(ACD_REQUESTS, "#");

        interactionServiceEvent(MessageType.SFGW_IS_AC_REJECT_INTERACTION, email, VCC_AGENT, new JSONObject());
        acd.await("the ACD reject", m -> about(m, email, MessageType.ACD_RECV_OFFER_ITEM_REJECT) && m.getLong("userId") == AGENT);
        interactionServiceEvent(MessageType.SFGW_IS_AC_ACCEPT_INTERACTION, email, VCC_AGENT, new JSONObject());
        // The seeded agent takes emails in ACD mode (usersfilter emailACDtype 2): the accept, not a cherry pick.
        acd.await("the ACD accept", m -> about(m, email, MessageType.ACD_RECV_OFFER_ITEM_ACCEPT) && m.getLong("userId") == AGENT);

        interactionServiceEvent(MessageType.SFGW_IS_AC_TRANSFER_TO_AGENT, email, VCC_AGENT, new JSONObject().put("toUserId", VCC_SUPERVISOR));
        await("the new owner", () -> scc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, email)
                == SUPERVISOR);

        interactionServiceEvent(MessageType.SFGW_IS_AC_DISPOSE_INTERACTION, email, VCC_SUPERVISOR,
                new JSONObject().put("dispositionId", 2).put("isClose", 1));
        await("the email closed", () -> responded(email) == 1);
    }

    /** Ended while an agent holds it: the chat's timers end with it, so no auto-close follows. */
    @Test
    void endedAgentChatIsNotAutoClosed() throws Exception {
        withChatProfile("customerIdleTimeout = 4", "customerIdleTimeout = 180", () -> {
            Inbox toAgent = loggedIn(AGENT);
            // as the chat client sends it, with its (here empty) custom fields
            String chat = queuedChat(listen(ACD_REQUESTS, "#"), chatRequest().put("customFields", new JSONArray())).getString("itemId");
            Inbox customer = listenToUser(chat);
            assigned(chat, AGENT, toAgent);
            customer.await(MessageType.MSG_CHAT_AGENT_ACCEPT);
            Thread.sleep(300); // the timers are set just after the accept
            interactionServiceEvent(MessageType.SFGW_IS_AC_END_INTERACTION, chat, VCC_AGENT, new JSONObject());
            assertTrue(customer.none(MessageType.MSG_CHAT_AUTO_CLOSE, 3500), customer.messages.toString());
        });
    }

    /** Ended while unassigned, stale in a status check, or ended by the IVR: the item is closed. */
    @Test
    void unassignedItemsAreClosed() throws Exception {
        String ended = newChat();
        Inbox acd = listen(ACD_REQUESTS, "#");
        interactionServiceEvent(MessageType.SFGW_IS_AC_END_INTERACTION, ended, -1, new JSONObject());
        await("the ended chat closed", () -> responded(ended) == 1);
        acd.await("the ACD told to drop the ended chat", m -> about(m, ended, MessageType.ACD_RECV_ITEM_STATUS)
                && m.getInt("status") == ACDItem.STATUS_TERMINATED);

        String stale = inboundEmail(1, System.currentTimeMillis() / 1000);
        interactionServiceEvent(MessageType.SFGW_IS_AC_STATUS_CHECK_RESPONSE, null, VCC_SUPERVISOR, new JSONObject().put("interactionStatusList",
                new JSONArray().put(new JSONObject().put("interactionId", stale).put("status", 1))));
        await("the stale email closed", () -> responded(stale) == 1);

        String inIvr = newChat();
        send(MessageType.IS_AC_TERMINATE_BY_IVR, -1, new JSONObject().put("interactionId", inIvr).put("dispositionId", 2));
        await("the IVR-ended chat closed", () -> responded(inIvr) == 1);

        // The unified flag without a disposition id: the system disposition is used.
        String flagOnly = newChat();
        send(MessageType.IS_AC_TERMINATE_BY_IVR, -1, new JSONObject().put("interactionId", flagOnly).put("isUnifiedDisposition", 1));
        await("the IVR-ended chat without disposition closed", () -> responded(flagOnly) == 1);
    }
}
