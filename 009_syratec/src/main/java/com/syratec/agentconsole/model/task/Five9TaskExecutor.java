package com.syratec.agentconsole.model.task;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * The scheduled thread pool that runs Five9Timer's tasks.
 */
public class Five9TaskExecutor extends ScheduledThreadPoolExecutor {

    public Five9TaskExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }
}
