// Stand-in for the foundation's null-safe org.json helpers: a missing, null or unconvertible value gives the default.
package com.syratec.foundation.utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The trailing boolean of the longer forms is "quiet": when false, a value that can't be converted is logged. */
public final class JSONUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtil.class);

    private JSONUtil() {
    }

    private static Object get(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        Object value = json.opt(key);
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /** A number, or text holding one; null otherwise. */
    private static Number toNumber(Object value, String key, boolean quiet) {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            if (!quiet) {
                LOGGER.debug("Value of {} is not a number: {}", key, value);
            }
            return null;
        }
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null, false);
    }

    public static String getString(JSONObject json, String key, String def) {
        return getString(json, key, def, false);
    }

    public static String getString(JSONObject json, String key, String def, boolean quiet) {
        Object value = get(json, key);
        return value == null ? def : value.toString();
    }

    public static Long getLong(JSONObject json, String key) {
        return getLong(json, key, null, false);
    }

    public static Long getLong(JSONObject json, String key, Long def) {
        return getLong(json, key, def, false);
    }

    public static Long getLong(JSONObject json, String key, Long def, boolean quiet) {
        Number number = toNumber(get(json, key), key, quiet);
        return number == null ? def : Long.valueOf(number.longValue());
    }

    public static int getInt(JSONObject json, String key) {
        return getInt(json, key, 0, false);
    }

    public static int getInt(JSONObject json, String key, int def) {
        return getInt(json, key, def, false);
    }

    public static int getInt(JSONObject json, String key, int def, boolean quiet) {
        Number number = toNumber(get(json, key), key, quiet);
        return number == null ? def : number.intValue();
    }

    public static Integer getInteger(JSONObject json, String key) {
        return getInteger(json, key, null, false);
    }

    public static Integer getInteger(JSONObject json, String key, Integer def, boolean quiet) {
        Number number = toNumber(get(json, key), key, quiet);
        return number == null ? def : Integer.valueOf(number.intValue());
    }

    /** true or false, also as text. */
    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        Object value = get(json, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null && ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))) {
            return Boolean.parseBoolean(value.toString());
        }
        return def;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return getJSONObject(json, key, false);
    }

    public static JSONObject getJSONObject(JSONObject json, String key, boolean quiet) {
        Object value = get(json, key);
        if (value != null && !(value instanceof JSONObject) && !quiet) {
            LOGGER.debug("Value of {} is not a JSON object: {}", key, value);
        }
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONObject getJSONObjectByIndex(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static Long getLongByIndex(JSONArray array, int index, Long def) {
        Number number = array == null ? null : toNumber(array.opt(index), "[" + index + "]", false);
        return number == null ? def : Long.valueOf(number.longValue());
    }

    /** The array written in the text; an empty array for null, blank or malformed text. */
    public static JSONArray getJSONArray(String text) {
        if (text == null || text.isBlank()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            LOGGER.warn("Not a JSON array: {}", text);
            return new JSONArray();
        }
    }

    /** The array under key, also when it is held as text; null when absent or not an array. */
    public static JSONArray getJSONArrayFromString(JSONObject json, String key) {
        Object value = get(json, key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String && !((String) value).isBlank()) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException e) {
                LOGGER.debug("Value of {} is not a JSON array: {}", key, value);
            }
        }
        return null;
    }

    /** The value under key of each object in the array, where present. */
    public static List<String> getStringList(JSONArray array, String key) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String value = getString(array.optJSONObject(i), key);
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /** The numbers in the array; entries that are not numbers are left out. */
    public static Long[] convertToLongsArray(JSONArray array) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Long value = getLongByIndex(array, i, null);
            if (value != null) {
                list.add(value);
            }
        }
        return list.toArray(new Long[0]);
    }

    /** The JSON text of the value, or null for null. */
    public static String convertToJSONString(Object value) {
        return value == null ? null : JSONObject.valueToString(value);
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.isEmpty();
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.isEmpty();
    }
}
