/*
 * Roles a conference participant can hold.
 */
package com.syratec.agentconsole.model;

public enum ConferenceParticipantRole {
    AGENT,
    SUPERVISOR
}
