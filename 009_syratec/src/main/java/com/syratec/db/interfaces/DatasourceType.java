package com.syratec.db.interfaces;

/**
 * The SCC data source whose connection state changed: the main database or a tenant's own one.
 */
public enum DatasourceType {
    SCC_MAIN,
    SCC_CUSTOMER
}
