/*
 * Static helpers that add or remove supervisor entries in the conference records of an
 * interaction, each delegating to SCCDataService with the SUPERVISOR role fixed.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

public final class SupervisorMonitoringManager {

    private SupervisorMonitoringManager() {
    }

    /**
     * Looks the service up from the application context on every call rather than holding a
     * reference.
     */
    private static SCCDataService getDataService() {
        return SccAppContextUtil.getService(SCCDataService.class);
    }

    public static boolean startMonitoring(Long orgId, String interactionId, Long supervisorId) {
        return getDataService().insertItemsConferences(orgId, interactionId, supervisorId, ConferenceParticipantRole.SUPERVISOR);
    }

    public static boolean stopMonitoring(Long orgId, String interactionId, Long supervisorId) {
        return getDataService().deleteItemsConferencesByUser(orgId, interactionId, supervisorId, ConferenceParticipantRole.SUPERVISOR);
    }

    /**
     * Removes every supervisor entry for the interaction, not just one user, and reports no
     * result.
     */
    public static void stopMonitoring(Long orgId, String interactionId) {
        getDataService().deleteItemsConferences(orgId, interactionId, ConferenceParticipantRole.SUPERVISOR);
    }

}
