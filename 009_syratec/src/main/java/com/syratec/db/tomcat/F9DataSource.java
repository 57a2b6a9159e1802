/*
 * A Tomcat JDBC pool data source tagged with a DAO type, which it logs on each connection fetch
 * and exposes to wrappers. It can also summarize the live pool counters as text for statistics
 * logging.
 */
package com.syratec.db.tomcat;

import com.syratec.db.interfaces.IDataSourceSvcMgrs;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource used for the main host instances in Tenancy which is used by standard jdbc templates.
 */
public class F9DataSource extends DataSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(F9DataSource.class);

	private final IDataSourceSvcMgrs.DaoType daoType;

	public F9DataSource(IDataSourceSvcMgrs.DaoType daoType) {
		this.daoType = daoType;
	}

	public String toStatisticsString() {
		// The inherited pool field stays null until the pool is created, so it is read once into a
		// local and the same value is checked and used.
		ConnectionPool pool = this.pool;
		if (pool == null) {
			return "not initialized";
		} else {
			return MessageFormat.format("active={0}, idle={1}, waitCount={2}",
									pool.getActive(),
									pool.getIdle(),
									pool.getWaitCount());
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		LOGGER.debug("Fetching connection for {}", daoType);
		return super.getConnection();
	}

	public IDataSourceSvcMgrs.DaoType getDaoType() {
		return daoType;
	}
}
