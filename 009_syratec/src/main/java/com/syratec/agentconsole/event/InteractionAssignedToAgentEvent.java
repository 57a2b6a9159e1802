/*
 * Interaction event that also carries the receiving agent's id and the assignment mode, both
 * final. The interaction and the tenant id are held by the base class.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.event.model.AssignedToAgentMode;
import com.syratec.agentconsole.model.Interaction;

public class InteractionAssignedToAgentEvent extends AbstractInteractionEvent {

	private static final long serialVersionUID = -6011827329767074913L;

	private final Long agentId;

	private final AssignedToAgentMode assignedToAgentMode;

	public InteractionAssignedToAgentEvent(Interaction interaction, Long tenantId, Long agentId,
			AssignedToAgentMode assignedToAgentMode) {
		super(interaction, tenantId);
		this.agentId = agentId;
		this.assignedToAgentMode = assignedToAgentMode;
	}

	public Long getAgentId() {
		return agentId;
	}

	public AssignedToAgentMode getAssignedToAgentMode() {
		return assignedToAgentMode;
	}
}
