package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.util.DBConnType;

public interface IDataSourceSvcMgr {

    /**
     * Builds the pools; called once at startup, before any getTemplate call.
     */
    void initialize();

    /**
     * Obtains a connection based on the tenant and connection type (read or write in SCC)
     * @param {long} tenantId - tenant id
     * @param {DBConnType} connectionType - Whether the connection would be read or write connection in the SCC DB
     * @return JDBC template
     */
    F9JdbcTemplate getTemplate(long tenantId, DBConnType connectionType);

    /**
     * Called on a fixed schedule to log pool usage.
     */
    void printStatistics();
}
