/*
 * Base DAO that runs SQL through an F9JdbcTemplate for one tenant and connection type. Each public
 * insert, query, update and execute call first counts the query in the metrics registry, tagged
 * with the subclass's metric type, the tenant and the connection type. It then runs the template
 * call inside the tenant's query timer when the registry has one, or directly otherwise. Most
 * methods pass a failure and its SQL to the subclass's logException and rethrow it unchanged;
 * insert and query(sql, rowMapper) do not log on their own. Subclasses supply the logging and may
 * filter arguments by overriding insert and update.
 */
package com.syratec.db.dao;

import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.metrics.MetricDBType;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.Timer;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class F9JdbcDao implements AutoCloseable {

    /**
     * The tenant id of a DAO that serves no single tenant.
     */
    public static final long UNKNOWN_TENANT = -1L;

    protected final F9JdbcTemplate jdbcSupport;

    /**
     * Used as the metrics tag, as the key for the timer lookup and in subclass log messages;
     * UNKNOWN_TENANT (-1) marks a DAO that serves no single tenant.
     */
    protected final long tenantId;

    protected final DBConnType connType;

    private DBMetricMonitorRegistry registry;

    protected F9JdbcDao(F9JdbcTemplate jdbcSupport, long tenantId, DBConnType connType) {
        this.jdbcSupport = jdbcSupport;
        this.tenantId = tenantId;
        this.connType = connType;
        // Looked up once when the DAO is built and reused by every call, since each public path
        // reads it before running SQL.
        this.registry = DBAppContextUtil.getMeterRegistry();
    }

    public KeyHolder insert(final String sql, final Object[] args) {
        // The query is counted before it runs, so failed statements are counted as well.
        registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
        KeyHolder keyHolder = new GeneratedKeyHolder();
        Timer timer = registry.getQueryExecutionTimers(tenantId);
        // A null timer means the registry has no timer for this tenant, and the statement then
        // runs untimed.
        if (timer != null) {
            // The lambda fills keyHolder, so the generated keys are present once record returns.
            timer.record(() -> update(keyHolder, sql, args));
        } else {
            update(keyHolder, sql, args);
        }
        return keyHolder;
    }

    private void update(KeyHolder keyHolder, String sql, Object[] args) {
        jdbcSupport.update(connection -> {
            PreparedStatement ps =
                    connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                // JDBC parameter indexes start at 1, so args[0] binds to the first placeholder.
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, keyHolder);
    }

    /**
     * Returns the first mapped row, or null when there are none. Extra rows are not rejected: a
     * query returning three rows yields the first.
     */
    public <T> T queryForObject(final String sql, final RowMapper<T> rowMapper) {
        try {
            Collection<T> results = query(sql, rowMapper);
            return singleResult(results);
        } catch (Exception ex) {
            // Logging happens here because query(sql, rowMapper) has no handler of its own.
            handleException(ex, sql);
            // Rethrowing an Exception-typed variable compiles because the try block can only throw
            // unchecked exceptions.
            throw ex;
        }
    }

    public <T> T queryForObject(final String sql, final Object[] args, final RowMapper<T> rowMapper) {
        try {
            Collection<T> results = query(sql, args, rowMapper);
            return singleResult(results);
        } catch (Exception ex) {
            // query(sql, args, rowMapper) also calls handleException, so a failure raised there
            // reaches logException from both methods.
            handleException(ex, sql);
            throw ex;
        }

    }

    public <T> List<T> query(final String sql, final RowMapper<T> rowMapper) {
        registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
        Timer timer = registry.getQueryExecutionTimers(tenantId);
        if (timer != null) {
            return timer.record(() -> jdbcSupport.query(sql, rowMapper));
        }
        return jdbcSupport.query(sql, rowMapper);
    }

    public <T> List<T> query(final String sql, final Object[] args, final RowMapper<T> rowMapper) {
        try {
            registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.query(sql, args, rowMapper));
            }
            return jdbcSupport.query(sql, args, rowMapper);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> T query(final String sql, final Object[] args, final ResultSetExtractor<T> rse) {
        try {
            registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.query(sql, args, rse));
            }
            return jdbcSupport.query(sql, args, rse);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public int update(final String sql) {
        try {
            registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.update(sql));
            }
            return jdbcSupport.update(sql);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public int update(final String sql, final Object... args) {
        try {
            registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.update(sql, args));
            }
            return jdbcSupport.update(sql, args);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> T execute(ConnectionCallback<T> action) {
        try {
            registry.incQueries(MetricDBType.getConnectionType(getClass()).getString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.execute(action));
            }
            return jdbcSupport.execute(action);
        } catch (Exception ex) {
            // A connection callback has no SQL text, so logException receives null here.
            handleException(ex, null);
            throw ex;
        }
    }

    /**
     * A null or empty collection gives null. Otherwise the first element in iteration order is
     * returned, which for the List from query is the first row.
     */
    private <T> T singleResult(Collection<T> results) {
        int size = (results != null ? results.size() : 0);
        if (size == 0) {
            return null;
        }
        return results.iterator().next();
    }

    /**
     * Handle an exception thrown during execution.
     * @param ex   the thrown Exception or SQLException
     * @param sql  the sql query
     */
    private void handleException(final Exception ex, final String sql) {
        logException(ex, sql);
    }

    /**
     * Implementations get the failing exception and its SQL; the SQL is null for failures from
     * execute.
     */
    protected abstract void logException(Exception ex, final String sql);

    /**
     * Nothing is released: the template is passed in from outside, so try-with-resources on a DAO
     * leaves its connections and pool untouched.
     */
    @Override
    public void close() {
        //Do nothing
    }

    /**
     * F9JdbcTemplate.create builds this transaction template on the same DataSource as the JDBC
     * template, so DAO calls inside its callback share the transaction.
     */
    public TransactionTemplate getTransactionTemplate() {
        return jdbcSupport.getTransactionTemplate();
    }

}
