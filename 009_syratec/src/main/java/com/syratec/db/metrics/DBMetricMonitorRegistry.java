package com.syratec.db.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/*
 * The registry has the following metrics defined for the:
 * 1. Number of active, idle and waiting connections of the pool
 * 2. Number of queries executed by the service
 * 3. Time taken to execute a query
 * 
 * Metric names:
 * 1. db.connections "db.connections.active", "db.connections.idle", "db.connections.waitcount"
 * 2. "db.query"
 * 3. db.timer.connection "db.timer.connection.executionTime"
 * 
 * Percentiles : "db.timer.connection.executionTime" 
 * metric stores the following percentiles: 0.5 (50th percentile) and 0.95 (95th percentile) of the execution time.
 * 
 * Also metric data is stored against the following dimensions/tags
 * "tenant", "db", "type" and "pool"
 * 
 */

@Service("meterRegistry")
public class DBMetricMonitorRegistry {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DBMetricMonitorRegistry.class);
	
	ConcurrentMap<DBKey, Counter> incQueries = new ConcurrentHashMap<DBKey, Counter>();
	
	private ConcurrentMap<Long, Timer> connectionWaitTimers = new ConcurrentHashMap<Long, Timer>();
	
	@Autowired
	private MeterRegistry meterRegistry;
	
	@Autowired
	private Environment environment;
	
	/**
	 * Private, so only the container creates the single "meterRegistry" bean. The fields are
	 * injected after construction.
	 */
	private DBMetricMonitorRegistry(){
	}
	
	/**
	 * Only an exact "true", which is also the default when the property is absent, keeps db
	 * meters. Any other value denies every meter.
	 */
	@Bean
	public MeterRegistryCustomizer<MeterRegistry> dbAccessMeterRegistryCustomizer() {
		
	    return registry -> {
	    	try {
	    		String registerMetrics = environment.getProperty("db.enableMetrics", "true");
	    		if("true".equals(registerMetrics)) {
	    			// Filters apply in order and the first accept or deny decides. Db-prefixed
	    			// meters therefore pass here before the deny catches everything else.
	    			registry.config().meterFilter(acceptString("db"))
	    			.meterFilter(MeterFilter.deny());
	    		} else {
	    			registry.config().meterFilter(MeterFilter.deny());
	    		}
	    	} catch (Exception e) {
	    		// Failures are only logged, so startup goes on.
	    		LOGGER.error("Error at DB metric customizer :{}", e);
	    	}
	    };
	}
	
	public void removeMetrics() {
		//First remove the query metric, then timers
		removeMetrics(incQueries);
		removeMetrics(connectionWaitTimers);
	}
	
	/**
	 * The values must be Meters. Gauges from initMetrics are not held in these maps, so they stay
	 * registered. After the clear, the next lookup registers a fresh meter.
	 */
	public void removeMetrics(ConcurrentMap<?, ?> map) {
		Collection<?> meters = map.values();
		for(Object m : meters) {
			meterRegistry.remove((Meter)m);
		}
		map.clear();
	}
	
	public MeterRegistry getRegistryInstance() {
		return meterRegistry;
	}
	
	/**
	 * This is a plain prefix test, so any name starting with "db", such as "dbpool", is admitted
	 * too.
	 */
	public MeterFilter acceptString(String prefix) {
		return MeterFilter.accept(id -> {
			return id.getName().startsWith(prefix);
		});
	}
	
	/**
	 * Keeps one counter per DBKey of dbType, tenantId and connType. Errors are logged and never
	 * reach the caller.
	 */
	public void incQueries(String dbType, long tenantId, String connType) {
		try {
			incQueries.computeIfAbsent(new DBKey(dbType, tenantId, connType), k -> {
				return Counter.builder("db.query").description("Total number of queries executed by the service")
			    			.tag("db", dbType)
			    			.tag("type", connType)
			    			.tag("tenant", Long.toString(tenantId))
			    			.register(meterRegistry);
			  }).increment();
		} catch(Exception e) {
			LOGGER.error("Error while incrementing the query counter :{}", e);
		}
	}
	
	/**
	 * Keeps one timer per tenant id, shared across db types. Returns null if creation fails, so
	 * callers must check for it.
	 */
	public Timer getQueryExecutionTimers(long tenantId) {
		try {
			return connectionWaitTimers.computeIfAbsent(tenantId, k -> {
				return Timer.builder("db.timer.connection.executionTime").description("Time taken to execute a query")
		    			.publishPercentiles(new double[] {0.5, 0.95})
		    			.tag("tenant", Long.toString(tenantId))
		    			.register(meterRegistry);
		  });
		} catch(Exception e) {
			LOGGER.error("Error while fetching DBTimer :{}", e);
			return null;
		}
	}
	
	/**
	 * Registers three gauges for the connections of the pool
	 * @param pool the connection pool to observe
	 * @param name the pool tag value
	 */
	public void initMetrics(ConnectionPool pool, String name) {
		try {
			Gauge.builder("db.connections.active", pool, ConnectionPool::getActive).description("The total number of active connections")
			.tag("pool", name)
			.register(meterRegistry);
			Gauge.builder("db.connections.idle", pool, ConnectionPool::getIdle)
			.tag("pool", name)
			.description("The current number of idle connections").register(meterRegistry);
			Gauge.builder("db.connections.waitcount", pool, ConnectionPool::getWaitCount)
			.tag("pool", name)
			.description("The current number of threads waiting for connections").register(meterRegistry);
		} catch(Exception e) {
			LOGGER.error("Error during initMetrics:{}", e);
		}
	}
}
