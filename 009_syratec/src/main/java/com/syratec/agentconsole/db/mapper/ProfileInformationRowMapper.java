/*
 * Builds a ProfileInformation from one profile row. The id and name go through the constructor;
 * then social-account tokens, handle and user ids, last-check and last-message timestamps, and
 * several integer feature flags are set one by one. A read failure is logged and rethrown, so a
 * caller never receives a partly filled profile.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.db.model.ProfileInformation;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ProfileInformationRowMapper implements RowMapper<ProfileInformation> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProfileInformationRowMapper.class);

	public ProfileInformation mapRow(ResultSet rs, int rowNum) throws SQLException {

		// Assigned once "id" and "name" have been read.
		ProfileInformation profileInformation = null;
		// Any failure while reading a column is logged and passed on to the caller.
		try {
			profileInformation = new ProfileInformation(rs.getLong("id"), rs.getString("name"));
			profileInformation.setTwitterAccesstoken(rs.getString("twitterAccesstoken"));
			// This column label must match the query's output exactly as written; a mismatch makes
			// getString throw, and the profile is not returned.
			profileInformation.setTwitterAccessTokenSecrect(rs.getString("twitterAccessTokenSecrect"));
			profileInformation.setFacebookAccesstoken(rs.getString("facebookAccesstoken"));
			profileInformation.setFbFanPageAccessToken(rs.getString("fbFanPageAccessToken"));
			profileInformation.setFbHandleName(rs.getString("fbHandleName"));
			// Timestamp columns such as fbLastCheck are read as longs, so SQL NULL becomes 0.
			profileInformation.setFbLastCheck(rs.getLong("fbLastCheck"));
			profileInformation.setCustomSource(rs.getString("customSource"));
			profileInformation.setFbUserId(rs.getString("fbUserId"));
			profileInformation.setFbLastComment(rs.getLong("fbLastComment"));
			profileInformation.setFbLastDirectMessage(rs.getLong("fbLastDirectMessage"));
			// Flags are kept as ints rather than booleans, so any stored value, including values
			// other than 0 and 1, passes through unchanged.
			profileInformation.setFanpageEnabled(rs.getInt("fanpageEnabled"));
			profileInformation.setASenable(rs.getInt("aSenable"));
			profileInformation.setAShistoricalAgeForAgentMatchInDays(rs.getInt("aShistoricalAgeForAgentMatchInDays"));
			profileInformation.setFacebookDirectMessages(rs.getInt("facebookDirectMessages"));
			profileInformation.setFacebookFanPageDirectMessages(rs.getInt("facebookFanPageDirectMessages"));
			profileInformation.setFacebookDirectMessagesLastMsgTime(rs.getLong("facebookDirectMessagesLastMsgTime"));
		} catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
			throw e;
		}

		// Not null on a normal return, because any failed read leaves through the rethrow above.
		return profileInformation;

	}

}
