/*
 * Holds one key-value custom field of an interaction and converts between it and org.json objects
 * with "key" and "value" entries. parseFields builds a list from such an array, toJSON writes one
 * field back, and addOmniVariable appends a marked entry straight into a caller's array.
 * isTitleField picks out fields whose key reads as a title or subject.
 */
package com.syratec.agentconsole.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single custom field in an interaction
 */
public class CustomField {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomField.class);

    public static final String OMNI_GROUP = "Omni.";

    private static final String VALUE = "value";

    private String key;
    private String value;

    public CustomField(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null only if building the object throws, after logging the exception.
     */
    public JSONObject toJSON() {
        try {
            JSONObject customFieldJSON = new JSONObject();
            customFieldJSON.put("key", getKey());
            customFieldJSON.put(VALUE, getValue());
            return customFieldJSON;
        } catch (Exception e) {
            LOGGER.error("Exception", e);
        }
        return null;
    }

    /**
     * Uses a case-insensitive substring test, so keys like "Ticket Title" or "SUBJECT" match, and
     * a null key never matches.
     */
    public boolean isTitleField() {
    	if (this.key == null) {
    		return false;
    	}
		LOGGER.debug("CUSTOM FIELD: isTitleField [{}]",this.key);
    	if (this.key.toLowerCase().contains("title")) {
    		return true;
    	}
    	if (this.key.toLowerCase().contains("subject")) {
    		return true;
    	}
    	return false;
    }

    /**
     * Null input gives null, and an empty array gives an empty list. If any element lacks "key" or
     * "value", getString throws and the whole call returns null rather than a partial list.
     */
    public static List<CustomField> parseFields(JSONArray customFieldsJSON) {

        if (customFieldsJSON == null) {
            return null;
        }

        try {
            int len = customFieldsJSON.length();
            List<CustomField> lvListOfCustomFields = new LinkedList<>();
            for (int i = 0; i < len; i++) {
            	String lvKey = customFieldsJSON.getJSONObject(i).getString("key");
            	String lvValue = customFieldsJSON.getJSONObject(i).getString(VALUE);
            	CustomField customField = new CustomField(lvKey, lvValue);
            	LOGGER.debug("CUSTOM FIELD:  KEY[{}]",lvKey);
            	lvListOfCustomFields.add(customField);
            }
            return lvListOfCustomFields;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
        return null;
    }

    /**
     * Adds to the given array in place, prefixing the key with OMNI_GROUP and setting "analyze" to
     * "1", so key "score" becomes "Omni.score". A null array is ignored.
     */
    public static void addOmniVariable(JSONArray customFieldsJSON, String key, Object object) {

        if (customFieldsJSON == null) {
            return;
        }

        try {
            JSONObject omniVariable = new JSONObject();
            omniVariable.put("analyze", "1");
            omniVariable.put("key", OMNI_GROUP + key);
            omniVariable.put(VALUE, object);
            customFieldsJSON.put(omniVariable);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

    }
}
