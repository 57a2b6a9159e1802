/*
 * Mutable holder for one log entry: a unique key, a tenant id, a content string and an elapsed
 * time. The constructor sets all four fields, and each has a plain getter and setter.
 */
package com.syratec.db.profiling;

public class LogInfo {
    private String uniqueKey;
    /**
     * A boxed Long, so it may be null, unlike the primitive elapsedTS.
     */
    private Long tenantId;
    private String content;
    private long elapsedTS;

    public LogInfo(String uniqueKey, Long tenantId, String content, long elapsedTS) {
        this.uniqueKey = uniqueKey;
        this.tenantId = tenantId;
        this.content = content;
        this.elapsedTS = elapsedTS;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getElapsedTS() {
        return elapsedTS;
    }

    public void setElapsedTS(long elapsedTS) {
        this.elapsedTS = elapsedTS;
    }
}
