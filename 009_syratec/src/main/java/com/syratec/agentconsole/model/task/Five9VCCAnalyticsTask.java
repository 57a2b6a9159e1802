/*
 * One-shot task that hands its report input to Five9DataManager when it fires.
 */
package com.syratec.agentconsole.model.task;

import com.syratec.agentconsole.model.Five9DataManager;
import com.syratec.agentconsole.type.Input4VccReportData;

public class Five9VCCAnalyticsTask extends Five9Task {
    public static final String ACTION_NAME = "Five9VCCAnalyticsTask";

    private Input4VccReportData data;

    public Five9VCCAnalyticsTask(Input4VccReportData data) {
        // Uses the non-repeatable constructor with null parameters; a null data argument throws
        // here, before any scheduling.
        super(ACTION_NAME, data.getTenantId(), null);

        this.data = data;
    }

    @Override
    public void run() throws Exception {

        Five9DataManager.getInstance().five9ItemSummaryDumpFreedom(this.data);
    }
}
