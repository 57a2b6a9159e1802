/*
 * DAO for the VCC main database. It inherits the surrogate filtering of String arguments in insert
 * and update, and logs each failure with the tenant id, the SQL and the exception's stack trace.
 */
package com.syratec.db.dao;

import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VccMainJdbcDao extends Utf4bFilterF9JdbcDao {
	
	private static Logger LOGGER = LoggerFactory.getLogger(VccMainJdbcDao.class);
	
	public VccMainJdbcDao(final F9JdbcTemplate jdbcTemplate, final long tenantId, DBConnType connType) {
		super(jdbcTemplate, tenantId, connType);

	}

	@Override
	protected void logException(final Exception ex, String sql) {
		LOGGER.error("Failed to execute the VCC main DB query for tenantId[{}] sql:[{}]",
				tenantId, sql, ex);
	}

}
