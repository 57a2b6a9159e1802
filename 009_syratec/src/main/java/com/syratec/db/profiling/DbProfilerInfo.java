package com.syratec.db.profiling;

/**
 * Profiling output settings: elapsed times are left-justified to this many characters.
 */
public class DbProfilerInfo {

    private final int etFormatSpaceCount;

    DbProfilerInfo(int etFormatSpaceCount) {
        this.etFormatSpaceCount = etFormatSpaceCount;
    }

    public int getETFormatSpaceCount() {
        return etFormatSpaceCount;
    }
}
