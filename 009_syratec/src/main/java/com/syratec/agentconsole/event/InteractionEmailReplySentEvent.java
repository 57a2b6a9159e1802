/*
 * Interaction event that adds only the final id of the agent, beside the interaction and tenant id
 * stored by the base class.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Interaction;

public class InteractionEmailReplySentEvent extends AbstractInteractionEvent {
	private static final long serialVersionUID = 8791005055200154504L;

	private final Long agentId;

	public InteractionEmailReplySentEvent(Interaction interaction, Long tenantId, Long agentId) {
		super(interaction, tenantId);
		this.agentId = agentId;
	}

	public Long getAgentId() {
		return agentId;
	}
}
