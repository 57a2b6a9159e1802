/*
 * Holds the tuning settings for a connection pool, each starting from a default set in the field
 * declarations at the end of the class. Callers override single values through the setters before
 * reading them back through the getters. Boolean properties use get-prefixed getters, not
 * is-prefixed ones.
 */
package com.syratec.db.model;

public class DSPropertyInfo {
	
	public boolean getTestWhileIdle() {
		return testWhileIdle;
	}
	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}
	public boolean getTestOnBorrow() {
		return testOnBorrow;
	}
	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}
	public boolean getTestOnReturn() {
		return testOnReturn;
	}
	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}
	public int getValidationInterval() {
		return validationInterval;
	}
	public void setValidationInterval(int validationInterval) {
		this.validationInterval = validationInterval;
	}
	public int getValidationIntervalTimeout() {
		return validationIntervalTimeout;
	}
	public void setValidationIntervalTimeout(int validationIntervalTimeout) {
		this.validationIntervalTimeout = validationIntervalTimeout;
	}
	
	public int getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}
	public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}
	
	public boolean getRemoveAbandoned() {
		return removeAbandoned;
	}
	public void setRemoveAbandoned(boolean removeAbandoned) {
		this.removeAbandoned = removeAbandoned;
	}
	public boolean getLogAbandoned() {
		return logAbandoned;
	}
	public void setLogAbandoned(boolean logAbandoned) {
		this.logAbandoned = logAbandoned;
	}
	public boolean getFairQueue() {
		return fairQueue;
	}
	public void setFairQueue(boolean fairQueue) {
		this.fairQueue = fairQueue;
	}
	
	/**
	 * There is no setter for this property, so every instance returns "SELECT 1".
	 */
	public String getValidationQuery() {
		return validationQuery;
	}
	
	public boolean getJmxEnabled() {
		return jmxEnabled;
	}
	public void setJmxEnabled(boolean jmxEnabled) {
		this.jmxEnabled = jmxEnabled;
	}
	
	public int getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}
	public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}
	
	/**
	 * With the defaults this gives "[ jmxEnabled:true, testWhileIdle:true, testOnBorrow:true,
	 * testOnReturn:false, validationInterval:3000, ...]", with a space after the opening bracket.
	 * It stops at fairQueue and leaves out removeAbandonedTimeout and validationQuery.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(" jmxEnabled:").append(getJmxEnabled());
		sb.append(", testWhileIdle:").append(getTestWhileIdle());
		sb.append(", testOnBorrow:").append(getTestOnBorrow());
		sb.append(", testOnReturn:").append(getTestOnReturn());
		sb.append(", validationInterval:").append(getValidationInterval());
		sb.append(", validationIntervalTimeout:").append(getValidationIntervalTimeout());
		sb.append(", minEvictableIdleTimeMillis:").append(getMinEvictableIdleTimeMillis());
		sb.append(", timeBetweenEvictionRunsMillis:").append(getTimeBetweenEvictionRunsMillis());
		sb.append(", removeAbandoned:").append(getRemoveAbandoned());
		sb.append(", logAbandoned:").append(getLogAbandoned());
		sb.append(", fairQueue:").append(getFairQueue());
		sb.append("]");
		return sb.toString();
	}			
	public int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}
	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}
	/**
	 * These initializers run for every new instance before any setter can be called, so an
	 * instance nobody configures reports exactly these values.
	 */
	private boolean jmxEnabled = true;
	private boolean testWhileIdle = true;
	private boolean testOnBorrow = true;
	private boolean testOnReturn = false;
	private int validationInterval = 3000;
	private int validationIntervalTimeout = -1;
	/**
	 * Going by the Millis suffix, 30000 is 30 seconds, the same value that
	 * timeBetweenEvictionRunsMillis defaults to below.
	 */
	private int minEvictableIdleTimeMillis = 30000;
	private int timeBetweenEvictionRunsMillis = 30000;
	private int removeAbandonedTimeout = 60;
	/**
	 * Defaults to true, so removeAbandoned comes with the 60 held in removeAbandonedTimeout above
	 * and with logAbandoned also set to true.
	 */
	private boolean removeAbandoned = true;
	private boolean logAbandoned = true;
	private boolean fairQueue = true;
	private String validationQuery = "SELECT 1";
}
