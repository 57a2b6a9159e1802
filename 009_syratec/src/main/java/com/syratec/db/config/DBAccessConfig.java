/*
 * Holds database connection and pool settings that are read from the Spring Environment once, when
 * the container calls initialize after injecting the environment. It keeps two sets of primary and
 * secondary URL, user and password: a plain set and an f9 set. Alongside them are pool limits,
 * refresh intervals, retry settings and connection flags. Numeric values fall back to hard-coded
 * defaults when their property is absent, while string values stay null. Other beans read
 * everything through getters; only the twelve URL, user and password fields have setters, so every
 * other value changes only when initialize runs.
 */
package com.syratec.db.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Registered under the bean name dbAccessConfig, so other beans can look it up by that name.
 */
@Configuration("dbAccessConfig")
public class DBAccessConfig {
    /**
     * These constants serve both as field initializers and as fallbacks in initialize, so the
     * values stay the same whether or not a property is set.
     */
    private static final int REMOVE_ABANDONED_TIMEOUT_DEFAULT = 18_000;
    private static final int MIN_IDLE_DEFAULT = 30;
    private static final int MAX_WAIT_DEFAULT = 30_000;
    private static final int INITIAL_SIZE_DEFAULT = 30;
    private static final int MAX_IDLE_DEFAULT = 30;
    private static final int MAX_ACTIVE_DEFAULT = 600;
    private static final int MAX_RETRIES_DEFAULT = 3;
    private static final long RETRY_DELAY_DEFAULT = 50L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DBAccessConfig.class);

    @Autowired
    private Environment environment;

    /**
     * Filled by initialize from db.primary_url and the related keys; a missing key leaves the
     * field null rather than taking a default.
     */
    private String primaryUrl;
    private String primaryUser;
    private String primaryPassword;
    private String secondaryUrl;
    private String secondaryUser;
    private String secondaryPassword;

    private String f9PrimaryUrl;
    private String f9PrimaryUser;
    private String f9PrimaryPassword;
    private String f9SecondaryUrl;
    private String f9SecondaryUser;
    private String f9SecondaryPassword;

    /**
     * Parsed with Integer.valueOf from string properties. A missing key takes the string default
     * given in initialize, but a present, non-numeric value throws NumberFormatException and
     * aborts initialization.
     */
    private int f9TenantRefreshInSecond;
    private int f9HostRefreshInSecond;
    private int dbProfileMaxElapsedTimeInSecond;
    private int refreshWithNewTenantInSecond;
    private int f9CustHostRefreshInSecond;
    private int f9MainDSPoolsize;
    private int f9CustomerDSPoolsize;
    private int dsPoolThreadPollingTimeInSecond;
    private boolean closeOnFailedQuery;
    private boolean ignoreWarnings;
    /**
     * Setters overwrite what initialize loaded. A value set before the container runs initialize
     * is lost, because initialize reassigns every one of these string fields from the environment.
     */
    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getPrimaryUser() {
        return primaryUser;
    }

    public void setPrimaryUser(String primaryUser) {
        this.primaryUser = primaryUser;
    }

    public String getPrimaryPassword() {
        return primaryPassword;
    }

    public void setPrimaryPassword(String primaryPassword) {
        this.primaryPassword = primaryPassword;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public String getSecondaryUser() {
        return secondaryUser;
    }

    public void setSecondaryUser(String secondaryUser) {
        this.secondaryUser = secondaryUser;
    }

    public String getSecondaryPassword() {
        return secondaryPassword;
    }

    public void setSecondaryPassword(String secondaryPassword) {
        this.secondaryPassword = secondaryPassword;
    }

    public String getF9PrimaryUrl() {
        return f9PrimaryUrl;
    }

    public void setF9PrimaryUrl(String f9PrimaryUrl) {
        this.f9PrimaryUrl = f9PrimaryUrl;
    }

    public String getF9PrimaryUser() {
        return f9PrimaryUser;
    }

    public void setF9PrimaryUser(String f9PrimaryUser) {
        this.f9PrimaryUser = f9PrimaryUser;
    }

    public String getF9PrimaryPassword() {
        return f9PrimaryPassword;
    }

    public void setF9PrimaryPassword(String f9PrimaryPassword) {
        this.f9PrimaryPassword = f9PrimaryPassword;
    }

    public String getF9SecondaryUrl() {
        return f9SecondaryUrl;
    }

    public void setF9SecondaryUrl(String f9SecondaryUrl) {
        this.f9SecondaryUrl = f9SecondaryUrl;
    }

    public String getF9SecondaryUser() {
        return f9SecondaryUser;
    }

    public void setF9SecondaryUser(String f9SecondaryUser) {
        this.f9SecondaryUser = f9SecondaryUser;
    }

    public String getF9SecondaryPassword() {
        return f9SecondaryPassword;
    }

    public void setF9SecondaryPassword(String f9SecondaryPassword) {
        this.f9SecondaryPassword = f9SecondaryPassword;
    }

    public int getF9TenantRefreshInSecond() {
        return f9TenantRefreshInSecond;
    }

    public int getF9HostRefreshInSecond() {
        return f9HostRefreshInSecond;
    }

    public int getDBProfileMaxElapsedTimeInSecond() {
        return dbProfileMaxElapsedTimeInSecond;
    }

    public int getRefreshWithNewTenantInSecond() {
        return refreshWithNewTenantInSecond;
    }

    public int getF9CustHostRefreshInSecond() {
        return f9CustHostRefreshInSecond;
    }

    public int getF9MainDSPoolsize() {
        return f9MainDSPoolsize;
    }

    public int getF9CustomerDSPoolsize() {
        return f9CustomerDSPoolsize;
    }
    public int getDSPoolThreadPollingTimeInSecond() {
        return dsPoolThreadPollingTimeInSecond;
    }
    /**
     * Boolean getters use the get prefix rather than is, so callers must use these names.
     */
    public boolean getCloseOnFailedQuery() {
    	return closeOnFailedQuery;
    }
    public boolean getIgnoreWarnings() {
    	return ignoreWarnings;
    }    
    public long getRetryDelay() {
        return retryDelay;
    }
    
    public int getMaxRetries() {
        return maxRetries;
    }
    public int getMaxActive() {
        return maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getInitialSize() {
        return initialSize;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public int getRemoveAbandonedTimeout() {
        return removeAbandonedTimeout;
    }
     
    /**
     * Read as raw text with no default, so each is null when its key is missing; useUnicode is
     * kept as a string, not parsed to a boolean.
     */
    public String getServerTimeZone() {
        return serverTimeZone;
    }
    public String getUseUnicode() {
        return useUnicode;
    }
    public String getCharacterEncoding() {
        return characterEncoding;
    }
    /**
     * Initializers run at construction, before initialize. initialize then reassigns each field
     * using the same constants as fallback, so a value differs from its default only when its
     * property is set.
     */
    private int maxRetries = MAX_RETRIES_DEFAULT;
    private long retryDelay = RETRY_DELAY_DEFAULT;
    private int maxActive = MAX_ACTIVE_DEFAULT;
    private int maxIdle = MAX_IDLE_DEFAULT;
    private int initialSize = INITIAL_SIZE_DEFAULT;
    private int maxWait = MAX_WAIT_DEFAULT;
    private int minIdle = MIN_IDLE_DEFAULT;
    private int removeAbandonedTimeout = REMOVE_ABANDONED_TIMEOUT_DEFAULT;
    private String serverTimeZone;
    private String characterEncoding;
    private String useUnicode;
    

    /**
     * Spring calls this once, after injection. Each assignment reads one key, so the order of the
     * steps does not matter.
     */
    @PostConstruct
    public void initialize() {
        LOGGER.info("Database configuration settings loading...");
        primaryUrl = environment.getProperty("db.primary_url");
        primaryUser = environment.getProperty("db.primary_user");
        primaryPassword = environment.getProperty("db.primary_password");
        secondaryUrl = environment.getProperty("db.secondary_url");
        secondaryUser = environment.getProperty("db.secondary_user");
        secondaryPassword = environment.getProperty("db.secondary_password");            
        // The typed getProperty overload converts the text with Spring's conversion service and
        // returns the supplied default only when the key is absent; a present value that cannot
        // convert to int throws instead of falling back.
        maxActive = environment.getProperty("db.max_active", int.class, MAX_ACTIVE_DEFAULT);
        maxIdle = environment.getProperty("db.max_idle", int.class, MAX_IDLE_DEFAULT);
        initialSize = environment.getProperty("db.initial_size", int.class, INITIAL_SIZE_DEFAULT);
        maxWait = environment.getProperty("db.max_wait", int.class, MAX_WAIT_DEFAULT);
        minIdle = environment.getProperty("db.min_idle", int.class, MIN_IDLE_DEFAULT);
        removeAbandonedTimeout = environment.getProperty("db.remove_abandoned_timeout", int.class, REMOVE_ABANDONED_TIMEOUT_DEFAULT);
        serverTimeZone = environment.getProperty("db.serverTimezone");
        characterEncoding = environment.getProperty("db.characterEncoding");
        useUnicode = environment.getProperty("db.useUnicode");
        
        
        f9PrimaryUrl = environment.getProperty("db.five9_primary_url");
        f9PrimaryUser =  environment.getProperty("db.five9_primary_user");
        f9PrimaryPassword = environment.getProperty("db.five9_primary_password");
        f9SecondaryUrl = environment.getProperty("db.five9_secondary_url");
        f9SecondaryUser   = environment.getProperty("db.five9_secondary_user");
        f9SecondaryPassword = environment.getProperty("db.five9_secondary_password");
        // Unlike the typed lookups above, these parse a string default with Integer.valueOf: with
        // no property set, "3600" becomes 3600, while a non-numeric value throws.
        f9TenantRefreshInSecond = Integer.valueOf(environment.getProperty("db.five9_tenant_refresh_in_second", "3600")); // 60 minute
        f9HostRefreshInSecond = Integer.valueOf(environment.getProperty("db.five9_host_refresh_in_second", "3600")); // 60 minute
        f9CustHostRefreshInSecond =	Integer.valueOf(environment.getProperty("db.f9CustHostRefreshInSecond", "3600")); // 60 minutes
        dbProfileMaxElapsedTimeInSecond = Integer.valueOf(environment.getProperty("db.profileMaxElapsedTimeInSecond", "10")); 
        refreshWithNewTenantInSecond = Integer.valueOf(environment.getProperty("db.refreshWithNewTenantInSecond", "120")); // 2 minute
        dsPoolThreadPollingTimeInSecond =	Integer.valueOf(environment.getProperty("db.dsPoolThreadPollingTimeInSecond", "1")); // 1 seccond
        f9MainDSPoolsize =  Integer.valueOf(environment.getProperty("db.five9MainDSPoolsize", "101")); 
        f9CustomerDSPoolsize = Integer.valueOf(environment.getProperty("db.five9CustomerDSPoolsize", "100")); 
        // Boolean.valueOf gives true only for the text "true" in any letter case, so "yes" or "1"
        // yield false; the "true" default applies only when the key is absent.
        closeOnFailedQuery = Boolean.valueOf(environment.getProperty("db.close_on_failed_query", "true"));
        ignoreWarnings = Boolean.valueOf(environment.getProperty("db.ignore_warnings", "true"));
        // Typed lookups like the pool settings, falling back to the same constants the field
        // initializers use.
        maxRetries = environment.getProperty("db.max_retries", int.class, MAX_RETRIES_DEFAULT);
        retryDelay = environment.getProperty("db.retry_delay", long.class, RETRY_DELAY_DEFAULT);
        // toString is called eagerly as an argument, so the summary is built even when info
        // logging is off.
        LOGGER.info("Database configuration settings loading completed: {}", toString());
    }

    /**
     * Builds a bracketed, comma-separated summary of label:value pairs for the log line in
     * initialize. None of the four password fields is appended, and neither are the time zone,
     * encoding or unicode strings. Some labels use camelCase names that differ from the keys
     * actually read; for example, db.maxRetries stands for db.max_retries.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[")
                .append(", db.primaryUrl:").append(primaryUrl)
                .append(", db.primaryUser:").append(primaryUser)
                .append(", db.secondaryUrl:").append(secondaryUrl)
                .append(", db.secondaryUser:").append(secondaryUser)
                .append(", db.f9PrimaryUrl:").append(f9PrimaryUrl)
                .append(", db.f9PrimaryUser:").append(f9PrimaryUser)
                .append(", db.f9SecondaryUrl:").append(f9SecondaryUrl)
                .append(", db.f9SecondaryUser:").append(f9SecondaryUser)
                .append(", db.max_active:").append(maxActive)
                .append(", db.max_idle:").append(maxIdle)
                .append(", db.initial_size:").append(initialSize)
                .append(", db.max_wait:").append(maxWait)
                .append(", db.min_idle:").append(minIdle)
                .append(", db.remove_abandoned_timeout:").append(removeAbandonedTimeout)
                .append(", db.five9_tenant_refresh_in_second:").append(f9TenantRefreshInSecond)
                .append(", db.five9_host_refresh_in_second:").append(f9HostRefreshInSecond)
                .append(", db.profileMaxElapsedTimeInSecond:").append(dbProfileMaxElapsedTimeInSecond)
                .append(", db.refreshWithNewTenantInSecond:").append(refreshWithNewTenantInSecond)
                .append(", db.f9CustHostRefreshInSecond:").append(f9CustHostRefreshInSecond)
                .append(", db.dsPoolThreadPollingTimeInSeccond:").append(dsPoolThreadPollingTimeInSecond)              
                .append(", db.five9MainDSPoolsize:").append(f9MainDSPoolsize)
                .append(", db.five9CustomerDSPoolsize:").append(f9CustomerDSPoolsize)
                .append(", db.closeOnFailedQuery:").append(closeOnFailedQuery)
                .append(", db.ignoreWarnings:").append(ignoreWarnings)
                .append(", db.maxRetries:").append(maxRetries)
                .append(", db.retryDelay:").append(retryDelay)                
                .append("]");
        return sb.toString();
    }
}
