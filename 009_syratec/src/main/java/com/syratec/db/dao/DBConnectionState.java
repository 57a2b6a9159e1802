/*
 * Tracks whether the main database is reachable as one volatile flag that starts as connected.
 * Classes in this package report each connection outcome through updateConnectedState. Only a real
 * change of the flag is logged and published to Spring listeners as a
 * DBConnectionStatusChangedEvent that carries this object. Readers call isConnected without taking
 * a lock.
 */
package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public class DBConnectionState {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBConnectionState.class);

    /**
     * Starts true, so no event is published until the first reported failure.
     */
    private volatile boolean connected = true;

    private final ApplicationEventPublisher eventPublisher;

    public DBConnectionState(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * The one state tracked is that of the SCC main database, which serves every tenant.
     */
    public DatasourceType getDatasourceType() {
        return DatasourceType.SCC_MAIN;
    }

    public long getTenantId() {
        return F9JdbcDao.UNKNOWN_TENANT;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Double-checked update: the unlocked read skips the lock when nothing changed. The second
     * read under the lock stops two threads that both saw the same change from each publishing it.
     */
    void updateConnectedState(boolean newState) {
        boolean localConnected = connected;
        if (localConnected != newState) {
            synchronized (this) {
                localConnected = connected;
                if (localConnected != newState) {
                    LOGGER.info("DB connection state has changed, new state is: {}",
                            newState ? "connected" : "disconnected");
                    connected = newState;
                    // The event is published while the lock is held, so listeners run before any
                    // later transition can be published and see transitions in order.
                    eventPublisher.publishEvent(new DBConnectionStatusChangedEvent(
                            this, newState));
                }
            }
        }
    }

}
