/*
 * Base DAO that rewrites String arguments of insert and varargs update before they reach
 * F9JdbcDao. Each character outside the Basic Multilingual Plane becomes U+FFFD. Arguments of
 * other types pass through untouched. Queries, update(sql) and execute are not filtered.
 */
package com.syratec.db.dao;

import com.syratec.db.util.DBConnType;

import java.util.Arrays;

import org.springframework.jdbc.support.KeyHolder;

public abstract class Utf4bFilterF9JdbcDao extends F9JdbcDao {

    protected Utf4bFilterF9JdbcDao(F9JdbcTemplate jdbcTemplate, long tenantId, DBConnType connType) {
        super(jdbcTemplate, tenantId, connType);
    }

    @Override
    public KeyHolder insert(String sql, Object[] args) {
        Object[] filteredArgs = Utf4bFilterF9JdbcDao.replaceUtf4b(args);
        return super.insert(sql, filteredArgs);
    }

    @Override
    public int update(String sql, Object... args) {
        Object[] filteredArgs = Utf4bFilterF9JdbcDao.replaceUtf4b(args);
        return super.update(sql, filteredArgs);
    }

    private static Object[] replaceUtf4b(Object[] args) {
        // Builds a new array, so the caller's args stay as they were. null elements are not
        // Strings and pass through. The args array itself must be non-null.
        return Arrays.stream(args).map(
                obj -> obj instanceof String ? Utf4bFilterF9JdbcDao.replaceUtf4b((String)obj) : obj).
                toArray();
    }


    // Replaces each surrogate pair (4-byte UTF-8 character) with U+FFFD
    private static String replaceUtf4b(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            if (Character.isSurrogate(value.charAt(i))) {
                if (Character.isHighSurrogate(value.charAt(i))) {
                    sb.append('\uFFFD');
                }
            } else {
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }

}
