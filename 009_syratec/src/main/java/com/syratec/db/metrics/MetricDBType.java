package com.syratec.db.metrics;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.dao.VccCustJdbcDao;
import com.syratec.db.dao.VccMainJdbcDao;

/**
 * The database a DAO works on; its string is the "db" tag of the query metrics.
 */
public enum MetricDBType {
    SCC("SCC"),
    VCC_MAIN("VCC_MAIN"),
    VCC_CUST("VCC_CUST");

    private final String string;

    MetricDBType(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public static MetricDBType getConnectionType(Class<? extends F9JdbcDao> daoClass) {
        if (VccMainJdbcDao.class.equals(daoClass)) {
            return VCC_MAIN;
        }
        if (VccCustJdbcDao.class.equals(daoClass)) {
            return VCC_CUST;
        }
        return SCC;
    }
}
