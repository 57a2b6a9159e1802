package com.syratec.db.interfaces.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.util.DBConnType;
import com.syratec.db.vcc.VccDBConnCustPoolMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the data sources for VCC customer databases through a per-tenant cache of connection pools.
 *
 */
public final class VccDBSvcCustMgrImpl implements IDataSourceSvcMgr {

    private static final Logger LOGGER = LoggerFactory.getLogger(VccDBSvcCustMgrImpl.class);

    private DBAccessConfig dbConfig;
    private VccDBConnCustPoolMgr connectionPoolManager;

    /**
     * The pool manager exists only after this runs; getTemplate or printStatistics before it would
     * dereference null.
     */
    public void initialize() {
        LOGGER.info("Creating new VccDBSvcCustMgr instance....");
        connectionPoolManager = new VccDBConnCustPoolMgr(dbConfig);
    }

    /**
     * Constructor.
     *
     * @param configuration used to build the connection pools.
     */
    public VccDBSvcCustMgrImpl(final DBAccessConfig configuration) {
        this.dbConfig = configuration;
    }


    /**
     * Retrieve the data source wrapper for the tenant's customer database.
     *
     * @param tenantId id of the tenant whose data is being accessed.
     * @param connectionType class of operation (retrieve, insert, update)
     * @return database source connection wrapper
     */
    @Override
    public F9JdbcTemplate getTemplate(final long tenantId, final DBConnType connectionType) {
        // connectionType is ignored. Each tenant has one cached template, and a tenant not in the
        // cache gives null.
        return connectionPoolManager.getCachedEntry(tenantId);
    }

    /**
     * Print some statistics about the connection pools.
     */
    public void printStatistics() {
        // Needs initialize to have run first.
        connectionPoolManager.printStatistics();
    }

}
