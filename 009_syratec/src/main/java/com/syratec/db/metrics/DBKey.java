package com.syratec.db.metrics;

/**
 * Key of the query counters: one counter per database, tenant and connection type.
 */
record DBKey(String dbType, long tenantId, String connType) {
}
