package com.syratec.agentconsole.model;

import java.util.Map;
import java.util.Set;

/**
 * Scope of one reconciliation pass for a tenant: agent ids mapped to their reconciled skill ids,
 * plus reconciled skills. The collections are kept by reference and are null until set.
 */
public class ResetReconciledInteractions {
	private Long tenantId;
	private long generationTimestamp; // time the interactions were generated from CCC response
	private Map<Long, Set<Long>> reconciledAgentSkillPair; // agents and skills that were reconciled along with this instance
	private Set<Long> reconciledSkills; // skills that were reconciled along with this instance

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public long getGenerationTimestamp() {
		return generationTimestamp;
	}

	public void setGenerationTimestamp(long generationTimestamp) {
		this.generationTimestamp = generationTimestamp;
	}

	public Map<Long, Set<Long>> getReconciledAgentSkillPair() {
		return reconciledAgentSkillPair;
	}

	public void setReconciledAgentSkillPair(Map<Long, Set<Long>> reconciledAgentSkillPair) {
		this.reconciledAgentSkillPair = reconciledAgentSkillPair;
	}

	public Set<Long> getReconciledSkills() {
		return reconciledSkills;
	}

	public void setReconciledSkills(Set<Long> reconciledSkills) {
		this.reconciledSkills = reconciledSkills;
	}
}
