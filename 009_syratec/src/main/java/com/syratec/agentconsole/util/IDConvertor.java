/*
 * Translates ids between the SCC and VCC numbering schemes for tenants, users, skills and groups,
 * and profiles and campaigns, keeping every successful answer in memory. Tenant ids use flat maps.
 * The other kinds first fetch or create an inner map for the tenant, then look up the id inside
 * it. Every lookup goes through compute, which calls a loader in Tenants or Profiles only when the
 * cache misses, and returns NULL_ID instead of null. The static toSccUserId and toVccUserId hand
 * out per-tenant operators that call back into the singleton.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.model.Profiles;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.foundation.utility.MapUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public class IDConvertor {

    /**
     * The holder class is initialised only on the first getInstance call, so the single instance
     * is created lazily and exactly once, with thread safety coming from class initialisation.
     */
    private static class SingletonHolder {

        public static final IDConvertor INSTANCE = new IDConvertor();
    }

    /**
     * Sentinel that lookups return in place of null; compute never stores it in a cache.
     */
    public final static Long NULL_ID = -1L;

    /**
     * Holds one operator per tenant id, filled by toSccUserId and toVccUserId; each operator looks
     * ids up through the singleton on every call rather than holding any.
     */
    private static final Map<Long, UnaryOperator<Long>> TO_SCC_USER_ID = new ConcurrentHashMap<>();
    private static final Map<Long, UnaryOperator<Long>> TO_VCC_USER_ID = new ConcurrentHashMap<>();

    public static IDConvertor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //
    // per-tenant nested map structures
    //
    private final Map<Long, Long> sccTenantId2VccTenantId = new ConcurrentHashMap<>();
    private final Map<Long, Long> vccTenantId2SccTenantId = new ConcurrentHashMap<>();
    /**
     * The outer key is the tenant id and the inner map goes from one id to the other; an inner map
     * is created on the tenant's first lookup and nothing here removes it.
     */
    private final Map<Long, Map<Long, Long>> sccUserId2vccUserId = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, Long>> vccUserId2sccUserId = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, Long>> vccSkillId2sccGroupId = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, Long>> sccGroupId2vccSkillId = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, Long>> sccProfileId2vccCampaignId = new ConcurrentHashMap<>();

    private static Long maskNull(Long id) {
        return id != null
               ? id
               : NULL_ID;
    }

    private static Long unmaskNull(Long id) {
        return NULL_ID.equals(id)
               ? null
               : id;
    }

    /**
     * ConcurrentHashMap stores nothing when the mapping function returns null, and it rejects null
     * keys with a NullPointerException. Example: a loader answer of 42 is cached and returned from
     * then on. An answer of null or -1 becomes null, is not cached, reaches the caller as -1, and
     * the next call loads again.
     */
    private static Long compute(Long key, Map<Long, Long> cacheMap, UnaryOperator<Long> function) {
        return maskNull(cacheMap.computeIfAbsent(key, k -> unmaskNull(function.apply(k))));
    }

    public Long getVCCTenantId(Long tenantId) {
        return compute(tenantId, sccTenantId2VccTenantId, Tenants::getVCCDomainId);
    }

    public Long getSCCTenantId(Long domainId) {
        return compute(domainId, vccTenantId2SccTenantId, Tenants::getSCCTenantId);
    }

    public Long getVCCCampaignId(Long tenantId, Long sccProfileId) {
        final Map<Long, Long> mapOfProfileIdsInTenant = sccProfileId2vccCampaignId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return compute(sccProfileId, mapOfProfileIdsInTenant, id -> Profiles.getFive9ProfileIdFromSCCId(tenantId, id));
    }

    public Long getVCCUserId(Long tenantId, Long sccUserId) {
        final Map<Long, Long> mapOfUserIdsInTenant = sccUserId2vccUserId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return compute(sccUserId, mapOfUserIdsInTenant, id -> Tenants.loadVCCUserId(tenantId, id));
    }

    public Long getSCCUserId(Long tenantId, Long vccUserId) {
        final Map<Long, Long> mapOfUserIdsInTenant = vccUserId2sccUserId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return compute(vccUserId, mapOfUserIdsInTenant, id -> Tenants.loadSCCUserId(tenantId, id));
    }

    public Long getSCCGroupId(Long tenantId, Long vccSkillId) {
        final Map<Long, Long> mapOfVCCSkillIdsInTenant = vccSkillId2sccGroupId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return compute(vccSkillId, mapOfVCCSkillIdsInTenant, id -> Tenants.loadSCCGroupId(tenantId, id));
    }

    public Long getVCCSkillId(Long tenantId, Long sccGroupId) {
        final Map<Long, Long> mapOfGroupIdsInTenant = sccGroupId2vccSkillId.computeIfAbsent(tenantId, Utilities::createCacheAsConcurrentMap);
        return compute(sccGroupId, mapOfGroupIdsInTenant, id -> Tenants.loadVCCGroupId(tenantId, sccGroupId));
    }

    public static UnaryOperator<Long> toSccUserId(Long tenantId, boolean vccTenant) {
        // For a non-VCC tenant, ids pass through unchanged and nothing is cached.
        if (!vccTenant) {
            return UnaryOperator.identity();
        }

        return TO_SCC_USER_ID.computeIfAbsent(tenantId, tenantIdArg ->
                userId ->
                        getInstance().getSCCUserId(tenantIdArg, userId));
    }

    public static UnaryOperator<Long> toVccUserId(Long tenantId, boolean vccTenant) {
        if (!vccTenant) {
            return UnaryOperator.identity();
        }

        return TO_VCC_USER_ID.computeIfAbsent(tenantId, tenantIdArg ->
                userId ->
                        getInstance().getVCCUserId(tenantIdArg, userId));
    }
}
