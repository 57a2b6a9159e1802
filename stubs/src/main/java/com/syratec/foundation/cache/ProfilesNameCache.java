// Stand-in for the foundation's cache of profile (campaign) names, read from the SCC database's profiles table.
package com.syratec.foundation.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public final class ProfilesNameCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilesNameCache.class);
    private static final ProfilesNameCache INSTANCE = new ProfilesNameCache();

    private final Map<String, String> namesByKey = new ConcurrentHashMap<>();

    private ProfilesNameCache() {
    }

    public static ProfilesNameCache getInstance() {
        return INSTANCE;
    }

    /** The profile's name, or null when the profile is unknown or the database can't be read. */
    public String getProfileName(Long tenantId, long profileId) {
        String key = tenantId + ":" + profileId;
        String name = namesByKey.get(key);
        if (name != null) {
            return name;
        }
        try {
            JdbcTemplate jdbcTemplate = SccAppContextUtil.getApplicationContext().getBean("sccJdbcTemplate", JdbcTemplate.class);
            List<String> names = jdbcTemplate.queryForList("SELECT name FROM profiles WHERE tenantId=? AND id=?",
                    String.class, tenantId, profileId);
            name = names.isEmpty() ? null : names.get(0);
        } catch (DataAccessException e) {
            LOGGER.error("Could not read the name of profile {} of tenant {}", profileId, tenantId, e);
        }
        if (name != null) {
            namesByKey.put(key, name);
        }
        return name;
    }
}
