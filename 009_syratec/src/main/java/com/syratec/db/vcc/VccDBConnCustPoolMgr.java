/*
 * Maps tenant ids to retry-wrapped JdbcTemplates backed by per-tenant schema data sources. On a
 * miss, the tenant cache looks up the tenant's host, reuses or creates one shared pool per host
 * key without a schema, registers pool metrics and builds the template. Entries expire after a
 * configured number of seconds, and the removal listener then releases that entry's reference on
 * its host pool. Host pools stay in a concurrent map from which this code never removes them.
 */
package com.syratec.db.vcc;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.dao.RetryJdbcTemplateWrapperFactory;
import com.syratec.db.interfaces.ICacheableMap;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.scc.DataSourceFactory;
import com.syratec.db.scc.DatabaseAccess;
import com.syratec.db.tomcat.F9DataSource;
import com.syratec.db.util.DBAppContextUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection pool manager for cust dB server
 */
public class VccDBConnCustPoolMgr implements ICacheableMap<Long, F9JdbcTemplate> {

    private final static Logger LOGGER = LoggerFactory.getLogger(VccDBConnCustPoolMgr.class);

    private final int poolSize;
    private final boolean closeOnFailedQuery;
    private final boolean ignoreWarnings;
    private final int maxRetries;
    private final long retryDelay;
    private DBAccessConfig dbConfig;

    private final Map<DBHostInfo, VccDBConnCustPool> hostDataSources;

    private final LoadingCache<Long, VccDBConnCustDataSource> tenantDataSources;

    public VccDBConnCustPoolMgr(DBAccessConfig dbConfig) {
        LOGGER.debug("Creating VccDBConnCustPoolMgr...");

        this.dbConfig = dbConfig;

        // Pool size has a floor of 10: a configured 4 becomes 10, while 25 stays 25.
        this.poolSize = Math.max(10, dbConfig.getF9CustomerDSPoolsize());
        this.closeOnFailedQuery = dbConfig.getCloseOnFailedQuery();
        this.ignoreWarnings = dbConfig.getIgnoreWarnings();
        this.maxRetries = dbConfig.getMaxRetries();
        this.retryDelay = dbConfig.getRetryDelay();

        this.hostDataSources = new ConcurrentHashMap<>();

        // Each load goes through setupPool. On expiry or any other removal, closePool releases the
        // old data source's host reference, and the next get for that tenant loads a fresh entry,
        // which takes a new reference.
        this.tenantDataSources = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .expireAfterWrite(dbConfig.getF9CustHostRefreshInSecond(), TimeUnit.SECONDS)
                .removalListener(this::closePool)
                .build(CacheLoader.from(this::setupPool));
    }

    private void closePool(RemovalNotification<Long, VccDBConnCustDataSource> removalNotification) {
        removalNotification.getValue().release();
    }

    private VccDBConnCustDataSource setupPool(Long tenantId) {
        DBHostInfo hostInfo = VccHostInfoManager.getInstance().getDBHostInfo(tenantId);

        // This exception is thrown inside the cache loader, so it surfaces from get as
        // UncheckedExecutionException, which getCachedEntry logs and turns into null.
        if (hostInfo == null) {
            throw new NullPointerException("No host information for tenant: " + tenantId);
        }

        // A copy with the schema cleared is used as the host-pool key, so the shared pool is found
        // by host details alone and the tenant's schema is applied per connection via setCatalog.
        // Copying leaves the cached hostInfo intact, and its schema name is still read below.
        DBHostInfo noSchemaHostInfo = new DBHostInfo(hostInfo);
        noSchemaHostInfo.setDbName(null);
        VccDBConnCustPool hostConnection = hostDataSources.computeIfAbsent(noSchemaHostInfo, this::newPoolConnection);

        DBMetricMonitorRegistry registry = DBAppContextUtil.getMeterRegistry();
        // Metrics for the shared host pool are registered under "VCC_CUST" plus the tenant id, so
        // tenant 42 gives VCC_CUST42.
        registry.initMetrics(hostConnection.getDataSource().getPool(), "VCC_CUST" + tenantId);

        VccDBConnCustDataSource connCustDataSource = new VccDBConnCustDataSource(hostInfo.getDbName(), hostConnection);

        F9JdbcTemplate jdbcTemplate = F9JdbcTemplate.create(connCustDataSource);

        jdbcTemplate.setIgnoreWarnings(this.ignoreWarnings);

        // The retry wrapper replaces the plain template, so the stored template is the one that
        // retries using maxRetries and retryDelay from the config.
        jdbcTemplate = new RetryJdbcTemplateWrapperFactory(maxRetries, retryDelay, jdbcTemplate).create();

        connCustDataSource.setJdbcTemplate(jdbcTemplate);

        return connCustDataSource;
    }

    @Override
    public F9JdbcTemplate getCachedEntry(Long tenantId) {
        try {
            // Returns null rather than throwing when the load fails, for instance when no host
            // info is found or the host lookup query throws.
            return tenantDataSources.get(tenantId).getJdbcTemplate();
        } catch (ExecutionException | UncheckedExecutionException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    private VccDBConnCustPool newPoolConnection(DBHostInfo serverInfo) {

        LOGGER.debug("{} - Adding new DB connection pool for entry[{}]", Thread.currentThread().getName(), serverInfo);

        DatabaseAccess dbAccess = create(serverInfo);

        return new VccDBConnCustPool(DataSourceFactory.createDataSource(dbAccess, IDataSourceSvcMgrs.DaoType.VCC_CUSTOMER, dbConfig));
    }

    private DatabaseAccess create(DBHostInfo serverInfo) {
        LOGGER.debug("Create new connection pool for tenant[{}]", serverInfo);

        // Since poolSize is at least 10, this always yields 10.
        int maxIdle = Math.min(10, poolSize);
        DatabaseAccess dbAccess = VccDBConnPoolUtil.createDatabaseAccess(serverInfo, poolSize);
        dbAccess.setMaxIdle(maxIdle);
        dbAccess.setCloseOnFailedQuery(this.closeOnFailedQuery);

        return dbAccess;
    }

    public void printStatistics() {
        Set<Map.Entry<DBHostInfo, VccDBConnCustPool>> entries = hostDataSources.entrySet();

        for ( Map.Entry<DBHostInfo, VccDBConnCustPool> entry : entries ) {
            DBHostInfo dbHostInfo = entry.getKey();

            Optional.ofNullable(entry.getValue())
                    .map(VccDBConnCustPool::getDataSource)
                    .ifPresent(ds -> LOGGER.info("VCC custom DB ({}) connection pool statistics: {}", dbHostInfo.getDbHostName(), ds.toStatisticsString()));
        }
    }
}
