/*
 * Copies one tenant row's agent-facing settings into an AgentTenantSettings: version, reply and
 * search flags, endpoint, username, password and vault-id columns, plus the tenant's name and id.
 * There is no exception handling, so a missing column or a conversion error propagates directly
 * from the ResultSet getter.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.model.AgentTenantSettings;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AgentTenantSettingsRowMapper implements RowMapper<AgentTenantSettings> {

    public AgentTenantSettings mapRow(ResultSet rs, int rowNum) throws SQLException {
        AgentTenantSettings agentTenantSettings = new AgentTenantSettings();

        agentTenantSettings.setTelligentVersion(rs.getInt("telligentVersion"));
        agentTenantSettings.setWithReplyAuthorCheck(rs.getInt("withReplyAuthorCheck"));
        agentTenantSettings.setShowContentSearch(rs.getInt("showContentSearch"));
        agentTenantSettings.setRnEndPoint(rs.getString("rnEndPoint"));
        agentTenantSettings.setRnUsername(rs.getString("rnUsername"));
        agentTenantSettings.setRnPassword(rs.getString("rnPassword"));
        agentTenantSettings.setRnPasswordVaultId(rs.getLong("rnPasswordVaultId"));
        // The tenant's name and key come from the generic name and id columns, so the query has to
        // return them under these labels.
        agentTenantSettings.setTenantName(rs.getString("name"));
        agentTenantSettings.setTenantId(rs.getLong("id"));

        return agentTenantSettings;

    }

}
