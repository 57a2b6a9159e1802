/*
 * DAO for the SCC database that adds only error logging. Failures passed up from F9JdbcDao are
 * logged with the tenant id and SQL, and the exception is the last argument, so SLF4J prints its
 * stack trace.
 */
package com.syratec.db.dao;

import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SccJdbcDao extends F9JdbcDao {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SccJdbcDao.class);
	
	public SccJdbcDao(final F9JdbcTemplate jdbcTemplate,final  long tenantId, DBConnType connType) {
		super(jdbcTemplate, tenantId, connType);

	}

	@Override
	protected void logException(final Exception ex, String sql) {
		LOGGER.error("Failed to execute the sql for tenantId[{}] sql:[{}]",tenantId, sql, ex);
	}

}
