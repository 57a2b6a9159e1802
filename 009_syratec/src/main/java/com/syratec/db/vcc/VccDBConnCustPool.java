/*
 * Reference-counts the tenant data sources that share one host F9DataSource and resizes its
 * minimum idle count. The first reference restores the minIdle read at construction, and dropping
 * back to zero sets it to 0.
 */
package com.syratec.db.vcc;

import com.syratec.db.tomcat.F9DataSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The data source / connection pool for all Tenant DB
 */
class VccDBConnCustPool {

    private final AtomicInteger refCount = new AtomicInteger();
    private final int initialMinIdle;
    private final F9DataSource dataSource;

    private void resizePool(int minIdle) {
        dataSource.setMinIdle(minIdle);
    }

    /**
     * Synchronized so that each count change and its resize happen together. For example, 0→1
     * restores minIdle, 1→2 and 2→1 change nothing, and 1→0 sets it to 0.
     */
    public synchronized void incrementRefCount() {
        if (refCount.incrementAndGet() == 1) {
            resizePool(initialMinIdle);
        }
    }

    public synchronized void decrementRefCount() {
        if (refCount.decrementAndGet() == 0) {
            resizePool(0);
        }
    }

    public VccDBConnCustPool(F9DataSource dataSource) {
        this.dataSource = dataSource;
        this.initialMinIdle = dataSource.getMinIdle();
    }

    public F9DataSource getDataSource() {
        return dataSource;
    }
}
