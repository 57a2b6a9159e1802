/*
 * Wraps a DataSource so that each connection attempt reports its outcome to DBConnectionState. A
 * returned connection marks the database connected; any exception marks it disconnected and is
 * rethrown unchanged. Both getConnection overloads follow the same pattern, so the state reflects
 * whichever attempt finished last.
 */
package com.syratec.db.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class DBConnectionStateNotifyingDataSource extends DelegatingDataSource {

    private final DBConnectionState connectionState;

    public DBConnectionStateNotifyingDataSource(DataSource targetDataSource,
                                                DBConnectionState connectionState) {
        super(targetDataSource);
        this.connectionState = connectionState;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            Connection connection = super.getConnection();
            connectionState.updateConnectedState(true);
            return connection;
        } catch (Exception e) {
            connectionState.updateConnectedState(false);
            throw e;
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        try {
            Connection connection = super.getConnection(username, password);
            connectionState.updateConnectedState(true);
            return connection;
        } catch (Exception e) {
            connectionState.updateConnectedState(false);
            throw e;
        }
    }

}
