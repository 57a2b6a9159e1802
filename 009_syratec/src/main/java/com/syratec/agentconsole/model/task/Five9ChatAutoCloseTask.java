/*
 * Delivers a two-stage auto-close for a chat interaction: the first run sends a warning message
 * through HandleChatMessages, and a later run closes the chat. The task is built repeatable, so
 * when started through startScheduledTask it runs at a fixed delay, and warningSent carries the
 * stage from one run to the next.
 */
package com.syratec.agentconsole.model.task;

import com.syratec.agentconsole.handler.HandleChatMessages;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9ChatAutoCloseTask extends Five9Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(Five9ChatAutoCloseTask.class);


    public static final String ACTION_NAME = "Five9InteractionChatAutoCloseTask";

    private Long profileId;
    private String interactionId;
    private Long userId ;
    private Long sccUserId;
    private JSONArray chatUsers;
    private boolean warningSent;

    public Five9ChatAutoCloseTask(Long tenantId, Long profileId, String interactionId, Long userId, Long sccUserId, JSONArray chatUsers) {
        super(true, ACTION_NAME, tenantId, null);

        this.profileId = profileId;
        this.interactionId = interactionId;
        this.userId = userId;
        this.sccUserId = sccUserId;
        this.chatUsers = chatUsers;
        this.warningSent = false;
    }

    @Override
    public void run() throws Exception {
        // If sending the warning throws, warningSent stays false, so the next run tries the
        // warning again instead of closing.
        if (!warningSent) {
            LOGGER.debug("interaction[{}] - warning sent", interactionId);
            HandleChatMessages.sendAutoCloseWarnMessage(getTenantId(), this.profileId, this.interactionId, this.userId, this.sccUserId,
                    this.chatUsers);
            this.warningSent = true;
        } else {
            LOGGER.debug("interaction[{}] - auto closed", interactionId);
            // Every run after the warning takes this branch.
            HandleChatMessages.autoCloseChat(getTenantId(), this.profileId, this.interactionId, this.userId, this.sccUserId, this.chatUsers);
        }
    }

}
