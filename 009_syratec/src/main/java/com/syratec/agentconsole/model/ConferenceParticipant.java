/*
 * Immutable pair of user id and conference role, compared by value so it works as a set element or
 * map key.
 */
package com.syratec.agentconsole.model;

import java.util.Objects;

public class ConferenceParticipant {
    private final Long userId;
    private final ConferenceParticipantRole role;

    public ConferenceParticipant(Long userId, ConferenceParticipantRole role) {
        this.userId = userId;
        this.role = role;
    }

    public Long getUserId() {
        return userId;
    }

    public ConferenceParticipantRole getRole() {
        return role;
    }

    /**
     * Both role checks return false when role is null.
     */
    public boolean isSupervisor() {
        return this.role == ConferenceParticipantRole.SUPERVISOR;
    }

    public boolean isAgent() {
        return this.role == ConferenceParticipantRole.AGENT;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps equal participants in the same hash
        // bucket; a null userId is handled by Objects.
        return Objects.hash(role, userId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // A getClass comparison means an instance never equals an instance of a subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ConferenceParticipant other = (ConferenceParticipant) obj;

        return (role == other.role) && (Objects.equals(userId, other.userId));
    }

    @Override
    public String toString() {
        return "ConferenceParticipant [userId=" + userId + ", role=" + role + "]";
    }
}
