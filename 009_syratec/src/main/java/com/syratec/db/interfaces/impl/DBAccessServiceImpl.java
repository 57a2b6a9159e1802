/*
 * Spring service that builds a new DAO on each call, pairing a tenant id and connection type with
 * the JDBC template from the matching data source manager. SCC lookups require a connection type,
 * while both VCC lookups are fixed to the write connection. Each failure is logged with the tenant
 * id and rethrown unchanged.
 */
package com.syratec.db.interfaces.impl;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.dao.SccJdbcDao;
import com.syratec.db.dao.VccCustJdbcDao;
import com.syratec.db.dao.VccMainJdbcDao;
import com.syratec.db.exception.NullConnectionTypeException;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sccDBAccessService")
public class DBAccessServiceImpl implements IDBAccessService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DBAccessServiceImpl.class);

	@Autowired
	IDataSourceSvcMgrs dataSourceManagers;

	@Override
	public F9JdbcDao getSccDao(long tenantId, DBConnType connectionType) {

		LOGGER.debug("Retrieving SCC Jdbc DAO for tenantId={} connType={}", tenantId, connectionType);

        // This check runs before any manager lookup, so a null type fails at once with
        // NullConnectionTypeException and never reaches getTemplate.
        if (connectionType == null)
        {
			NullConnectionTypeException ex = new NullConnectionTypeException("Null connection type");
			LOGGER.error("The required parameter 'connectionType' cannot be null for tenantId={}",tenantId, ex);

			throw ex;
		}
        
		try {
			IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(IDataSourceSvcMgrs.DaoType.SCC);
			return new SccJdbcDao(dataSourceSvcMgr.getTemplate(tenantId, connectionType), tenantId, connectionType);
		} catch (Exception ex) {
			LOGGER.error("Could not retrieve SCC Jdbc DAO for tenantId={}", tenantId, ex);
			// The exception is rethrown as is; the catch only adds the log entry, so callers still
			// see the original exception type.
			throw ex;
		}

	}

	/**
	 * SCC has the single primary database, which holds the shared and the per-tenant tables.
	 */
	@Override
	public F9JdbcDao getSccMainDao(long tenantId, DBConnType connectionType) {
		// The main and customer lookups both resolve to getSccDao, so tenant 7 gets a new
		// SccJdbcDao over the same SCC template whichever one is called.
		return getSccDao(tenantId, connectionType);
	}

	@Override
	public F9JdbcDao getSccCustomerDao(long tenantId, DBConnType connectionType) {
		return getSccDao(tenantId, connectionType);
	}

	@Override
	public F9JdbcDao getVccCustomerDao(long tenantId) {

		LOGGER.debug("Retrieving VCC customer Jdbc DAO for tenantId={}", tenantId);

		try {
			IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(IDataSourceSvcMgrs.DaoType.VCC_CUSTOMER);
			// VCC managers are always asked for the write connection; there is no way to request a
			// read connection through these methods.
			DBConnType connType = DBConnType.WRITE_CONN;
			return new VccCustJdbcDao(dataSourceSvcMgr.getTemplate(tenantId, connType), tenantId, connType);

		} catch (Exception ex) {
			LOGGER.error("Could not retrieve VCC customer Jdbc DAO for tenantId={}", tenantId, ex);
			throw ex;
		}
	}

	@Override
	public F9JdbcDao getVccMainDao(long tenantId) {

		LOGGER.debug("Retrieving VCC Main Jdbc DAO for tenantId={}", tenantId);

		try {
			IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(IDataSourceSvcMgrs.DaoType.VCC_MAIN);
			DBConnType connType = DBConnType.WRITE_CONN;
			return new VccMainJdbcDao(dataSourceSvcMgr.getTemplate(tenantId, connType), tenantId, connType);

		} catch (Exception ex) {
			LOGGER.error("Could not retrieve VCC main Jdbc DAO for tenantId={}", tenantId, ex);
			throw ex;
		}
	}

}
