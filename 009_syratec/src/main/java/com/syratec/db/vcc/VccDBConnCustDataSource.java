/*
 * A tenant-schema data source that holds one reference on its shared host pool from construction
 * until release, and carries the retrying JdbcTemplate built for it.
 */
package com.syratec.db.vcc;

import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.tomcat.F9TenantDataSource;

/**
 * The DB connection info for custom schema
 */
class VccDBConnCustDataSource extends F9TenantDataSource {
	private final VccDBConnCustPool hostConnection;
	private F9JdbcTemplate jdbcTemplate;

	VccDBConnCustDataSource(String schemaName, VccDBConnCustPool connPool) {
		super(connPool.getDataSource(), schemaName);
		this.hostConnection = connPool;
		// Each instance holds one reference from here on, so it needs exactly one later release.
		this.hostConnection.incrementRefCount();
	}

	public void release() {
		hostConnection.decrementRefCount();
	}

	void setJdbcTemplate(F9JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public F9JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}
}
