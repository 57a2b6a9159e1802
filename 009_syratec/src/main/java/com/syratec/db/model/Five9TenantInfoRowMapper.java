/*
 * The query must return the columns id, name, five9domainid and five9partitionid.
 */
package com.syratec.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class Five9TenantInfoRowMapper implements RowMapper<Five9TenantInfo> {

    @Override
    public Five9TenantInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
        // getLong reads an SQL NULL as 0.
        return new Five9TenantInfo(rs.getLong("id"), rs.getString("name"), rs.getLong("five9domainid"),
                rs.getLong("five9partitionid"));
    }
}
