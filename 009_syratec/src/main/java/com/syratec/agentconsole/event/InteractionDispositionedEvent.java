/*
 * Interaction event with no fields of its own; listeners read the interaction and tenant id from
 * the base class.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Interaction;

public class InteractionDispositionedEvent extends AbstractInteractionEvent {

	private static final long serialVersionUID = 4844575988305691350L;

	public InteractionDispositionedEvent(final Interaction interaction, final Long tenantId) {
		super(interaction, tenantId);
	}
}
