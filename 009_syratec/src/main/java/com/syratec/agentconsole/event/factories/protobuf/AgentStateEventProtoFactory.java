/*
 * Builds the agent state event announcing that an agent's ready text channels changed. Each
 * channel name is upper-cased and looked up by name in the Channel enum descriptor, and its number
 * is added to the list of ready channels.
 */
package com.syratec.agentconsole.event.factories.protobuf;

import com.syratec.event.agent.AgentEventType;
import com.syratec.event.agent.AgentStateEvent;
import com.syratec.event.channel.Channel;

import java.util.List;

public final class AgentStateEventProtoFactory {
  private AgentStateEventProtoFactory() {
  }

  public static AgentStateEvent build(final Long agentId, final List<String> channels) {
    final AgentStateEvent.Builder builder = AgentStateEvent.newBuilder()
        .setEventType(AgentEventType.AGENT_READY_TEXT_CHANNELS_CHANGED)
        .setAgentId(agentId);
    for (final String channel : channels) {
      // findValueByName returns null for a name with no matching enum value, so getNumber then
      // throws; an empty list leaves no ready channels.
      builder.addReadyChannelsValue(Channel.getDescriptor().findValueByName(channel.toUpperCase()).getNumber());
    }

    return builder.build();
  }
}
