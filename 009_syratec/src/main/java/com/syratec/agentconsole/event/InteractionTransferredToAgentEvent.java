/*
 * Interaction event recording a hand-over between two agents: the source and target agent ids are
 * fixed at construction, while the interaction and tenant id come from the base class.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Interaction;

public class InteractionTransferredToAgentEvent extends AbstractInteractionEvent {

	private static final long serialVersionUID = 4948827541690148263L;

	private final Long fromAgentId;

	private final Long toAgentId;

	public InteractionTransferredToAgentEvent(Interaction interaction, Long tenantId, Long fromAgentId,
			Long toAgentId) {
		super(interaction, tenantId);
		this.fromAgentId = fromAgentId;
		this.toAgentId = toAgentId;
	}

	public Long getFromAgentId() {
		return fromAgentId;
	}

	public Long getToAgentId() {
		return toAgentId;
	}
}
