/*
 * Lazily created singleton that resolves a tenant id to the host, port and schema of its customer
 * database and caches the result. A cache miss looks up the tenant's info, runs one query against
 * the main database through a DAO for that tenant, and fills in credentials from configuration.
 * Entries are capped at 1000 and expire after a configured number of seconds.
 */
package com.syratec.db.vcc;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.DBCredential;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.model.DBHostInfoRowMapper;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.db.util.DBAppContextUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a given tenant it locates and returns host info for the Customer DB Server
 */
public final class VccHostInfoManager {
	private final static Logger LOG = LoggerFactory.getLogger(VccHostInfoManager.class);

	private final LoadingCache<Long, DBHostInfo> dbHostInfoMap;

	private final static int MAXIMUM_CACHE_ENTRIES = 1000;

	private VccHostInfoManager() {
		LOG.debug("Creating VccHostInfoManager...");

		// The refresh interval is read from DBAccessConfig once, when the cache is built, so later
		// config changes do not alter it for this singleton.
		this.dbHostInfoMap = CacheBuilder.newBuilder()
				.concurrencyLevel(4)
				.maximumSize(MAXIMUM_CACHE_ENTRIES)
				.expireAfterWrite(DBAppContextUtil.getDBAccessConfig().getF9HostRefreshInSecond(), TimeUnit.SECONDS)
				.build(new CacheLoader<Long, DBHostInfo>() {
					@Override
					public DBHostInfo load(Long key) {
						return newDBHostInfo(key);
					}
				});
	}

	/**
	 * The holder class is initialized on the first getInstance call, which builds the cache once
	 * under class-initialization locking.
	 */
	private static final class SingletonHolder {
		static final VccHostInfoManager INSTANCE = new VccHostInfoManager();
	}

	public static VccHostInfoManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public DBHostInfo getDBHostInfo(long tenantId) {
		return getCachedEntry(tenantId);
	}

	private DBHostInfo newDBHostInfo(long tenantId) {

		Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);

		// the customer host info is queried directly from vcc_main
		DBHostInfo dbHostInfo = getCustDBHostInfoFromMainVccDB(five9TenantInfo);

		return dbHostInfo;
	}

	private DBHostInfo getCustDBHostInfoFromMainVccDB(Five9TenantInfo f9TenantInfo) {

		LOG.debug("getCustDBHostInfoFromMainVccDB:  tenantId[{}]  ", f9TenantInfo.getTenantId());

		DBHostInfo dbHostCorrectInfo = null;
		IDBAccessService databaseSvc = DBAppContextUtil.getDBAccessService();

		// try-with-resources closes the DAO whether the query succeeds or throws.
		try (F9JdbcDao f9jdbcDao = databaseSvc.getVccMainDao(f9TenantInfo.getTenantId())) {

			// The tenant name is bound as the only parameter and matched against d.name.
			// DBHostInfoRowMapper maps the selected host, port and db_name columns.
			String sqlQuery = "SELECT   dbs.host as host,     dbs.port as port,       p.db_name           FROM tenant as p inner join account as a on a.id = p.account_fk  inner join extents as e on e.account_fk = a.id   inner join partition_domains as pd on pd.partition_fk = p.id   inner join domain as d on d.id = pd.domain_fk   left join contact as c on c.id = a.contact_fk   left join domain_host primary_domain_host on primary_domain_host.id=d.domain_host_fk  left join host as primary_host on primary_domain_host.host_fk=primary_host.id  left join domain_host as dh on dh.id =   case when d.bkp_domain_host_fk is null  then d.domain_host_fk when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1   when o.timestamp_ms is null then 1    else -1  end from ha_operations as o    inner join ha_operation_domains as od on od.operation_fk = o.id    inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk  where od.domain_fk = d.id order by o.timestamp_ms desc limit 1   ), 1) = 1     then d.domain_host_fk else d.bkp_domain_host_fk   end   left join host as h   on h.id = dh.host_fk   left join provider as pr   on pr.id = h.provider_fk  left join data_source as ds on ds.name = p.ds_name  left join primary_db_server as pdbs   on pdbs.db_server_fk = ds.primary_db_server_fk  left join db_server as dbs   on (dbs.id = pdbs.db_server_fk  or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1)   )    and dbs.data_center_fk = pr.data_center_fk   WHERE e.flags & ( 7 << 41) > 0 AND  d.name = ?";

			dbHostCorrectInfo = f9jdbcDao.queryForObject(sqlQuery, new Object[]{f9TenantInfo.getName()}, new DBHostInfoRowMapper());

			if(dbHostCorrectInfo != null) {
				DBAccessConfig dbConfig = DBAppContextUtil.getDBAccessConfig();
				// Credentials come from the configured primary user and password, not from the
				// query row, so every resolved host uses the same login.
				dbHostCorrectInfo.setCredential(new DBCredential(dbConfig.getF9PrimaryUser(), dbConfig.getF9PrimaryPassword()));
			}

			LOG.debug("Adding new db host info to cache - tenantId[{}] hostInfo: {}", f9TenantInfo.getTenantId(), dbHostCorrectInfo);

		} catch (Exception e) {
			LOG.error("getCustDBHostInfoFromMainVccDB:  tenantInfo[{}]- cannot locate: {}", f9TenantInfo, e.getMessage(), e);
			// The exception is logged and rethrown. Because it is thrown inside the cache loader,
			// callers of get receive it as UncheckedExecutionException, which getCachedEntry here
			// does not catch.
			throw e;
		}
		return dbHostCorrectInfo;
	}

	public DBHostInfo getCachedEntry(Long key) {
		try {
			// A null load result makes the cache throw InvalidCacheLoadException. That exception
			// is caught here and turned into null, so a missing host yields null and nothing is
			// cached for it.
			return dbHostInfoMap.get(key);
		} catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}
}
