/*
 * Builds an Agent from one row of an agent query, copying identity, role, token, message,
 * external-id and per-media capacity columns. When the constructor flag asks for it, the mapper
 * also parses a JSON groups column into the agent's group list and raw array. The flag is fixed
 * for each mapper instance, so the query must select a groups column whenever the flag is true.
 * Column read failures in mapRow are logged and rethrown, but failures inside group parsing are
 * only logged.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.util.Utilities;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AgentRowMapper implements RowMapper<Agent> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentRowMapper.class);
	/**
	 * Set at construction. When false, the groups column is never read, so queries without that
	 * column can use this mapper.
	 */
	private boolean includeGroups = false;

	public AgentRowMapper(boolean includeGroups) {
		this.includeGroups = includeGroups;
	}

	public Agent mapRow(ResultSet rs, int rowNum) throws SQLException {
		Agent agent = new Agent();
		try {
			agent.setId(rs.getLong("id"));
			agent.setEmail(rs.getString("email"));
			agent.setFname(rs.getString("fname"));
			agent.setLname(rs.getString("lname"));
			agent.setRole(rs.getInt("role"));
			agent.setURLimage(rs.getString("URLimage"));
			agent.setTenantId(rs.getLong("tenantId"));
			agent.setLoginStatus(rs.getLong("loginStatus"));
			// Any positive showProfiles value, such as 2, turns profiles on. Zero, a negative
			// value or SQL NULL (read as 0) turns them off.
			if (rs.getInt("showProfiles") > 0) {
				agent.setShowProfiles(true);
			} else {
				agent.setShowProfiles(false);
			}
			agent.setAccessToken(rs.getString("accessToken"));
			agent.setAccessTokenTTL(rs.getInt("accessTokenTTL"));
			agent.setTelligentUsername(rs.getString("username"));
			agent.setWelcomeChatMessage(rs.getString("chatWelcomeMessage"));
			agent.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
			agent.setFive9UserId(rs.getLong("five9userId"));
			
			// Capacity limits for each media type. SQL NULL reads as 0.
			agent.setMaxChats(rs.getInt("maxChat"));
			agent.setMaxEmails(rs.getInt("maxEmail"));
			agent.setMaxSocial(rs.getInt("maxSocial"));
			agent.setMaxOnlineWorkitem(rs.getInt("maxOnlineWorkitem"));
			agent.setMaxOfflineWorkitem(rs.getInt("maxOfflineWorkitem"));
			agent.setMaxCases(rs.getInt("maxCase"));			
			agent.setMaxSMSs(rs.getInt("maxSMS"));
			
			agent.setChatName(rs.getString("chatName"));
			agent.setExternalUserId(rs.getString("externalUserId"));
			agent.setExternalId(rs.getString("externalId"));
			agent.setRightNowChatId(rs.getLong("rightNowChatId"));

			if (includeGroups) {
				setGroups(rs, agent);
			}
			// Runs after setGroups, so the logged group ids reflect any groups parsed from the
			// row.
			LOGGER.debug("AgentRowMapper::setGroups() TenantId[{}] userId[{}] Groups[{}] ExternalUserId[{}] loaded successfuly ", agent.getTenantId(), agent.getId(), agent.getListOfGroupsId(), agent.getExternalUserId());

		} catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
			throw e;
		}

		return agent;

	}

	/**
	 * Parses the groups column as a JSON array. A null column leaves the agent's groups untouched.
	 * A malformed array, or a failure in Utilities.extractAgentGroups, is logged and swallowed, so
	 * the row still maps, just without groups.
	 */
	private void setGroups(ResultSet rs, Agent agent) {
		try {
			String groups = rs.getString("groups");
			if (groups != null) {
				JSONArray groupsJSONArray = new JSONArray(rs.getString("groups"));
				agent.setListOfGroups(Utilities.extractAgentGroups(groupsJSONArray));
				agent.setGroups(groupsJSONArray);
			}
		} catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
		}
	}

}
