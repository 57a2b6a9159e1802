/*
 * Static helpers for interaction dispositions: they classify disposition IDs as system, SCC-custom
 * or VCC, translate SCC system dispositions to VCC codes when a tenant profile uses unified
 * dispositions, and write the disposition and its history through SCCDataService. SCCDataService
 * is looked up from the application context on each call rather than injected, so every method
 * that reaches the database needs that context to be available. Timestamps written to the database
 * are Unix seconds.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.DispositionType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for disposition requests.
 *
 */
public class DispositionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DispositionHandler.class);

    /**
     * VCC-side codes for the two SCC system dispositions that have a direct VCC counterpart; read
     * only by getSystemDispositionId.
     */
    private static final long VCC_DISPOSITION_DROPPED = -5L;
    private static final long VCC_DISPOSITION_SPAM = -43L;
    private static final Map<Long, Long> scc2vccSystemDispositionIds = new HashMap<>();
    /**
     * SCC system dispositions that getSystemDispositionId passes through unchanged even when
     * unified disposition is on.
     */
    private static final List<Long> sccSystemDispositionIds = Arrays.asList(
            DispositionType.DISPOSITION_CLOSED_IN_IVR.getId(),
            DispositionType.DISPOSITION_CLOSED_IN_ORACLE.getId(),
            DispositionType.DISPOSITION_CLOSED_IN_SALESFORCE.getId(),
            DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId(),
            DispositionType.DISPOSITION_PREVIEW_CHAT_WITHDRAW.getId(),
            DispositionType.DISPOSITION_SYSTEM_PURGED.getId(),
            DispositionType.DISPOSITION_OUTBOUND_EMAIL.getId(),
            DispositionType.DISPOSITION_SMS_SENT.getId(),
            DispositionType.DISPOSITION_SMS_DELIVERED.getId(),
            DispositionType.DISPOSITION_SMS_FAILED.getId(),
            DispositionType.DISPOSITION_SMS_UNKNOWN.getId(),
            DispositionType.DISPOSITION_SMS_OPTED_OUT.getId(),
            DispositionType.DISPOSITION_SMS_INVALID_PHONE.getId()
    );

    static {
        scc2vccSystemDispositionIds.put(DispositionType.DISPOSITION_DROPPED.getId(), VCC_DISPOSITION_DROPPED);
        scc2vccSystemDispositionIds.put(DispositionType.DISPOSITION_SPAM.getId(), VCC_DISPOSITION_SPAM);
    }

    private DispositionHandler() {
        // do nothing
    }

    /**
     * Returns the id unchanged when it is in sccSystemDispositionIds or the profile is not
     * unified; because of the short-circuit, the data service is queried only for ids outside that
     * list. Otherwise DROPPED maps to -5, SPAM to -43 and any other id to
     * DISPOSITION_NO_DISPOSITION's id. Example: with unified disposition on, SPAM's id yields -43,
     * while SMS_SENT's id comes back as given.
     */
    public static long getSystemDispositionId(Long tenantId, Long profileId, long dispositionId) {

        if ( !sccSystemDispositionIds.contains(dispositionId) &&
                SccAppContextUtil.getService(SCCDataService.class).checkUnifiedDisposition(tenantId, profileId)) {

            return scc2vccSystemDispositionIds.containsKey(dispositionId) ? scc2vccSystemDispositionIds.get(dispositionId) : DispositionType.DISPOSITION_NO_DISPOSITION.getId();
        }
        else {
            return dispositionId;
        }
    }
    /**
     * Determine if dispositionId is a Preview Chat disposition 
     * that will result in the Chat being cancelled
     * @param dispositionId  ID of disposition to check
     * @returns <bold>true</bold> if the dispostion is a Preview Chat cancel disposition
     */
    public static boolean isPreviewChatCancelled (long dispositionId) {

        boolean result;

        if (dispositionId == (DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId() )||
            dispositionId == (DispositionType.DISPOSITION_PREVIEW_CHAT_WITHDRAW.getId())) {

            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Ids below DISPOSITION_NO_DISPOSITION's id are checked only against the fixed system range,
     * never the database; anything at or above it is treated as a custom disposition and looked up
     * for the tenant.
     */
    public static boolean isSCCDispositionId(long tenantId, long dispositionId) {
        // System Dispositions
        if ( dispositionId < DispositionType.DISPOSITION_NO_DISPOSITION.getId() ) {
            return isSystemDisposition(dispositionId);
        }

        // Custom Disposition
        return SccAppContextUtil.getService(SCCDataService.class).isSCCDispositionId(tenantId, dispositionId);
    }

    public static boolean isSystemDisposition(long dispositionId) {
        // True only within the inclusive range from DISPOSITION_OUTBOUND_EMAIL's id up to
        // DISPOSITION_DROPPED's id, so the result depends on the numeric order of those
        // DispositionType ids.
        return dispositionId <= DispositionType.DISPOSITION_DROPPED.getId() &&
                dispositionId >= DispositionType.DISPOSITION_OUTBOUND_EMAIL.getId();
    }

    public static boolean isVCCDispositionId(long tenantId, long dispositionId) {
        // Any id that is not SCC, including a custom id the tenant lookup does not recognise,
        // counts as VCC.
        return !isSCCDispositionId(tenantId, dispositionId);

    }

    /**
     * Stamps the disposition with the current time in seconds; any exception from the service is
     * logged and reported as 0, the same value as an unsuccessful update, so callers cannot tell
     * the two apart.
     */
    public static int setDisposition(String query, Long tenantId, String interactionId, Long dispositionId,
            boolean isUnifiedDisposition) {
        LOGGER.debug("Disposition [{}], UnifiedDisp[{}]", dispositionId, isUnifiedDisposition);
        boolean status = false;
        long now;
        try {
            now = System.currentTimeMillis() /1000;
                  status = SccAppContextUtil.getService(SCCDataService.class).
                       setDisposition(query, tenantId, dispositionId, now, interactionId, isUnifiedDisposition);

        }
        catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
        return (status ? 1 : 0);
    }

    /**
     * Determine if an Interaction has had its <bold>RespondedDate</bold> set.
     * @param tenantId Tenant ID
     * @param itemId   ItemID of the Interation
     * @return <bold>true</bold> If the responded date is set
     */
    public static boolean hasSetRespondedDate(Long tenantId, String itemId) {
       Long date = SccAppContextUtil.getService(SCCDataService.class).getRespondedDate(tenantId, itemId) ;
       // Any positive timestamp counts as set; zero or a negative value means no responded date.
       return (date > 0);


    }
    /**
     * Records a history row with the current time in seconds and returns 1 on success, 0
     * otherwise; unlike setDisposition it has no try block, so service exceptions reach the
     * caller.
     */
    public static int setDispositionHistory(String pItemId, Long pDispositionId, Long pTenantId, Long userId) {

    	LOGGER.debug("Item [{}] Disposition [{}] userId[{}]", pItemId, pDispositionId, userId);
        Long now = System.currentTimeMillis() /1000;
        boolean status = SccAppContextUtil.getService(SCCDataService.class).
                insertDispositionHistory(pTenantId, pDispositionId, now, pItemId, userId);
        return status ? 1 : 0 ;
    }

}
