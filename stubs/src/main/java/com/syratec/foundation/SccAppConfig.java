// Stand-in for the foundation settings node: typed look-ups with defaults over the Spring properties under one prefix.
package com.syratec.foundation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

public class SccAppConfig {

    private final ConfigurableEnvironment environment;
    private final String prefix;

    public SccAppConfig(ConfigurableEnvironment environment, String prefix) {
        this.environment = environment;
        this.prefix = prefix;
    }

    public String getString(String key) {
        return environment.getProperty(prefix + key);
    }

    public String getString(String key, String def) {
        return environment.getProperty(prefix + key, def);
    }

    public int getInt(String key) {
        String value = getString(key);
        if (value == null) {
            throw new IllegalStateException("Setting " + prefix + key + " is missing");
        }
        return Integer.parseInt(value.trim());
    }

    public int getInt(String key, int def) {
        String value = getString(key);
        return value == null || value.isBlank() ? def : Integer.parseInt(value.trim());
    }

    public long getLong(String key, long def) {
        String value = getString(key);
        return value == null || value.isBlank() ? def : Long.parseLong(value.trim());
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key);
        return value == null || value.isBlank() ? def : Boolean.parseBoolean(value.trim());
    }

    /** A comma separated list or a JSON array. */
    public List<String> getStringList(String key, List<String> def) {
        String value = getString(key);
        if (value == null || value.isBlank()) {
            return def;
        }
        List<String> list = new ArrayList<>();
        if (value.trim().startsWith("[")) {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } else {
            for (String item : value.split(",")) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /** The nested group {@code name}, or null when no setting lies under it. */
    public SccAppConfig getHMObject(String name) {
        String nested = prefix + name + ".";
        for (var source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource) {
                for (String property : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    if (property.startsWith(nested)) {
                        return new SccAppConfig(environment, nested);
                    }
                }
            }
        }
        return null;
    }
}
