/*
 * Maps one row of agent settings into an AgentSettings: filter and date-range options, per-media
 * ACD types, lock values, and five JSON arrays of chosen dispositions, clusters, spams, priorities
 * and sentiments. The loggedInUsers flag, fixed for each instance, decides whether the tenant and
 * user ids come from the row or the tenant id comes from the constructor. Any exception raised
 * while mapping is logged and wrapped in an SQLException, so callers catch a single checked type.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.model.AgentSettings;
import com.syratec.foundation.utility.JSONUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AgentSettingsRowMapper implements RowMapper<AgentSettings> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentSettingsRowMapper.class);
    /**
     * When true, the row must carry tenantId and id columns, and the row's tenantId overrides the
     * constructor value.
     */
    private final boolean loggedInUsers;
    /**
     * Tenant id applied to every row when loggedInUsers is false. It is -1 when the one-argument
     * constructor is used.
     */
    private final Long tenantId;

    /**
     * Passes -1 as the tenant id, so rows mapped without loggedInUsers all get tenant -1.
     */
    public AgentSettingsRowMapper(boolean loggedInUsers) {
        this(loggedInUsers, -1L);
    }

    public AgentSettingsRowMapper(boolean loggedInUsers, Long tenantId) {
        this.loggedInUsers = loggedInUsers;
        this.tenantId = tenantId;
    }


    public AgentSettings mapRow(ResultSet rs, int rowNum) throws SQLException {
        AgentSettings agentSettings = new AgentSettings();

        try {

            agentSettings.setFIFO(rs.getBoolean("isFIFO"));
            // Set first as a default, and replaced just below when loggedInUsers is true. For
            // example, with tenantId 42 and loggedInUsers false, every row gets tenant 42 and no
            // user id is set.
            agentSettings.setTenantId(tenantId);
            if(loggedInUsers) {
                agentSettings.setTenantId(rs.getLong("tenantId"));
                agentSettings.setUserId(rs.getLong("id"));
            }

            agentSettings.setDateRangeStart(rs.getLong("daterangeStart"));
            agentSettings.setDateRangeEnd(rs.getLong("daterangeEnd"));
            agentSettings.setProfileId(rs.getLong("profileId"));
            agentSettings.setRefreshRate(rs.getInt("refreshRate"));
            agentSettings.setDispositionId(rs.getLong("dispositionId"));
            agentSettings.setClusterId(rs.getLong("clusterId"));
            agentSettings.setIsSpam(rs.getInt("isSpam"));
            agentSettings.setIsSentiment(rs.getInt("isSentiment"));
            agentSettings.setPriority(rs.getInt("priority"));
            agentSettings.setIncludeMine(rs.getInt("includeMine"));
            agentSettings.setLockByDate(rs.getLong("lockByDate"));
            agentSettings.setAutoLock(rs.getInt("autoLock"));
            agentSettings.setSortInfluence(rs.getInt("sortInfluence"));
            // The JSON selections arrive as text columns and are converted by
            // JSONUtil.getJSONArray before being stored.
            agentSettings.setDispositions(JSONUtil.getJSONArray(rs.getString("dispositions")));
            agentSettings.setClusters(JSONUtil.getJSONArray(rs.getString("clusters")));
            agentSettings.setSpams(JSONUtil.getJSONArray(rs.getString("spams")));
            agentSettings.setPriorities(JSONUtil.getJSONArray(rs.getString("priorities")));
            agentSettings.setSentiments(JSONUtil.getJSONArray(rs.getString("sentiments")));
            agentSettings.setChatACDtype(rs.getInt("chatACDtype"));
            agentSettings.setEmailACDtype(rs.getInt("emailACDtype"));
            agentSettings.setSocialACDtype(rs.getInt("socialACDtype"));
            agentSettings.setOnlineWorkitemACDtype(rs.getInt("onlineWorkitemACDtype"));
            agentSettings.setOfflineWorkitemACDtype(rs.getInt("offlineWorkitemACDtype"));
            agentSettings.setCaseACDtype(rs.getInt("caseACDtype"));
            agentSettings.setSMSACDtype(rs.getInt("smsACDtype"));
            agentSettings.setLockByUserId(rs.getLong("lockByUserId"));
            agentSettings.setProfilesString(rs.getString("profiles"));

        } catch (Exception e) {
            LOGGER.error("Processing result set Exception", e);
            // The exception is wrapped rather than rethrown as is, so a runtime error from a
            // setter or a JSON conversion also surfaces as an SQLException, with the original kept
            // as its cause.
            throw new SQLException("Processing result set Exception", e);
        }
        return agentSettings;

    }

}
