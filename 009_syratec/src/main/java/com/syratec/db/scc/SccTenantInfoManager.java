/*
 * Keeps two lazily filled, size-bounded caches over the tenant database: one maps tenant id to
 * tenant info, the other domain id to tenant id. A lookup by domain first resolves the tenant id
 * through the second cache, then reads the info through the first, so a cold lookup can run two
 * queries. On a miss, a loader takes a read DAO from the access service, runs one DBQuery query
 * and closes the DAO. Both caches share an expiry read from the access config when the singleton
 * is first built, so that config must be ready before the first getInstance call.
 */
package com.syratec.db.scc;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.ICacheableMap;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.model.Five9TenantInfoRowMapper;
import com.syratec.db.query.DBQuery;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SccTenantInfoManager implements ICacheableMap<Long, Five9TenantInfo> {
    private static final Logger LOG = LoggerFactory.getLogger(SccTenantInfoManager.class);

    /**
     * The cap applies to each cache separately; past it, the cache evicts entries.
     */
    private final static int maxNumOfEntry = 1000;

    /**
     * Static, but assigned in the private constructor, so these fields are only set after the
     * first getInstance call.
     */
    private static LoadingCache<Long, Five9TenantInfo> tenantInfoMap;
    private static LoadingCache<Long, Long> domainIdToTenantIdMap;
    private static long expiredSeconds;

    private SccTenantInfoManager() {
        LOG.debug("Creating SccTenantInfoManager...");
        // Read once; later config changes do not alter the expiry of caches already built.
        expiredSeconds = DBAppContextUtil.getDBAccessConfig().getRefreshWithNewTenantInSecond();
        // Entries expire a fixed time after loading, not after last access. With 300 seconds, for
        // example, a changed tenant row may stay stale for up to five minutes.
        tenantInfoMap = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(maxNumOfEntry)
                .expireAfterWrite(expiredSeconds, TimeUnit.SECONDS)
                .build(new CacheLoader<Long, Five9TenantInfo>() {
                    @Override
                    public Five9TenantInfo load(Long key) {
                        return newTenantInfo(key);
                    }
                });

        domainIdToTenantIdMap = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(maxNumOfEntry)
                .expireAfterWrite(expiredSeconds, TimeUnit.SECONDS)
                .build(new CacheLoader<Long, Long>() {
                    @Override
                    public Long load(Long key) {
                        return newDomainInfo(key);
                    }
                });
    }

    /**
     * The JVM initialises this holder, and so builds the instance, on the first getInstance call;
     * class initialisation makes that thread-safe.
     */
    private static class SingletonHolder {
        public static SccTenantInfoManager INSTANCE = new SccTenantInfoManager();
    }

    public static SccTenantInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Five9TenantInfo getTenantInfo(long tenantId) {
        return getCachedEntry(tenantId);
    }

    public Five9TenantInfo getTenantInfoByDomainId(long domainId) {
        // If the domain lookup fails, -1 is passed on, and the tenant cache then tries to load
        // tenant -1.
        return getTenantInfo(getTenantIdByDomainId(domainId));
    }

    public Long getTenantIdByDomainId(long domainId) {
        try {
            return domainIdToTenantIdMap.get(domainId);
        } catch (ExecutionException e) {
            LOG.error(String.format("Exception in retrieving domainId[%s]", domainId), e);
            return -1L; //just return invalid id
        }
    }

    private Long newDomainInfo(long domainId) {
        return getTenantIdByDomainIdFromSccDB(domainId);
    }

    private Five9TenantInfo newTenantInfo(long tenantId) {
        return getTenantInfoFromSccDB(tenantId);
    }

    private Five9TenantInfo getTenantInfoFromSccDB(long tenantId) {
        LOG.debug("getTenantInfoFromSccDB:  tenantId[{}]  ", tenantId);

        IDBAccessService databaseSvc = DBAppContextUtil.getDBAccessService();
        Five9TenantInfo ti = null;
        // try-with-resources closes the DAO whether the query succeeds or throws. The exception is
        // logged and rethrown, so the cache load fails and nothing is stored.
        try (F9JdbcDao f9jdbcDao = databaseSvc.getSccDao(tenantId, DBConnType.READ_CONN)) {
            ti = f9jdbcDao.queryForObject(DBQuery.QRY_TENANTS_INFO, new Object[]{tenantId},
                    new Five9TenantInfoRowMapper());
            LOG.debug("Adding new tenant info to cache - expiredSecond[{}] tenantId[{}] tenantInfo: {}", expiredSeconds, tenantId, ti);
        } catch (Exception ex) {
            LOG.error("Exception in getTenantInfoFromSccDB for tenantId[{}]: {}", tenantId, ex.toString());
            throw ex;
        }
        return ti;

    }

    private Long getTenantIdByDomainIdFromSccDB(long domainId) {
        LOG.debug("getTenantIdByDomainIdFromSccDB:  domainId[{}]  ", domainId);

        IDBAccessService databaseSvc = DBAppContextUtil.getDBAccessService();
        Long tenantId = null;
        // No tenant is known yet at this point, so -1L is passed as the tenant id when taking the
        // DAO.
        try (F9JdbcDao f9jdbcDao = databaseSvc.getSccDao(-1L, DBConnType.READ_CONN)) {
            // Maps the matched row's id column to a Long.
            tenantId = f9jdbcDao.queryForObject(DBQuery.QRY_TENANTID_BY_DOMAINID, new Object[]{domainId},
                    (rs, rowNum) -> rs.getLong("id"));
            LOG.debug("Adding new domain info to cache - tenantId: {}", tenantId);
        } catch (Exception ex) {
            LOG.error("Exception in getTenantIdByDomainIdFromSccDB for domainId[{}]: {}", domainId, ex.toString());
            throw ex;
        }
        return tenantId;
    }

    @Override
    public Five9TenantInfo getCachedEntry(Long key) {
        try {
            // On a miss, this loads through newTenantInfo; concurrent gets for the same key wait
            // on that single load.
            return tenantInfoMap.get(key);
        } catch (ExecutionException e) {
            LOG.error("Exception in retrieving tenant info for tenantId[{}]", key);
            // Unlike the domain lookup, a failure here is rethrown unchecked rather than replaced
            // by a placeholder value.
            throw new RuntimeException(e);
        }
    }
}
