/*
 * Builds connection-pool settings for one MySQL database and wraps them in a data source tagged
 * with a DAO type. createDataSource is the public entry point: it builds the data source for the
 * DAO type, then fills it through createPoolProperties. That method merges three inputs:
 * credentials and pool sizing from the access object, validation, eviction and abandonment flags
 * from its nested properties info, and optional driver properties from the shared access config.
 * Nothing is kept between calls, so each call yields new, independent objects.
 */
package com.syratec.db.scc;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.tomcat.F9DataSource;
import com.syratec.db.tomcat.F9PoolProperties;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataSourceFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceFactory.class);

    /**
     * Blocks instantiation; all use goes through the static methods.
     */
    private DataSourceFactory() {
    }

    /**
     * Creates a new data source pool properties object.
     *
     * @param accessData A {@link DatabaseAccess} object containing access information for a particular DB.
     * @return {@link F9PoolProperties} object populated with the data from the accessData object.
     */
    protected static F9PoolProperties createPoolProperties(final DatabaseAccess accessData, DBAccessConfig dbConfig) {
        LOG.debug("Creating data source pool properties for {}...", accessData.getName());
        F9PoolProperties poolProperties = new F9PoolProperties();
        // The access object's name is passed as the JDBC URL, so it must hold a full connection
        // URL; the same value labels the pool in the debug logs.
        poolProperties.setUrl(accessData.getName());
        // The driver class is fixed, whatever the access data holds.
        poolProperties.setDriverClassName("com.mysql.cj.jdbc.Driver");
        poolProperties.setUsername(accessData.getUsername());
        poolProperties.setPassword(accessData.getPassword());

        // A driver property is added only when its config value is non-null and non-empty, so an
        // unset value leaves the driver default in place. For example, an empty serverTimeZone
        // adds no serverTimezone key.
        Properties dbProperties = new Properties();
        if (dbConfig.getCharacterEncoding() != null && !dbConfig.getCharacterEncoding().isEmpty())
            dbProperties.put("characterEncoding", dbConfig.getCharacterEncoding());
        if(dbConfig.getUseUnicode() != null && !dbConfig.getUseUnicode().isEmpty())
            dbProperties.put("useUnicode", dbConfig.getUseUnicode());
        if(dbConfig.getServerTimeZone() != null && !dbConfig.getServerTimeZone().isEmpty())
            dbProperties.put("serverTimezone", dbConfig.getServerTimeZone());

        poolProperties.setDbProperties(dbProperties);


        // getDsPropertiesInfo() must not return null, since it is dereferenced for each of these
        // settings.
        poolProperties.setJmxEnabled(accessData.getDsPropertiesInfo().getJmxEnabled());
        poolProperties.setTestWhileIdle(accessData.getDsPropertiesInfo().getTestWhileIdle());
        poolProperties.setTestOnBorrow(accessData.getDsPropertiesInfo().getTestOnBorrow());
        poolProperties.setValidationQuery(accessData.getDsPropertiesInfo().getValidationQuery());
        poolProperties.setTestOnReturn(accessData.getDsPropertiesInfo().getTestOnReturn());
        poolProperties.setValidationInterval(accessData.getDsPropertiesInfo().getValidationInterval());
        poolProperties.setTimeBetweenEvictionRunsMillis(accessData.getDsPropertiesInfo().getTimeBetweenEvictionRunsMillis());
        poolProperties.setRemoveAbandonedTimeout(accessData.getRemoveAbandonedTimeout());
        poolProperties.setMaxActive(accessData.getMaxActive());
        poolProperties.setMaxIdle(accessData.getMaxIdle());
        poolProperties.setInitialSize(accessData.getInitialSize());
        poolProperties.setMaxWait(accessData.getMaxWait());
        poolProperties.setMinIdle(accessData.getMinIdle());
        poolProperties.setRemoveAbandonedTimeout(accessData.getDsPropertiesInfo().getRemoveAbandonedTimeout());
        poolProperties.setMinEvictableIdleTimeMillis(accessData.getDsPropertiesInfo().getMinEvictableIdleTimeMillis());
        poolProperties.setLogAbandoned(accessData.getDsPropertiesInfo().getLogAbandoned());
        poolProperties.setRemoveAbandoned(accessData.getDsPropertiesInfo().getRemoveAbandoned());
        poolProperties.setFairQueue(accessData.getDsPropertiesInfo().getFairQueue());
        // ConnectionState and StatementFinalizer are always installed. The list is
        // semicolon-separated, so the optional entry is appended with a leading ';'.
        String jdbcInterceptors = "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer";
        // When closeOnFailedQuery is true, the pool gets three interceptors; when false, two.
        if(accessData.getCloseOnFailedQuery()){
            jdbcInterceptors += ";com.syratec.db.interceptor.FailedQueryConnectionClosureInterceptor";
        }
        poolProperties.setJdbcInterceptors(jdbcInterceptors);
        return poolProperties;
    }


    /**
     * Creates and returns a data source pool object for the given accessData parameters.
     *
     * @param accessData A {@link DatabaseAccess} object containing access information for a particular DB.
     * @param daoType The DAO type the data source is created for.
     * @return A {@link F9DataSource}.
     */
    public static F9DataSource createDataSource(final DatabaseAccess accessData, IDataSourceSvcMgrs.DaoType daoType, DBAccessConfig dbConfig) {
        // The DAO type is fixed at construction, and the pool properties are attached right after.
        // The debug line logs the user name but not the password.
        F9DataSource result = new F9DataSource(daoType);
        result.setPoolProperties(createPoolProperties(accessData, dbConfig));
        LOG.debug("Creating new data source for {} using userName[{}]", accessData.getName(), accessData.getUsername());
        return result;
    }
}
