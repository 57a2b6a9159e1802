/*
 * Sends a chat comfort message for an interaction each time it runs; it is built repeatable, so a
 * fixed-delay schedule keeps re-sending until cancelled. On failure it logs and cancels its own
 * timer through Five9TimerInteractionHelper, which rebuilds the key from interactionId and
 * ACTION_NAME.
 */
package com.syratec.agentconsole.model.task;

import com.syratec.agentconsole.handler.AgentEventsHandler;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9InteractionDeferredComfortMessageTask extends Five9Task {
    private static final Logger LOG = LoggerFactory.getLogger(Five9InteractionDeferredComfortMessageTask.class);

    public static final String ACTION_NAME = "Five9InteractionDeferredComfortMessageTask";

    private Long profileId;
    private String interactionId;
    private Long userId;
    private JSONArray chatUsers;

    public Five9InteractionDeferredComfortMessageTask(Long tenantId, Long profileId, String interactionId, Long userId, JSONArray chatUsers) {
        super(true, ACTION_NAME, tenantId, null);

        this.userId = userId;
        this.profileId = profileId;
        this.interactionId = interactionId;
        this.chatUsers = chatUsers;
    }

    @Override
    public void run() throws Exception {
        LOG.debug("Five9InteractionTimer::Five9InteractionDeferredComfortMessageTask:run() interaction[{}]", this.interactionId);

        // The exception is swallowed here, so the Five9Timer wrapper never sees it; the cancel
        // only finds the schedule if it was started through the helper with interactionId as key,
        // and cancel(false) lets the current run finish.
        try {
            AgentEventsHandler.sendChatComfortMessage(getTenantId(), this.profileId, interactionId, this.userId, this.chatUsers);
        }catch(Exception e) {
            LOG.error("Five9InteractionDeferredComfortMessageTask::run() - EXCEPTION ", e);

            // in case of exception, cancel the repeating timer
            Five9TimerInteractionHelper.cancelTimer(interactionId, ACTION_NAME);
        }
    }
}
