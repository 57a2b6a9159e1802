/*
 * Mutable holder tying a list of interaction records to one tenant, skill and agent, along with
 * the generation time and the lowest and highest interaction ids seen. The class has only getters
 * and setters with no checks, so every field stays null or 0 until a caller sets it.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.db.model.ACDInteractionInfo;

import java.util.List;

public class ReconciledInteractions {
	private Long tenantId;
	private Long skillId;
	private Long agentId;
	private List<ACDInteractionInfo> interactions;

	/**
	 * Plain long with no unit defined here; it is 0 until set.
	 */
	private long generationTimestamp; // time the interactions were generated from CCC response

	/**
	 * Both ids are strings, so whatever ordering "minimum" and "maximum" follow is decided by the
	 * code that sets them, not by this class.
	 */
	private String minInteractionId; // minimum interactionID received from CCC

	private String maxInteractionId; // maximum interactionID received from CCC

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getSkillId() {
		return skillId;
	}

	public void setSkillId(Long skillId) {
		this.skillId = skillId;
	}

	public Long getAgentId() {
		return agentId;
	}

	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}

	public List<ACDInteractionInfo> getInteractions() {
		return interactions;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through
	 * getInteractions.
	 */
	public void setInteractions(List<ACDInteractionInfo> interactions) {
		this.interactions = interactions;
	}

	public long getGenerationTimestamp() {
		return generationTimestamp;
	}

	public void setGenerationTimestamp(long generationTimestamp) {
		this.generationTimestamp = generationTimestamp;
	}

	public String getMinInteractionId() {
		return minInteractionId;
	}

	public void setMinInteractionId(String minInteractionId) {
		this.minInteractionId = minInteractionId;
	}

	public String getMaxInteractionId() {
		return maxInteractionId;
	}

	public void setMaxInteractionId(String maxInteractionId) {
		this.maxInteractionId = maxInteractionId;
	}
}
