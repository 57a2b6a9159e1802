/*
 * One-shot task that, when it fires, publishes its JSON parameters as an outbound message to the
 * tenant's five9.AgentRequests address through MessageServiceHelper. Its onCancel hook instead
 * looks up the interaction by id and emits a Kafka event saying the requeue timer stopped.
 */
package com.syratec.agentconsole.model.task;

import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.type.OutBoundMessage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9InteractionRequeueTask  extends Five9Task {
    private final static Logger LOG = LoggerFactory.getLogger(Five9InteractionRequeueTask.class);

    public static final String ACTION_NAME = "Five9InteractionRequeueTask";
    public static final int ACTION_TYPE = 1;

    private final String interactionId;

    public Five9InteractionRequeueTask(Long tenantId, JSONObject parameters, String interactionId) {
        super(false, ACTION_NAME, tenantId, parameters);

        this.interactionId = interactionId;
    }

    @Override
    public void onCancel() {
        super.onCancel();

        // Lookup and send failures are logged and swallowed, so the cancel path never throws to
        // its caller.
        try {
            // notify that the requeue timer was stopped
            Interaction interaction = InteractionSearch.getItemAlone(getTenantId(), interactionId, false);
            KafkaEventGenerator.getInstance().sendInteractionStoppedRequeueTimerEvent(getTenantId(), interaction);
        } catch (Exception e) {
            LOG.error("Five9InteractionRequeueTask::onCancel()", e);
        }
    }

    @Override
    public void run() throws Exception {
        LOG.debug(String.format("Five9Task::run() action[%s] parameters[%s]", getActionName(), getMessage()));

        // The address is the fixed prefix plus the tenant id, e.g. tenant 42 gives
        // five9.AgentRequests.42; getMessage throws if parameters were null, and the Five9Timer
        // wrapper then logs that.
        OutBoundMessage obMsg = new OutBoundMessage(getTenantId().toString(), "", "five9.AgentRequests." + getTenantId(), getMessage());
        MessageServiceHelper.basicSend(obMsg);
    }

}
