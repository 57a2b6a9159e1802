/*
 * Builds a single pooled data source for the SCC primary database and serves one shared JDBC
 * template to every tenant and connection type. initialize must run before getTemplate. If no
 * primary URL is configured, no pool is built, and getTemplate then logs the failure and returns
 * null instead of throwing. The template is layered as data source, then connection-state
 * notifying data source, then F9JdbcTemplate, then retry wrapper.
 */
package com.syratec.db.interfaces.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.dao.DBConnectionStateNotifyingDataSource;
import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.dao.RetryJdbcTemplateWrapperFactory;
import com.syratec.db.exception.NoDataSourceFoundException;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.logging.DbLogUtil;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.scc.DataSourceFactory;
import com.syratec.db.scc.DatabaseAccess;
import com.syratec.db.tomcat.F9DataSource;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the data source for SCC, built on the single primary database.
 *
 */
public final class SccDBSvcMgrImpl implements IDataSourceSvcMgr {

    private static final Logger LOG = LoggerFactory.getLogger(SccDBSvcMgrImpl.class);

    private F9DataSource dataSource;

    private F9JdbcTemplate jdbcTemplate;
    private final DBAccessConfig dbConfig;
    private final DBConnectionState connectionState;

    public SccDBSvcMgrImpl(final DBAccessConfig databaseConfig, final DBConnectionState state) {
        LOG.info("Creating new SccDBAccessSvcManager instance....");
        this.dbConfig = databaseConfig;
        this.connectionState = state;
    }

    /**
     * There is no guard against repeat calls: each call builds a new data source and template and
     * calls initMetrics again.
     */
    private void init() {

    	final String masterURI = dbConfig.getPrimaryUrl();
        final String username = dbConfig.getPrimaryUser();
        final String password = dbConfig.getPrimaryPassword();
        DatabaseAccess masterAccess = null;

        // Username and password are read either way, but DatabaseAccess is built only when the URL
        // is present. Pool sizes, the wait time and the abandon timeout all come from the config.
        if (masterURI != null) {
        	masterAccess = new DatabaseAccess(1, masterURI, username, password, dbConfig.getMaxActive(), dbConfig.getMaxIdle(), dbConfig.getInitialSize(), dbConfig.getMaxWait(),dbConfig.getMinIdle(),dbConfig.getRemoveAbandonedTimeout());
        	masterAccess.setCloseOnFailedQuery(dbConfig.getCloseOnFailedQuery());
        }

        if (masterAccess != null) {
            dataSource = DataSourceFactory.createDataSource(masterAccess, IDataSourceSvcMgrs.DaoType.SCC, dbConfig);
            DBMetricMonitorRegistry registry = DBAppContextUtil.getMeterRegistry();
            registry.initMetrics(dataSource.getPool(),"SCC_MAIN");
            this.jdbcTemplate = F9JdbcTemplate.create( new DBConnectionStateNotifyingDataSource(dataSource, connectionState));
            this.jdbcTemplate.setIgnoreWarnings(dbConfig.getIgnoreWarnings());
            // Ignore-warnings has to be set on the inner template first, because this line
            // replaces the field with the retry wrapper and the inner template can no longer be
            // reached here.
            this.jdbcTemplate = new RetryJdbcTemplateWrapperFactory(dbConfig.getMaxRetries(), dbConfig.getRetryDelay(), this.jdbcTemplate).create();
        }
    }

    /**
     * Initialize the data source manager and create connection pool instances.
     */
    public void initialize() {
        init();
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
        long ts = DbLogUtil.startTimer();
        try {
            LOG.trace("Retrieving SCC datasource for tenantId[{}]", tenantId);
            
            // tenantId and connectionType only feed the log and the message; every tenant receives
            // the same template.
            if (jdbcTemplate == null) {
            	LOG.error("CONNECTION Configured for tenant [{}]",tenantId);
            	// This is thrown only to be caught just below, so the caller gets null rather than
            	// the exception. The %n ends the message with the platform line separator.
            	throw new NoDataSourceFoundException(String.format("No connection created for this tenantId:%s type:%s%n", tenantId, connectionType));
            }
            return jdbcTemplate;
        } 
        catch (Exception e)
        {
        	LOG.error("Exception for tenantId[{}]",tenantId, e);
            return null;
        }
        finally
        {
            // This runs on both the return path and the null path, logging the time since ts under
            // the label getDataSource.
            DbLogUtil.logQryElapsedTime("getDataSource", tenantId, null, ts);
        }
    }

    /**
     * Print some statistics about the connection pools.
     */
    public void printStatistics() {
        // dataSource stays null when no primary URL was configured or initialize never ran, and
        // then nothing is logged.
        Optional.ofNullable(this.dataSource).ifPresent(ds -> LOG.info("SCC main DB connection pool statistics: {}", ds.toStatisticsString()));
    }


}
