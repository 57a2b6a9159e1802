/*
 * Describes one database endpoint as host, port and database name, plus an optional credential and
 * the time in milliseconds when the instance was built. Instances come from a jdbc:mysql URL, from
 * the three parts (with or without a credential), or as a copy of another instance. Equality and
 * hashing look only at host, port and name, so two instances that differ in credential or
 * timestamp are equal and land in the same map slot.
 */
package com.syratec.db.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBHostInfo {
	
	private static final Pattern CONNECTION_URL_PATTERN = Pattern.compile("^jdbc:mysql://(.*?):(.*?)/(.*?)$");
	
	private String dbHostName;
	private String dbPort;
	private String dbName;
	/**
	 * Set to the current time by every constructor except the no-argument one, and not used in
	 * equals or hashCode.
	 */
	private long ts;
	
	private DBCredential credential;
	
	public DBHostInfo() {
	}
	
	public DBHostInfo(String connectionURL) {
		Matcher matcher = CONNECTION_URL_PATTERN.matcher(connectionURL);
		// On a URL that does not match, host, port and name stay null, yet the timestamp is still
		// set.
		if(matcher.find()) {
			this.dbHostName = matcher.group(1);
			this.dbPort = matcher.group(2);
			this.dbName = matcher.group(3);
		}
		ts = System.currentTimeMillis();
	}

	public DBHostInfo(String dbHostName, String port, String dbName) {
		this.dbHostName = dbHostName;
		this.dbPort = port;
		this.dbName = dbName;
		ts = System.currentTimeMillis();
	}
	
	public DBHostInfo(String dbHostName, String port, String dbName, DBCredential credential) {
		this(dbHostName, port, dbName);
		this.credential = credential;
	}
	
	/**
	 * A non-null credential is handed to the DBCredential copy constructor, so the copy does not
	 * share the source's credential object.
	 */
	public DBHostInfo(DBHostInfo hostInfo) {
		this(hostInfo.getDbHostName(), hostInfo.getPort(), hostInfo.getDbName(), 
		hostInfo.getCredential()!= null ? new DBCredential(hostInfo.getCredential()): null);
		ts = System.currentTimeMillis();
	}	
	
	public String getDbName() {
		return dbName;
	}

	public void setDbName(String name) {
		this.dbName = name;
	}

	public String getDbHostName() {
		return dbHostName;
	}

	public void setDbHostName(String host) {
		this.dbHostName = host;
	}

	public String getPort() {
		return dbPort;
	}

	public void setPort(String port) {
		this.dbPort = port;
	}
	
	public DBCredential getCredential() {
		return credential;
	}

	public void setCredential(DBCredential credential) {
		this.credential = credential;
	}

	public long getTS() {
		return this.ts;
	}
	
	@Override
	public String toString() {
		// Shows only the credential's user name, or a placeholder text when no credential is set.
		return String.format("[host:%s, port:%s, dbName:%s, userName:%s, ts:%d]", dbHostName, dbPort, dbName, 
		credential != null ? credential.getUserName() : "no userName found!", ts);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same three fields that equals compares, with a null field adding 0, so equal
		// instances always hash alike.
		result = prime * result + ((dbHostName == null) ? 0 : dbHostName.hashCode());
		result = prime * result + ((dbPort == null) ? 0 : dbPort.hashCode());
		result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof, so an instance of a subclass with the same host, port and name also
		// counts as equal.
		if (!(obj instanceof DBHostInfo))
			return false;
		DBHostInfo other = (DBHostInfo) obj;
		if (dbHostName == null) {
			if (other.dbHostName != null)
				return false;
		} else if (!dbHostName.equals(other.dbHostName))
			return false;
		if (dbPort == null) {
			if (other.dbPort != null)
				return false;
		} else if (!dbPort.equals(other.dbPort))
			return false;
		if (dbName == null) {
			if (other.dbName != null)
				return false;
		} else if (!dbName.equals(other.dbName))
			return false;
		return true;
	}
}
