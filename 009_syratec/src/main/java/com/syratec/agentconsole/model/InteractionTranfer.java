/*
 * Records one transfer of an interaction and persists it. The fields use -1 (and an empty id) to
 * mean unset, and the full constructor stamps transferTime with the current epoch seconds.
 * saveTransfer rejects incomplete transfers, inserts a row into itemstransferences, and writes a
 * transferInfo JSON onto the interaction. When a target group is given, it also moves the
 * interaction to that group. No database call is made if validation fails.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

import org.json.JSONObject;

/**
 * This class represents the transfer operation of an interaction from one user
 * to another user or group.
 */
public class InteractionTranfer {

	/**
	 * -1 (or the empty id) marks a value as not provided, and itemNotReady relies on that.
	 */
	String interactionId = "";
	long from = -1L;
	long toUser = -1L;
	long toGroup = -1L;
	long transferTime = -1L;
	long tenantId = -1L;
	long profileId = -1L;
	long mediatype = -1L;
	long groupId = -1L;

	public InteractionTranfer(String interactionId, long from, long toUser, long toGroup, long tenantId, long profileId,
			long mediatype, long groupId) {
		this.interactionId = interactionId;
		this.from = from;
		this.toUser = toUser;
		this.toGroup = toGroup;
		this.tenantId = tenantId;
		this.profileId = profileId;
		this.mediatype = mediatype;
		this.groupId = groupId;
		// Only this constructor sets the time. Objects built through the other constructors get it
		// at save time unless setTransferTime is called.
		this.transferTime = System.currentTimeMillis() / 1000;
	}

	public InteractionTranfer() {
	}

	public InteractionTranfer(String interactionId) {
		this.interactionId = interactionId;
	}

	public String getInteractionId() {
		return interactionId;
	}

	public void setInteractionId(String interactionId) {
		this.interactionId = interactionId;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getToUser() {
		return toUser;
	}

	public void setToUser(long toUser) {
		this.toUser = toUser;
	}

	public long getToGroup() {
		return toGroup;
	}

	public void setToGroup(long toGroup) {
		this.toGroup = toGroup;
	}

	public long getTransferTime() {
		return transferTime;
	}

	public void setTransferTime(long transferTime) {
		this.transferTime = transferTime;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public long getMediatype() {
		return mediatype;
	}

	public void setMediatype(long mediatype) {
		this.mediatype = mediatype;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	/**
	 * Fails silently by returning early when itemNotReady is true, so the caller gets no signal
	 * that nothing was written.
	 */
	public void saveTransfer() {
		if (itemNotReady()) {
			return;
		}

		// Covers objects built without the full constructor, whose transferTime is still -1.
		if (transferTime < 0) {
			transferTime = System.currentTimeMillis() / 1000;
		}

		SCCDataService service = SccAppContextUtil.getService(SCCDataService.class);
		// The values are bound by position, so their order must match the column order of the
		// itemstransferences table. INSERT IGNORE silently skips a row that would violate a unique
		// key instead of raising an error.
		service.updateSCCWithQuery(
			tenantId
			, "INSERT IGNORE INTO itemstransferences VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
			, this.getTenantId()
			, this.getProfileId()
			, this.getInteractionId()
			, this.getMediatype()
			, this.getGroupId()
			, this.getFrom()
			, this.getToUser()
			, this.getToGroup()
			, this.getTransferTime()
		);

		final JSONObject transferInfo = new JSONObject();
		transferInfo.put("fromUserId", getFrom());
		transferInfo.put("toUserId", getToUser());
		transferInfo.put("toGroupId", getToGroup());
		// Stores the from, to-user and to-group ids as a JSON string on the interaction; unset
		// targets are written as -1.
		service.setInteractionFieldValue(tenantId, interactionId, "transferInfo", transferInfo.toString());

		// A group id of 0 or below does not reassign the interaction's group; only the transfer
		// record and transferInfo are written.
		if (toGroup > 0) {
			service.updateSocialItemGroupId(tenantId, toGroup, interactionId);
		}
	}
	
	/**
	 * Requires a tenant, a profile, a non-empty interaction id, a source user of 0 or more, and at
	 * least one target. toUser -1 with toGroup 5 is ready; both -1 is not.
	 */
	private boolean itemNotReady() {
		return tenantId < 0 || profileId < 0 || interactionId == null || interactionId.isEmpty() || from < 0
				|| (toUser < 0 && toGroup < 0);
	}
}
