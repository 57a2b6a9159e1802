/*
 * Eagerly created singleton whose settings cannot be changed: elapsed times are always padded to 6
 * characters.
 */
package com.syratec.db.profiling;

public final class DbProfilerSvc {

    private static final DbProfilerSvc INSTANCE = new DbProfilerSvc();

    private final DbProfilerInfo profilerInfo = new DbProfilerInfo(6);

    private DbProfilerSvc() {
    }

    public static DbProfilerSvc getInstance() {
        return INSTANCE;
    }

    public DbProfilerInfo getProfilerInfo() {
        return profilerInfo;
    }
}
