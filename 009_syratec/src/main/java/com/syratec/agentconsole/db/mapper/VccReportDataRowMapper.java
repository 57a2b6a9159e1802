/*
 * Converts one query row into a VccReportData record. It copies ids and media types, scales
 * second-based times to milliseconds, and derives sentiment, customer name, from/to addresses and
 * end time. It then extracts an email subject or a chat question and cuts each to its column
 * limit. Two values fixed per instance, bNewEmail and toEmail, switch the address and
 * response-time handling. Failures are logged but not rethrown, so a bad row can come back partly
 * filled; setDisposition likewise swallows its own errors.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.model.Five9TenantData;
import com.syratec.agentconsole.type.VccReportData;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.text.common.MediaType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class VccReportDataRowMapper implements RowMapper<VccReportData> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VccReportDataRowMapper.class);

    /**
     * Maximum lengths applied by trimString. Longer text is cut, not rejected; a 300-character
     * subject, for example, keeps its first 255 characters.
     */
    private final static int CHAT_QUESTION_LENGTH = 255;
    private final static int EMAIL_SUBJECT_LENGTH = 255;
    private final static int CUSTOMER_NAME_LENGTH = 250;

    /**
     * When true, the response time equals the start time, the from address is the profile name and
     * the to address is the first address in toEmail.
     */
    private boolean bNewEmail = false;
    private String toEmail;

    public VccReportDataRowMapper(boolean bNewEmail, String toEmail) {
        this.bNewEmail = bNewEmail;
        this.toEmail = toEmail;
    }

    public VccReportData mapRow(ResultSet rs, int rowNum) throws SQLException {

        VccReportData data = null;
        try {

            data = new VccReportData();
            data.profileId = rs.getLong("profileId");
            data.parentId = rs.getString("parentId");
            data.mediaType = rs.getInt("mediaType");
            data.submediaType = rs.getInt("submediaType");

            data.mediaSource = rs.getInt("analyticsProvider");

            data.authorId = rs.getString("personId");
            // The user id is copied only when workedById is greater than 1. For 0 or 1, userId is
            // left unassigned.
            if (rs.getLong("workedById") > 1) {
                data.userId = rs.getLong("five9userid");
            }

            data.campaignId = rs.getLong("five9ProfileId");
            data.skillId = rs.getLong("five9SkillId");

            // Row times are in seconds and are scaled to milliseconds, so 1700 becomes 1700000.
            // SQL NULL gives 0.
            data.startTime = rs.getLong("startTime") * 1000;
            data.assignedTime = rs.getLong("assignedTime") * 1000;
            if (bNewEmail) {
                data.responseTime = data.startTime;
            } else {
                data.responseTime = rs.getLong("resDate") * 1000;
            }
            data.fcrTime = rs.getLong("FARP") * 1000;
            data.progressTime = rs.getLong("lastDispositionId") * 1000;
            // Email rows always report the source Email; other media types take the row's source
            // column.
            data.source = (data.mediaType == MediaType.EMAIL.getId()) ? "Email" : rs.getString("source");

            data.external_id = rs.getString("external_id");

            // Sentiment stays neutral unless positive is 1. Negative is checked only when positive
            // is not 1, so a row with both set counts as positive.
            data.sentiment = Five9TenantData.SENTIMENT_NEUTRAL;

            int sentimentScore = rs.getInt("positive");
            if (sentimentScore == 1) {
                data.sentiment = Five9TenantData.SENTIMENT_POSITIVE;
            } else {
                sentimentScore = rs.getInt("negative");
                if (sentimentScore == 1) {
                    data.sentiment = Five9TenantData.SENTIMENT_NEGATIVE;
                }
            }

            data.customer_name = rs.getString("customerName");
            // A null or blank customerName, such as three spaces, falls back to authorAccount.
            // Either result is then cut to 250 characters.
            if (data.customer_name == null || data.customer_name.trim().length() == 0) {
                data.customer_name = rs.getString("authorAccount");
            }
            data.customer_name = trimString(data.customer_name, CUSTOMER_NAME_LENGTH);

            String profileName = rs.getString("profileName");

            if (bNewEmail) {
                data.from_address = profileName;
                data.to_address = Utilities.getFirstEmailFromToList(toEmail);
            } else {
                // A non-blank sender email becomes the from address; otherwise customerEmail is
                // used. In both branches the profile name is the to address.
                String senderEmail = rs.getString("senderEmail");
                if (senderEmail != null && senderEmail.trim().length() > 0) {
                    data.from_address = senderEmail;
                    data.to_address = profileName;
                } else {
                    data.from_address = rs.getString("customerEmail");
                    data.to_address = profileName;
                }
            }

            // Must run before the end-time step below, which copies dispositionTime.
            setDisposition(rs, data);

            long wasResponded = rs.getLong("wasResponded");
            // Responded rows end at the disposition time, which is the current clock time when the
            // row had none. All other rows get endTime 0.
            if (wasResponded > 0) {
                data.endTime = data.dispositionTime;
            } else {
                data.endTime = 0;
            }

            data.previewEngaged = rs.getInt("previewEngaged");
            data.previewOffer = rs.getInt("previewOffer");
            data.decisionTime = rs.getLong("decisionTime") * 1000;

            if (data.mediaType == MediaType.EMAIL.getId()) {
                data.emailSubject = rs.getString("title");
                data.emailSubject = trimString(data.emailSubject, EMAIL_SUBJECT_LENGTH);
            } else {
                String replyData = rs.getString("socialitemsdata_replydata");
                // A JSON error in the reply data is caught by mapRow's handler; the record then
                // returns without a chat question.
                data.chatQuestion = findChatQuestion(replyData);
                data.chatQuestion = trimString(data.chatQuestion, CHAT_QUESTION_LENGTH);
            }

        } catch (Exception e) {
            LOGGER.error("Processing result set Exception", e);
        }

        return data;
    }

    /**
     * Returns null unchanged; only strings longer than len are cut to their first len characters.
     */
    private String trimString(String value, int len) {
        if (value != null && value.length() > len) {
            return value.substring(0, len);
        }
        return value;
    }

    /**
     * Scans a JSON array of key/value objects and returns the value of the first entry keyed
     * Question or Omni.question. It returns null when nothing matches or the input is null or
     * empty. A missing key, a non-object element, or a non-string key or value throws here.
     */
    private String findChatQuestion(String replyData) {
        String chatQuestion = null;
        if (replyData != null && !StringUtils.isEmpty(replyData)) {
            JSONArray array = new JSONArray(replyData);
            JSONObject obj;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.get(i);
                String key = (String) obj.get("key");
                if ("Question".equals(key) || "Omni.question".equals(key)) {
                    chatQuestion = (String) obj.get("value");
                    break;
                }
            }
        }
        return chatQuestion;
    }

    /**
     * Reads the disposition time, id and unified flag. A disposition time of 0 is replaced with
     * the current clock time in milliseconds. Errors are logged and swallowed, so mapRow
     * continues, and fields not yet read keep their earlier values.
     */
    private void setDisposition(ResultSet rs, VccReportData data) {

        try {
            data.dispositionTime = rs.getLong("dispositionTime") * 1000;
            if (data.dispositionTime == 0) {
                data.dispositionTime = System.currentTimeMillis();
            }

            data.dispositionId = rs.getLong("dispositionId");
            data.isUnifiedDisposition = rs.getBoolean("isUnifiedDisposition");
        } catch (Exception e) {
            LOGGER.error("Processing result set Exception", e);
        }
    }


}
