/*
 * Builds agent events for four moments of an interaction: going on and off after-interaction work,
 * and going on and off a media. Each method builds its payload from the interaction's media and
 * id, and wraps the payload with the agent id and state UNKNOWN. It returns the builder without a
 * header. The AgentEvent overload of build in the header factory of this package then adds the
 * header and builds the event.
 */
package com.syratec.agentconsole.event.factories.avro;

import com.syratec.agentconsole.model.Interaction;
import com.syratec.avro.event.agent.AgentEvent;
import com.syratec.avro.event.agent.AgentState;
import com.syratec.avro.event.agent.OffAfterInteractionWork;
import com.syratec.avro.event.agent.OffMedia;
import com.syratec.avro.event.agent.OnAfterInteractionWork;
import com.syratec.avro.event.agent.OnMedia;

/**
 * The "AgentEvent" factory
 * */
public final class AgentEventAvroFactory {
	private AgentEventAvroFactory() {
	}

	public static AgentEvent.Builder buildOnAfterInteractionWork(Interaction interaction, Long agentId) {
		OnAfterInteractionWork onAfterInteractionWork = OnAfterInteractionWork.newBuilder()
				.setMedia(InteractionEventAvroFactory.buildMedia(interaction))
				.setInteractionId(interaction.getId())
				.build();

		// Returning the builder instead of a built event leaves the header for the caller to set.
		return AgentEvent.newBuilder()
				.setEvent(onAfterInteractionWork)
				.setAgentId(agentId)
				.setAgentState(AgentState.UNKNOWN);
	}

	public static AgentEvent.Builder buildOffAfterInteractionWork(Interaction interaction, Long agentId) {
		OffAfterInteractionWork offAfterInteractionWork = OffAfterInteractionWork.newBuilder()
				.setMedia(InteractionEventAvroFactory.buildMedia(interaction))
				.setInteractionId(interaction.getId())
				.build();

		return AgentEvent.newBuilder()
				.setEvent(offAfterInteractionWork)
				.setAgentId(agentId)
				.setAgentState(AgentState.UNKNOWN);
	}

	public static AgentEvent.Builder buildOnMedia(Interaction interaction, Long agentId) {
		OnMedia onMedia = OnMedia.newBuilder()
				.setMedia(InteractionEventAvroFactory.buildMedia(interaction))
				.setInteractionId(interaction.getId())
				.build();

		return AgentEvent.newBuilder()
				.setEvent(onMedia)
				.setAgentId(agentId)
				.setAgentState(AgentState.UNKNOWN);
	}

	/**
	 * Same shape as the three methods above; only the payload type differs.
	 */
	public static AgentEvent.Builder buildOffMedia(Interaction interaction, Long agentId) {
		OffMedia offMedia = OffMedia.newBuilder()
				.setMedia(InteractionEventAvroFactory.buildMedia(interaction))
				.setInteractionId(interaction.getId())
				.build();

		return AgentEvent.newBuilder()
				.setEvent(offMedia)
				.setAgentId(agentId)
				.setAgentState(AgentState.UNKNOWN);
	}

}
