package com.syratec.db.util;

/**
 * The kind of connection a DAO is asked for; its name is the "type" tag of the query metrics.
 */
public enum DBConnType {
    READ_CONN,
    WRITE_CONN,
    REPORT_CONN
}
