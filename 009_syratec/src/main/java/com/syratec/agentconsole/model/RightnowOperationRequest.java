/*
 * Carries the endpoint, login and item ids for one operation on an external incident system, then
 * runs it through process. The type field picks the operation: type 1 updates an incident from
 * rightNowId and the numeric socialItemId, and type 2 sends the incident named by socialItemId
 * back to its queue. Every value must be set before process is called, because process reads them
 * directly.
 */
package com.syratec.agentconsole.model;

import com.mellevan.update.RightNow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RightnowOperationRequest {
	private static final Logger LOGGER = LoggerFactory.getLogger(RightnowOperationRequest.class);

	/**
	 * The only two type values process acts on; the default 0, or any other value, builds the
	 * client and then does nothing.
	 */
	public static final int TYPE_UPDATE_INCIDENT = 1;
	public static final int TYPE_SEND_INCIDENT_BACK_TO_QUEUE = 2;

	private int type = 0;
	private String rnEndPoint;
	private String rnUsername;
	private String rnPassword;
	private Long rightNowId;
	private String socialItemId;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRnEndPoint() {
		return rnEndPoint;
	}

	public void setRnEndPoint(String rnEndPoint) {
		this.rnEndPoint = rnEndPoint;
	}

	public String getRnUsername() {
		return rnUsername;
	}

	public void setRnUsername(String rnUsername) {
		this.rnUsername = rnUsername;
	}

	public String getRnPassword() {
		return rnPassword;
	}

	public void setRnPassword(String rnPassword) {
		this.rnPassword = rnPassword;
	}

	public Long getRightNowId() {
		return rightNowId;
	}

	public void setRightNowId(Long rightNowId) {
		this.rightNowId = rightNowId;
	}

	public String getSocialItemId() {
		return socialItemId;
	}

	public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}

	public void process() {
		try {
			LOGGER.debug("Process type[{}] rightNowId[{}] socialItemId[{}]", type, rightNowId, socialItemId);

			// A new client is created on each call from the current endpoint and credentials.
			RightNow rn = new RightNow(rnEndPoint, rnUsername, rnPassword);

			if (type == TYPE_UPDATE_INCIDENT) {
				// socialItemId must be a decimal long: "123" parses, while null or "abc" throws,
				// and the catch below only logs it.
				rn.updateIncident(rightNowId, Long.parseLong(socialItemId), "");
			}
			else if (type == TYPE_SEND_INCIDENT_BACK_TO_QUEUE) {
				rn.setIncidentBackToQueue(Long.parseLong(socialItemId));
			}

			// Logged whenever no exception occurred, including when type matched neither
			// operation.
			LOGGER.debug("Process updateIncident completed");

		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
	}
}
