/*
 * Interaction event recording a move from an agent to a skill: the source agent id and target
 * skill id are fixed at construction, while the interaction and tenant id come from the base
 * class.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Interaction;

public class InteractionTransferredToSkillEvent extends AbstractInteractionEvent {

	private static final long serialVersionUID = -6927417500829272443L;

	private final Long fromAgentId;

	private final Long toSkillId;

	public InteractionTransferredToSkillEvent(Interaction interaction, Long tenantId, Long fromAgentId, Long toSkillId) {
		super(interaction, tenantId);
		this.fromAgentId = fromAgentId;
		this.toSkillId = toSkillId;
	}

	public Long getFromAgentId() {
		return fromAgentId;
	}

	public Long getToSkillId() {
		return toSkillId;
	}
}
