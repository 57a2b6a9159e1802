/*
 * Spring event whose source is an agent, plus the media type and whether an interaction was
 * assigned to or removed from that agent; listeners read the agent's count for that media type
 * through getMediaCount.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Agent;
import com.syratec.text.common.MediaType;

import org.springframework.context.ApplicationEvent;

/**
 * Event which indicates a change in the interaction assignment counts of an Agent-
 * 
 */
public class AgentsAssignmentCountChangeEvent extends ApplicationEvent{
	private static final long serialVersionUID = 1L;
	private MediaType mediaType;
	private Change change;

	public static enum Change{
		INTERACTION_ASSIGNED,
		INTERACTION_REMOVED
	}
	
	public AgentsAssignmentCountChangeEvent(Agent agent, MediaType mediaType, Change change) {
		super(agent);
		this.mediaType = mediaType;
		this.change = change;
	}
	
	public Agent getAgent() {
		return (Agent)source;
	}
	
	
	/**
	 * Read from the agent on each call rather than stored, so it gives the count at the time it is
	 * read.
	 */
	public int getMediaCount(){
		return getAgent().getCountByMediaType(mediaType);
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public Change getChange() {
		return change;
	}
	
}
