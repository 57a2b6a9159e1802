/*
 * Forwards whether the database connection was lost, together with the tenant ids and datasource
 * type, to AgentEventsHandler.sendSccDbStateChanged when the one-shot timer fires.
 */
package com.syratec.agentconsole.model.task;

import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.db.interfaces.DatasourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9DbStateChangedNotificationTask extends Five9Task{
    private static final Logger LOGGER = LoggerFactory.getLogger(Five9DbStateChangedNotificationTask.class);

    public static final String ACTION_NAME = Five9DbStateChangedNotificationTask.class.getSimpleName();
    private boolean connectionLost = false;

    private Long vccTenantId;

    private DatasourceType sourceType;


    public Five9DbStateChangedNotificationTask(Long tenantId, Long vccTenantId, boolean connectionLost, DatasourceType sourceType) {
        // The task is not repeatable and has null parameters, so getMessage throws on it;
        // Five9Timer reads the message only through messageOf, which tolerates that.
        super(false, ACTION_NAME, tenantId, null);

        this.connectionLost = connectionLost;
        this.vccTenantId = vccTenantId;
        this.sourceType = sourceType;
    }

    @Override
    public void run() {
        LOGGER.debug("send message that SCC DB got connection lost - [{}]", this.connectionLost);

        AgentEventsHandler.sendSccDbStateChanged( getTenantId(), this.vccTenantId, this.connectionLost, this.sourceType);
    }

}
