/*
 * Reduces each row to a Boolean. It is true only when enabled is exactly 1, so 2, 0 or SQL NULL
 * (read as 0) all give false.
 */
package com.syratec.agentconsole.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntlDomainRowMapper implements RowMapper<Boolean> {

    public Boolean mapRow(ResultSet rs, int rowNum) throws SQLException {
        return 1 == rs.getInt("enabled");
    }

}
