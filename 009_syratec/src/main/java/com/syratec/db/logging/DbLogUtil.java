/*
 * Callers take the value of startTimer() before an operation and pass it to logQryElapsedTime
 * afterwards. The limit is read from the configuration on every call, so a change to it applies to
 * the next log line.
 */
package com.syratec.db.logging;

import com.syratec.db.util.DBAppContextUtil;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times database operations: every one is logged at debug level, and one slower than
 * db.profileMaxElapsedTimeInSecond at warn level.
 */
public final class DbLogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbLogUtil.class);

    private DbLogUtil() {
    }

    public static long startTimer() {
        return System.currentTimeMillis();
    }

    public static void logQryElapsedTime(String key, long tenantId, String content, long startTs) {
        long elapsed = System.currentTimeMillis() - startTs;
        long maxElapsed = TimeUnit.SECONDS.toMillis(
                DBAppContextUtil.getDBAccessConfig().getDBProfileMaxElapsedTimeInSecond());
        // The comparison is strict: with a 2-second limit, 2000 ms logs at debug and 2001 ms logs
        // at warn.
        if (elapsed > maxElapsed) {
            LOGGER.warn("Slow {} for tenantId[{}]: {} ms {}", key, tenantId, elapsed, content != null ? content : "");
        } else {
            LOGGER.debug("{} for tenantId[{}]: {} ms {}", key, tenantId, elapsed, content != null ? content : "");
        }
    }
}
