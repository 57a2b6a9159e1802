/*
 * Static helpers that create, check and delete per-interaction action locks through
 * SCCDataService, all with the same three-minute timeout. lock returns a lock id that callers pass
 * to check and unlock.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

public final class ActionLocks {
    /**
     * The same value goes to both create and check, so both judge expiry alike.
     */
    private static final int LOCK_TIMEOUT_IN_MINUTES = 3;
    
    private ActionLocks() { }
    
    /**
     * Fetched from the application context on every call; it is not cached.
     */
    private static SCCDataService getDataService() {
        return SccAppContextUtil.getService(SCCDataService.class);
    }
    
    public static int lock(Long tenantId, String interactionId, Long userId) {
        return getDataService().createActionLock( tenantId, interactionId, userId, LOCK_TIMEOUT_IN_MINUTES );
    }
    
    public static boolean check(Long tenantId, int lockId, String interactionId, Long userId) {
        return getDataService().checkActionLock( tenantId, lockId, interactionId, userId, LOCK_TIMEOUT_IN_MINUTES );
    }
    
    public static void unlock(Long tenantId, int lockId) {
        getDataService().deleteActionLock( tenantId, lockId );
    }
}
