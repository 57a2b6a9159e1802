// Stand-in for the foundation's per-thread stopwatch that logs how long a message flow took.
package com.syratec.foundation.performancelogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public final class StopWatchThreadLocal {

    private static final Logger LOGGER = LoggerFactory.getLogger(StopWatchThreadLocal.class);
    private static final ThreadLocal<StopWatch> STOP_WATCH = new ThreadLocal<>();

    private StopWatchThreadLocal() {
    }

    public static void startAndLog(String name) {
        StopWatch stopWatch = new StopWatch(name);
        STOP_WATCH.set(stopWatch);
        LOGGER.debug("Flow {} started", name);
        stopWatch.start();
    }

    /** Does nothing when no flow was started on this thread. */
    public static void stopAndLog() {
        StopWatch stopWatch = STOP_WATCH.get();
        if (stopWatch == null) {
            return;
        }
        STOP_WATCH.remove();
        stopWatch.stop();
        LOGGER.debug("Flow {} took {} ms", stopWatch.getId(), stopWatch.getTotalTimeMillis());
    }
}
