/*
 * Spring application event that DBConnectionState publishes when its connected flag flips. It
 * carries the new value and exposes the source's tenant id, which for that source is always
 * F9JdbcDao.UNKNOWN_TENANT.
 */
package com.syratec.db.dao;

import org.springframework.context.ApplicationEvent;

public class DBConnectionStatusChangedEvent extends ApplicationEvent {

    private static final long serialVersionUID = -8194620446543607906L;
    private final boolean connected;

    public DBConnectionStatusChangedEvent(DBConnectionState source, boolean connected) {
        super(source);
        this.connected = connected;
    }

    @Override
    public DBConnectionState getSource() {
        return (DBConnectionState)super.getSource();
    }

    public boolean isConnected() {
        return connected;
    }

    public long getTenantId() {
        return getSource().getTenantId();
    }

}
