/*
 * Maps one tenant row to a Tenant. The domain, partition and account ids, the hosts string and the
 * interaction-limit flag go through the constructor; then on-call permissions, routing flags, the
 * name, and the server and data-center ids are set. Integer flag columns become true only when
 * they equal 1. Failures are logged and rethrown.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.model.Tenant;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class TenantRowMapper implements RowMapper<Tenant> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantRowMapper.class);

    public Tenant mapRow(ResultSet rs, int rowNum) throws SQLException {

        // Stays null until the constructor columns have been read; a failed read is rethrown to the
        // caller.
        Tenant tenant = null;

        try {

            tenant = new Tenant(
                    rs.getLong("tenantid")
                    , rs.getLong("five9domainid")
                    , rs.getLong("five9partitionid")
                    , rs.getLong("five9accountid")
                    , rs.getString("contactsZooKeeperHosts")
                    , rs.getInt("ignoreAgentInteractionLimit") == 1
            );

            tenant.setAllowEmailsOnCall(rs.getInt("allowEmailsOnCall") == 1);
            tenant.setAllowChatsOnCall(rs.getInt("allowChatsOnCall") == 1);
            tenant.setAllowCallsOnChat(rs.getInt("allowCallsOnChat") == 1);
            tenant.setEnableFreedomGetItems(rs.getInt("enableFreedomGetItems") == 1);
            tenant.setExternalRoutingEnabled(rs.getInt("externalRoutingEnabled") == 1);
            tenant.setName(rs.getString("name"));
            // The master server id is taken from the current_server column.
            tenant.setMasterServerId(rs.getInt("current_server"));
            tenant.setDataCenterId(rs.getLong("vcc_dc_id"));
            // Read with getBoolean, unlike the other flags, so the driver's boolean conversion
            // applies instead of the == 1 test.
            tenant.setSharded(rs.getBoolean("isSharded"));

        } catch (Exception e) {
            LOGGER.error("Processing result set Exception", e);
            throw e;
        }

        return tenant;

    }

}
