package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

public interface IDBAccessService {
	
	/**
	 * Returns the Provider of SCC DB Access for the given tenantId as a wrapper for {@link F9JdbcDao}
	 * @param tenantId {@link Long}
	 * @return F9JdbcDao {@link F9JdbcDao}
	 * @param connectionType {@link DBConnType}
	 */
	F9JdbcDao getSccDao(long tenantId, DBConnType connectionType);

	/**
	 * The SCC tables shared by all tenants; pass {@link F9JdbcDao#UNKNOWN_TENANT} when no tenant applies.
	 */
	F9JdbcDao getSccMainDao(long tenantId, DBConnType connectionType);

	/**
	 * The SCC tables of the given tenant.
	 */
	F9JdbcDao getSccCustomerDao(long tenantId, DBConnType connectionType);


	/**
	 * No connection type is taken; the shown implementation always uses a write connection.
	 */
	F9JdbcDao getVccCustomerDao(long tenantId);
	
	F9JdbcDao getVccMainDao(long tenantId);

}
