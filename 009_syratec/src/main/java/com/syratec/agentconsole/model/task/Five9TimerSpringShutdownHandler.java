/*
 * Lets Spring stop the Five9Timer thread pool through the @PreDestroy hook when the application
 * context closes.
 */
package com.syratec.agentconsole.model.task;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class Five9TimerSpringShutdownHandler {
    @PreDestroy
    public void shutdown() {
        Five9Timer.getInstance().shutdown();
    }
}
