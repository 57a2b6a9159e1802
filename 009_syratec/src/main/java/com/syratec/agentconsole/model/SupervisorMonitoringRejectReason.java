/*
 * Six reject reasons as plain constants, carrying no data beyond name and ordinal.
 */
package com.syratec.agentconsole.model;

public enum SupervisorMonitoringRejectReason {

    GENERIC_ERROR,

    INTERACTION_NOT_FOUND,

    INVALID_MEDIA_TYPE,

    INTERACTION_TERMINATED,

    INTERACTION_DISPOSITIONED,

    OWNER_MISMATCH
}
