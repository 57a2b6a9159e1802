/*
 * Static helpers for chat transcripts and for key/value lists held in JSON arrays. Transcript
 * settings come from ProfileOptions, and the stored transcript data is loaded through
 * SCCDataService by item id. The key helpers treat each array element as an object with "key" and
 * "value" fields, match keys without regard to case, and act only on the first match.
 * convert2JSONArray turns stored text into such an array.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatProfileUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatProfileUtil.class);

    private ChatProfileUtil() {

    }

    /**
     * Copies the three transcript settings from the profile's options into a new
     * TranscriptProfileInfo.
     */
    public static TranscriptProfileInfo getTranscriptProfileInfo(Long tenantId, long profileId) {
        TranscriptProfileInfo transcriptProfile = new TranscriptProfileInfo();

        ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
        transcriptProfile.setSendChatToCustomer(profileOptions.getSendChatToCustomer());
        transcriptProfile.setSendChatEmailAddresses(profileOptions.getSendChatEmailAddresses());
        transcriptProfile.setEnableCustomerRequestChatTranscript(profileOptions.isEnableCustomerRequestChatTranscript());

        return transcriptProfile;
    }

    @SuppressWarnings("nls")
    public static TranscriptFulldata getChatTranscriptData(String chatId, long tenantId) {
        String query = "SELECT profileId, replyData, fullData from socialitemsdata WHERE id = ?";

        // Returns null when no row exists; otherwise the result is stamped with the chat id and
        // tenant, which the query itself does not select.
        TranscriptFulldata data = SccAppContextUtil.getService(SCCDataService.class).getTranscriptFulldata(tenantId, query, chatId);

        if (data != null) {
            data.setSocialItemId(chatId);
            data.setTenantId(tenantId);
        }

        return data;
    }

    /*
     * Returns the value of the first item whose key matches (case-insensitive), or an empty string
     */
	public static String getValueByKey (JSONArray jsonList, String key) {
		
		String value = "";
		int c = jsonList.length();
		
		for(int i = 0; i < c; i++) {
			
			// Elements that are not JSON objects come back null and are skipped; items without a
			// "key" compare as "".
			JSONObject item = JSONUtil.getJSONObjectByIndex(jsonList, i);

			if (item == null) {
				continue;
			}

			String kVal = JSONUtil.getString(item, "key", "", false);
			
			if (kVal.equalsIgnoreCase(key)) {
				return JSONUtil.getString(item, "value", "", false);
			}
		}
		
		return value;
	}
	
    /*
     * Replaces the value of the first item whose key matches (case-insensitive)
     */
    public static void changeValueByKey(JSONArray jsonList, String key, String value) {

        try {
            int c = jsonList.length();

            for (int i = 0; i < c; i++) {

                JSONObject item = JSONUtil.getJSONObjectByIndex(jsonList, i);

                if (item == null) {
                    continue;
                }

                String kVal = JSONUtil.getString(item, "key", "", false);

                if (kVal.equalsIgnoreCase(key)) {
                    item.put("value", value);
                    break;
                }
            }
        } catch (JSONException e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Renames the first matching item's "key" to value, keeping its "value" field; for example key
     * "email" and value "mail" turns {"key":"Email","value":"x"} into {"key":"mail","value":"x"}.
     */
    public static void changeKeyByKey(JSONArray jsonList, String key, String value) {

        try {
            int c = jsonList.length();

            for (int i = 0; i < c; i++) {

                JSONObject item = JSONUtil.getJSONObjectByIndex(jsonList, i);

                if (item == null) {
                    continue;
                }

                String kVal = JSONUtil.getString(item, "key", "", false);

                if (kVal.equalsIgnoreCase(key)) {
                    item.put("key", value);
                    break;
                }
            }
        } catch (JSONException e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Accepts either an array or a single value: text not starting with "[" is wrapped, so {"a":1}
     * becomes [{"a":1}]. Null input gives null, and text that fails to parse is logged and also
     * gives null.
     */
    public static JSONArray convert2JSONArray(String data) {
        String parseData = data;
        JSONArray jsonList = null;
        if (parseData != null && !parseData.startsWith("[")) {
            parseData = String.format("[%s]", parseData);
        }
        try {
            if (parseData != null) {
                jsonList = new JSONArray(parseData);
            }
        } catch (JSONException e) {
            LOGGER.error("Failed to parse the specified JSON string: {}", parseData, e);
        }
        return jsonList;
    }
}
