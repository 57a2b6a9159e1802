package com.syratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syratec.agentconsole.AgentConsoleApplication;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = AgentConsoleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DBAccessServiceTest {

    @Autowired
    private IDBAccessService dbAccessService;

    @Autowired
    private MeterRegistry meterRegistry;

    @Test
    void poolsOpenAtStartAndTheTenantsVccCustomerDatabaseIsFoundThroughVccMain() {
        // The managers register a pool's gauges when they open it at start.
        for (String pool : new String[] {"SCC_MAIN", "VCC_MAIN"}) {
            assertNotNull(meterRegistry.find("db.connections.idle").tag("pool", pool).gauge(), pool);
        }
        assertEquals("scc", database(dbAccessService.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)));
        assertEquals("vcc_main", database(dbAccessService.getVccMainDao(1)));
        // Tenant 1 -> SCC tenants.name -> VCC main domain, partition, data source -> db_server and db_name.
        assertEquals("vcc_cust_1", database(dbAccessService.getVccCustomerDao(1)));
    }

    private static String database(F9JdbcDao dao) {
        try (dao) {
            return dao.queryForObject("SELECT DATABASE()", (rs, rowNum) -> rs.getString(1));
        }
    }
}
