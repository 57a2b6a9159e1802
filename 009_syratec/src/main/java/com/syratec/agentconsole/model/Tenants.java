/*
 * Static lookups that translate tenant, user, group and profile ids between the SCC and VCC
 * numbering and fetch tenant flags, names and wallboard totals. Each call fetches TenantsService,
 * SCCDataService, IDConvertor or SccTenantInfoManager afresh and holds no state of its own. The
 * get methods backed by IDConvertor pass arguments straight through, while the id and group-name
 * lookups through SCCDataService first return -1, or an empty string for the name, when any
 * argument is null; tenant-flag methods treat an unknown tenant as false.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tenants {

    private static final Logger LOGGER = LoggerFactory.getLogger(Tenants.class);

    /**
     * Returned by getVCCDomainId when no tenant is found; other methods use the literal -1L for
     * the same purpose.
     */
    private static final long UNKNOWN_ID = -1L;

    private Tenants() {}


    /**
     * Returns the SCC-assigned user id associated with the WorkedById field of the given
     * interaction for the given tenant, or {@code -1} if either argument is null.
     *
     * @param tenantId tenant identifier
     * @param interactionId interactionId
     * @return the user id or {@code -1}
     */
    public static Long getSCCUserIdFromInteractionId(Long tenantId, String interactionId) {
        // Starts at -1 so the null-argument path returns it unchanged; otherwise the service's
        // result replaces it, whatever it is.
        Long userId = -1L;
        if (interactionId == null || tenantId == null) {
            return userId;
        }
        userId = SccAppContextUtil.getService(SCCDataService.class).getWorkedById(tenantId, interactionId);
        return userId;
    }

    public static boolean isExternalRoutingEnabled(Long tenantId) {
        Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
        // Short-circuits on a null tenant, so an unknown tenant id reads as disabled instead of
        // throwing.
        final boolean enabled = tenant != null && tenant.isExternalRoutingEnabled();
        LOGGER.trace("External routing is enabled: {}", enabled);
        return enabled;
    }

    public static boolean isEnableFreedomGetItems(Long tenantId) {
        Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
        final boolean enabled = tenant != null && tenant.isEnableFreedomGetItems();
        LOGGER.trace("Freedom GetItems is enabled: {}", enabled);
        return enabled;
    }

    public static Long getVCCDomainId(Long tenantId) {
        Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
        // The tenant's primitive domain id is boxed on return; an unknown tenant yields
        // UNKNOWN_ID.
        return tenant != null ? tenant.getFive9domainId() : UNKNOWN_ID;
    }

    public static Long getSCCUserId(Long tenantId, Long five9UserId) {
        // No null check here, unlike loadSCCUserId; null arguments go straight to IDConvertor.
        final Long sccUserId = IDConvertor.getInstance().getSCCUserId(tenantId, five9UserId);
        LOGGER.trace("VCC userId[{}] to SCC userId[{}]", five9UserId, sccUserId);
        return sccUserId;
    }

    public static Long loadSCCUserId(Long tenantId, Long five9UserId) {
        if (five9UserId == null || tenantId == null) {
            return -1L;
        }
        return SccAppContextUtil.getService(SCCDataService.class).getSCCUserId(tenantId, five9UserId);
    }

    public static Long getVCCUserId(Long tenantId, Long userId) {
        final Long vccUserId = IDConvertor.getInstance().getVCCUserId(tenantId, userId);
        LOGGER.trace("SCC userId[{}] to VCC userId[{}]", userId, vccUserId);
        return vccUserId;
    }

    public static Long loadVCCUserId(Long tenantId, Long userId) {
        if (userId == null || tenantId == null) {
            return -1L;
        }
        return SccAppContextUtil.getService(SCCDataService.class).getVCCUserId(tenantId, userId);
    }

    public static Long getSCCTenantId(Long domainId) {
        if (domainId == null) {
            return -1L;
        }

        try {
            // A null from the lookup and any exception both end as -1; exceptions are logged, not
            // rethrown, so callers must test for -1 themselves.
            Long result = SccTenantInfoManager.getInstance().getTenantIdByDomainId(domainId);
            return result != null ? result.longValue():-1L;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return -1L;
    }

    /**
     * Like getSCCUserId, no null guard; the VCC skill id and the resulting SCC group id are logged
     * at trace level.
     */
    public static Long getSCCGroupId(Long tenantId, Long five9GroupId) {
        final Long sccGroupId = IDConvertor.getInstance().getSCCGroupId(tenantId, five9GroupId);
        LOGGER.trace("VCC skillId[{}] to SCC groupId[{}]", five9GroupId, sccGroupId);
        return sccGroupId;
    }

    public static Long loadSCCGroupId(Long tenantId, Long five9GroupId) {
        if (five9GroupId == null || tenantId == null) {
            return -1L;
        }

        return SccAppContextUtil.getService(SCCDataService.class).getSCCGroupId(tenantId, five9GroupId);
    }

    public static Long loadVCCGroupId(Long tenantId, Long groupId) {
        if (groupId == null || tenantId == null) {
            return -1L;
        }
        return SccAppContextUtil.getService(SCCDataService.class).getVCCGroupId(tenantId, groupId);
    }

    /**
     * Despite the get prefix this behaves like the load methods: a null guard returning -1, then a
     * SCCDataService lookup.
     */
    public static Long getVCCProfileId(Long tenantId, Long profileId) {

        if (profileId == null || tenantId == null) {
            return -1L;
        }

        return SccAppContextUtil.getService(SCCDataService.class).getVCCProfileId(tenantId, profileId);
    }

    public static Long getSCCProfileId(Long tenantId, Long five9ProfileId) {

        if (five9ProfileId == null || tenantId == null) {
            return -1L;
        }

        return SccAppContextUtil.getService(SCCDataService.class).getSCCProfileId(tenantId, five9ProfileId);
    }

    public static Map<Long, WallboardTotals> getWallboardGroupTotals(Long tenantId) {

        // The VCC flag is passed on to loadGroupTotals as its mode argument.
        boolean mode = SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId);
        Map<Long, WallboardTotals> lvMapOfGroups = new HashMap<>();
        List<WallboardTotals> groupTotals = SccAppContextUtil.getService(SCCDataService.class).loadGroupTotals(tenantId, mode);

        for (WallboardTotals element : groupTotals) {
            // Rows with an id of zero or less are dropped from the map.
            if (element.getId() > 0) {
                WallboardTotals lvWallboardTotals = lvMapOfGroups.get(element.getId());
                if (lvWallboardTotals == null) {
                    lvWallboardTotals = element;
                    lvMapOfGroups.put(element.getId(), lvWallboardTotals);
                } else {
                    // Duplicate ids fold into the first row seen for that id, which is mutated in
                    // place: rows for id 7 with chat inQueue 2 and then 3 leave one entry whose
                    // chat inQueue is 5.
                    lvWallboardTotals.merge(element);
                }
            }
        }

        return lvMapOfGroups;
    }

    public static String getGroupName(Long tenantId, Long groupId) {
        if (groupId == null || tenantId == null) {
            // Null arguments give an empty string rather than a service call.
            return "";
        }
        return SccAppContextUtil.getService(SCCDataService.class).getGroupName(tenantId, groupId);
    }

    public static String getTenantName(Long tenantId) {
        Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
        // An unknown tenant gives an empty string, but a known tenant whose name was never set
        // gives null.
        final String name = tenant != null ? tenant.getName() : "";
        LOGGER.trace("Tenant name of {} is {}", tenantId, name);
        return name;
    }

    public static boolean isVccTenant(Long tenantId) {
        return SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId);
    }

}
