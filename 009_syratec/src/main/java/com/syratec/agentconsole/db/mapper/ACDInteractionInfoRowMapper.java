/*
 * Turns one JDBC result-set row into an ACDInteractionInfo by copying eight named columns into its
 * setters. As a Spring RowMapper, it is invoked once for each row of a query result.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.db.model.ACDInteractionInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ACDInteractionInfoRowMapper implements RowMapper<ACDInteractionInfo> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ACDInteractionInfoRowMapper.class);

	public ACDInteractionInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
		ACDInteractionInfo acdInteractionInfo = new ACDInteractionInfo();
		// Any read failure is logged and rethrown, so callers never get a partly filled object.
		try {
			// The id is read as text, while the skill, campaign and user keys below are numeric.
			acdInteractionInfo.setId(rs.getString("id"));
			// getLong and getInt return 0 for SQL NULL, so a missing skill, campaign or user id
			// reads as 0, not null.
			acdInteractionInfo.setSkillId(rs.getLong("skillId"));
			acdInteractionInfo.setCampaignId(rs.getLong("campaignId"));
			acdInteractionInfo.setMediaType(rs.getInt("mediatype"));
			acdInteractionInfo.setSubMediaType(rs.getInt("submediaType"));
			acdInteractionInfo.setInitialVideo(rs.getInt("initialVideo"));
			acdInteractionInfo.setStartTime(rs.getLong("startTime"));
			acdInteractionInfo.setUserId(rs.getLong("userId"));

		}catch(Exception e) {
			LOGGER.error("Processing result set Exception",e);
			// The caught exception is rethrown unchanged. The try only calls ResultSet getters and
			// setters, so this still fits the SQLException throws clause.
			throw e;
		}
		
		return acdInteractionInfo;

	}

}
