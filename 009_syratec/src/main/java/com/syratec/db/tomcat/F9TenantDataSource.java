/*
 * Wraps a host F9DataSource so that each connection it hands out is switched to one schema via
 * setCatalog before it is returned. The log writer and login timeout are held locally but fall
 * back to the host's values until set here. Unwrap and wrapper checks try this object first and
 * then delegate to the host.
 */
package com.syratec.db.tomcat;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F9TenantDataSource implements DataSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(F9TenantDataSource.class);

	private final String schemaName;
	private final F9DataSource hostConnection;
	private volatile PrintWriter logWriter = null;
	/**
	 * Integer.MIN_VALUE marks the timeout as not set here, so getLoginTimeout defers to the host;
	 * any other value, including zero, is returned as it is.
	 */
	private volatile int loginTimeout = Integer.MIN_VALUE;

	public F9TenantDataSource(F9DataSource hostConnection, String schemaName) {
		this.hostConnection = hostConnection;
		this.schemaName = schemaName;
	}

	/**
	 * A null connection is passed through untouched. If setting the catalog fails, the connection
	 * is closed so it is not leaked, any close failure is attached as suppressed, and the original
	 * exception is rethrown.
	 */
	private void setSchema(Connection connection) throws SQLException {
		if ( connection != null ) {
			try {
				connection.setCatalog(this.schemaName);
			} catch (SQLException | RuntimeException e) {
				// The borrowed connection goes back to the host pool before the failure is passed on.
				try {
					connection.close();
				} catch (SQLException closeEx) {
					e.addSuppressed(closeEx);
				}
				throw e;
			}
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = hostConnection.getConnection();
		// Setting the catalog before returning means the caller's statements run against
		// schemaName rather than whatever catalog the pooled connection last had.
		setSchema(connection);
		LOGGER.debug("Fetching connection for {} and schema name {}", hostConnection.getDaoType(), schemaName);
		return connection;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		Connection connection = hostConnection.getConnection(username, password);
		setSchema(connection);
		LOGGER.debug("Fetching connection for {} and schema name {}", hostConnection.getDaoType(), schemaName);
		return connection;
	}

	public String getSchemaName() {
		return this.schemaName;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		PrintWriter result = this.logWriter;
		return result != null ? result : hostConnection.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		int result = this.loginTimeout;
		return result != Integer.MIN_VALUE ? result : hostConnection.getLoginTimeout();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return hostConnection.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// first try to unwrap from this level otherwise to lower layer
		if (iface.isInstance(this)) {
			return iface.cast(this);
		} else {
			return hostConnection.unwrap(iface);
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return (iface.isInstance(this)) || (hostConnection.isWrapperFor(iface));
	}
}
