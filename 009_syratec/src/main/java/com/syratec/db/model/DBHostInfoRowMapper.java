/*
 * Turns each result row into a DBHostInfo from the host, port and db_name columns, leaving the
 * credential unset.
 */
package com.syratec.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class DBHostInfoRowMapper implements RowMapper<DBHostInfo> {

	@Override
	public DBHostInfo mapRow(ResultSet rs, int paramInt) throws SQLException {
		DBHostInfo hi = new DBHostInfo(rs.getString("host"), rs.getString("port"), rs.getString("db_name"));
		return hi;
	}

}
