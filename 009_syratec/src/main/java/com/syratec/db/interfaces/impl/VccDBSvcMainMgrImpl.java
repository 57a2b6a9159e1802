package com.syratec.db.interfaces.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.dao.RetryJdbcTemplateWrapperFactory;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.model.DBCredential;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.scc.DataSourceFactory;
import com.syratec.db.scc.DatabaseAccess;
import com.syratec.db.tomcat.F9DataSource;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;
import com.syratec.db.vcc.VccDBConnPoolUtil;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the data source for VCC Main.
 * There is a single primary database instance, with no use of read-replicas.
 *
 */
public final class VccDBSvcMainMgrImpl implements IDataSourceSvcMgr {

    private DBAccessConfig dbConfig;

    private final Logger logger = LoggerFactory.getLogger(VccDBSvcMainMgrImpl.class);

    /**
     * Set before the build starts and never reset. Once set, initializeVccMainDB never builds
     * again, even if the first build threw.
     */
    private final AtomicBoolean dbInitializationState = new AtomicBoolean();

    private DBHostInfo vccPrimaryDBHostInfo = null;

    private boolean preInited = false;

    /**
     * Default only; preInit replaces it with the configured pool size.
     */
    private int vccMainDBPoolsize = 100;

    private F9DataSource dataSource = null;

    private F9JdbcTemplate jdbcTemplate;

    public void initialize() {
        // preInit must run first: the build reads the host info and pool size it sets.
        preInit();
        initializeVccMainDB();
    }

    public VccDBSvcMainMgrImpl(final DBAccessConfig configuration) {
        logger.info("Creating new VccDBSvcMainMgr instance....");
        this.dbConfig = configuration;
    }

    /**
     * Changing config after preInit does not rebuild the host info or pool size.
     */
    public void setDBConfig(DBAccessConfig configuration) {
    	dbConfig = configuration;
    }

    /**
     * Retrieve the data source wrapper to the primary connection.
     *
     * @param tenantId id of the tenant whose data is being accessed.
     * @param connectionType class of operation (retrieve, insert, update)
     * @return database source connection wrapper
     */
    @Override
    public F9JdbcTemplate getTemplate(final long tenantId, final DBConnType connectionType)
    {
    	// Lazy fallback when startup did not produce a template. A call racing the first build, or
    	// coming after a build that threw, returns null because the flag is already set.
    	if (jdbcTemplate == null) {
    		initializeVccMainDB();
    	}
    	return jdbcTemplate;
    }


    private void preInit() {
      //this initialization may need to be called more than once, but should only run the first time
      if (preInited) {
        return;
      }
      logger.info("Preparing Five9DBAccessSvcManager instance with these properties: {}", dbConfig);
      
      //build out the host info for vcc main
      vccPrimaryDBHostInfo = new DBHostInfo(dbConfig.getF9PrimaryUrl());
      DBCredential credential = new DBCredential(dbConfig.getF9PrimaryUser(), dbConfig.getF9PrimaryPassword());
      vccPrimaryDBHostInfo.setCredential(credential);
      logger.info("Creating VCC main DB primary host: {}", vccPrimaryDBHostInfo);
      vccMainDBPoolsize = dbConfig.getF9MainDSPoolsize();
      preInited = true;
    }

    /**
     * initialise the singleton main database
     */
    private void initializeVccMainDB() {
        // The compareAndSet lets only one thread build, even under concurrent getTemplate calls.
        if (dataSource == null && dbInitializationState.compareAndSet(false, true)) {
            logger.info("Initializing Vcc main DB datasources....");
            DatabaseAccess dbAccess = VccDBConnPoolUtil.createDatabaseAccessWithSchema(vccPrimaryDBHostInfo, vccMainDBPoolsize);
            // Idle connections are capped at 10: a pool of 100 keeps up to 10 idle, a pool of 4
            // keeps up to 4.
            dbAccess.setMaxIdle(Math.min(10, vccMainDBPoolsize));
            dbAccess.setCloseOnFailedQuery(dbConfig.getCloseOnFailedQuery());
            dataSource = DataSourceFactory.createDataSource(dbAccess, IDataSourceSvcMgrs.DaoType.VCC_MAIN, dbConfig);
            DBMetricMonitorRegistry registry = DBAppContextUtil.getMeterRegistry();
            registry.initMetrics(dataSource.getPool(),"VCC_MAIN");
            // Unlike SCC, there is no connection state notifier around this data source.
            jdbcTemplate = F9JdbcTemplate.create(dataSource);
            jdbcTemplate.setIgnoreWarnings(dbConfig.getIgnoreWarnings());
            // Ignore-warnings is set on the inner template before it is wrapped with retries.
            jdbcTemplate = new RetryJdbcTemplateWrapperFactory(dbConfig.getMaxRetries(), dbConfig.getRetryDelay(), jdbcTemplate).create();

        }
    }

    /**
     * Print some statistics about the connection pools.
     */
    public void printStatistics() {
    	// Does nothing until the data source has been built.
    	Optional.ofNullable(dataSource).ifPresent(ds -> logger.info("VCC main DB connection pool statistics: {}", ds.toStatisticsString()));        
    }

}
