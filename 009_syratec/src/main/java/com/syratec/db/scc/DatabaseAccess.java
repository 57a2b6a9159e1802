/*
 * Holds one pool's settings. Most of them are final and come from the constructor, while maxIdle
 * and closeOnFailedQuery can still be changed after construction. dsPropertiesInfo starts empty,
 * and callers fill it through its getter before the pool is built.
 */
package com.syratec.db.scc;

import com.syratec.db.model.DSPropertyInfo;

/**
 * Connection and pool settings of one database, from which DataSourceFactory builds its pool. The
 * name is the JDBC URL; the id (every caller passes 1) is not read.
 */
public class DatabaseAccess {

    private final String name;
    private final String username;
    private final String password;
    private final int maxActive;
    private int maxIdle;
    private final int initialSize;
    private final int maxWait;
    private final int minIdle;
    private final int removeAbandonedTimeout;
    /**
     * Not a constructor argument, so it stays false unless setCloseOnFailedQuery(true) is called.
     */
    private boolean closeOnFailedQuery;
    /**
     * Created with each instance and never replaced; getDsPropertiesInfo returns this same object,
     * so changes made through it stay with this instance.
     */
    private final DSPropertyInfo dsPropertiesInfo = new DSPropertyInfo();

    /**
     * The six pool sizes and timeouts are all int parameters in a fixed order, so swapped
     * arguments still compile; keep the order maxActive, maxIdle, initialSize, maxWait, minIdle,
     * removeAbandonedTimeout.
     */
    public DatabaseAccess(int id, String name, String username, String password, int maxActive, int maxIdle,
                          int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.maxActive = maxActive;
        this.maxIdle = maxIdle;
        this.initialSize = initialSize;
        this.maxWait = maxWait;
        this.minIdle = minIdle;
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    /**
     * The only pool size that can be changed after construction; a new value counts only if it is
     * set before the pool is built from this object.
     */
    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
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

    public boolean getCloseOnFailedQuery() {
        return closeOnFailedQuery;
    }

    public void setCloseOnFailedQuery(boolean closeOnFailedQuery) {
        this.closeOnFailedQuery = closeOnFailedQuery;
    }

    public DSPropertyInfo getDsPropertiesInfo() {
        return dsPropertiesInfo;
    }
}
