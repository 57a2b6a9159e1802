package com.syratec.agentconsole.model;

/**
 * Describes reason cause for contact rejection
 */
public enum RejectReason {
	/**
	 * getValue returns these explicit codes, so a new constant needs its own distinct code.
	 */
	AGENT (0),
	SYSTEM (1),
	QUEUE_TIMEOUT (2),
	ACD_TIMEOUT (3);

	private final int value;

	private RejectReason(final int newValue) {
		value = newValue;
	}

	public int getValue() { return value; }
}
