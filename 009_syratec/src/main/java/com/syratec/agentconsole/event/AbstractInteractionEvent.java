/*
 * Base for Spring application events about one interaction: the interaction is kept as the event
 * source, the tenant id is stored beside it, and subclasses add only their own ids.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Interaction;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractInteractionEvent extends ApplicationEvent {

	private static final long serialVersionUID = 6381712046512277501L;

	private final Long tenantId;

	public AbstractInteractionEvent(Interaction interaction, Long tenantId) {
		super(interaction);
		this.tenantId = tenantId;
	}

	public Interaction getInteraction() {
		return (Interaction) source;
	}
	
	public String getInteractionId() {
		return getInteraction().getId();
	}

	public Long getTenantId() {
		return tenantId;
	}
}
