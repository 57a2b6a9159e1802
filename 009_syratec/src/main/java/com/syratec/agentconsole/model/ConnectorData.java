package com.syratec.agentconsole.model;

import java.util.Set;

/**
 * A connector loaded from VCC for one task. It carries what the UX gets (ConnectorInfo) plus the
 * task id, the connector flags, the dispositions it fires on and when it was built.
 */
public class ConnectorData extends ConnectorInfo {

	private String taskId;
	private Long flags;
	private Set<Long> dispositionIds;
	private long timestamp;

	/**
	 * ConnectorInfo holds the connector id as text; a null id stays null.
	 */
	public void setConnectorId(Long connectorId) {
		setConnectorId(connectorId == null ? null : connectorId.toString());
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Long getFlags() {
		return flags;
	}

	public void setFlags(Long flags) {
		this.flags = flags;
	}

	/**
	 * Returns the stored set itself, so callers add to it.
	 */
	public Set<Long> getDispositionIds() {
		return dispositionIds;
	}

	public void setDispositionIds(Set<Long> dispositionIds) {
		this.dispositionIds = dispositionIds;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConnectorData [taskId=").append(taskId).append(", flags=").append(flags)
				.append(", dispositionIds=").append(dispositionIds).append(", timestamp=").append(timestamp)
				.append(", ").append(super.toString()).append("]");

		return builder.toString();
	}
}
