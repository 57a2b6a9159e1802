/*
 * Starts a stopwatch labelled with the message type's name through StopWatchThreadLocal, and later
 * stops it, logging both events.
 */
package com.syratec.agentconsole.util;

import com.syratec.foundation.performancelogger.StopWatchThreadLocal;
import com.syratec.text.common.MessageType;

public class MessageFlowTimerUtil {

    public static void startMsgFlowTimer(MessageType flowType) {
        StopWatchThreadLocal.startAndLog(flowType.name());
    }

    public static void stopMsgFlowTimer() {
        StopWatchThreadLocal.stopAndLog();
    }
}
