/*
 * Carries the input for one interaction action: the item and tenant, the action type, the users,
 * group and supervisor involved, start and end times, flags and disposition data. The full
 * constructor sends both times through setStartTime and setEndTime, which normalize short numeric
 * timestamps, while every other argument is stored as given. The -1 ids and the flags value of 1
 * survive only when the no-argument constructor is used and the matching setter is never called.
 */
package com.syratec.agentconsole.type;

import com.syratec.agentconsole.handler.VCCAnalyticEventType;
import com.syratec.agentconsole.model.InteractionTranfer;

public class Input4VccInteractionActionData {

	private Long tenantId;
	private String itemId;
	private VCCAnalyticEventType actionType;
	private long fromUser = -1;
	private long toUserId = -1;
	private long toGroupId = -1;
	private long supervisorId = -1;
	/**
	 * Defaults to the time of construction, but the full constructor replaces it, with null too
	 * when a null startTime is passed.
	 */
	private Long startTime = System.currentTimeMillis();
	private Long endTime;
	/**
	 * Disposition id and the unified-disposition flag are set by neither constructor, only through
	 * their setters.
	 */
	private Long dispositionId;
	private boolean isUnifiedDisposition = false;
	private Long flags = 1L;
	
	public Input4VccInteractionActionData() {
		
	}
	
	public Input4VccInteractionActionData(String itemId, Long tenantId, VCCAnalyticEventType actionType, long fromUser, long toUserId, 
			long toGroupId, Long startTime, Long endTime, long supervisorId, 
			InteractionTranfer sccInteractionTransfer, Long flags) {

        this.itemId = itemId;
        this.tenantId = tenantId;
        this.actionType = actionType;
        this.fromUser = fromUser;
        this.toUserId = toUserId;
        this.toGroupId = toGroupId;
        // Times go through the setters rather than direct assignment so the digit-length
        // normalization also applies to constructor input.
        this.setStartTime(startTime);
        this.setEndTime(endTime);
        this.supervisorId = supervisorId;
        // This replaces the 1L default, so passing null leaves flags null.
        this.flags = flags;
    }
	
    @Override
    public String toString() {
        return String.format("tenantId[%s] itemId[%s] fromUser[%d] toUserId[%d] toGroupId[%d] actionType[%s] supervisorId[%d] startTime[%d]  endTime[%d] flags[%d]", 
        		tenantId, itemId, fromUser, toUserId, toGroupId, actionType, supervisorId, startTime, endTime, flags);
    }
    
	public Long getTenantId() {
		return this.tenantId;
	}

	public String getItemId() {
		return this.itemId;
	}

	public VCCAnalyticEventType getActionType() {
		return this.actionType;
	}

	public long getFromUser() {
		return this.fromUser;
	}

	public long getToUserId() {
		return this.toUserId;
	}
	
	public long getToGroupId() {
		return this.toGroupId;
	}

	public long getSupervisorId() {
		return this.supervisorId;
	}

	public Long getStartTime() {
		return this.startTime;
	}

	public Long getEndTime() {
		return this.endTime;
	}
	
	public Long getFlags () {
		return this.flags;
	}
	
	public Long getDispositionId () {
		return this.dispositionId;
	}
	
	public void setTenantId (Long tenantId) {
		this.tenantId = tenantId;
	}
	
	public void setItemId (String itemId) {
		this.itemId = itemId;
	}
	
	public void setActionType (VCCAnalyticEventType eventType) {
		this.actionType = eventType;
	}
	
	public void setFromUser (long fromUserId) {
		this.fromUser = fromUserId;
	}
	
	public void setToUserId (long toUserId) {
		this.toUserId = toUserId;
	}
	
	public void setToGroupId (long groupId) {
		this.toGroupId = groupId;
	}
	
	public void setSupervisorId (long supervisorId) {
		this.supervisorId = supervisorId;
	}
	
	/**
	 * Normalizes by the decimal length of the value: 10 digits are multiplied by 1000 (1234567890
	 * becomes 1234567890000), 11 digits by 100, any other length under 13 is replaced by the
	 * current time, and 13 digits or more are kept. Null is stored as null, and a minus sign
	 * counts toward the length.
	 */
	public void setStartTime (Long startTime) {
		if (startTime != null) {
			int len = startTime.toString().length();
			if (len == 10) {
				startTime *= 1000;
			} else if (len == 11) {
				startTime *= 100;
			} else if (len < 13) {
				startTime = System.currentTimeMillis();
			}
		}
		this.startTime = startTime;
	}
	
	/**
	 * Same rules as setStartTime: 12345678901 has 11 digits and becomes 1234567890100, while a
	 * 5-digit value is replaced by the current time.
	 */
	public void setEndTime (Long endTime) {
		if (endTime != null) {
			int len = endTime.toString().length();
			if (len == 10) {
				endTime *= 1000;
			} else if (len == 11) {
				endTime *= 100;
			} else if (len < 13) {
				endTime = System.currentTimeMillis();
			}
		}
		this.endTime = endTime;
	}
	
	public void setFlags (Long flags) {
		this.flags = flags;
	}
	
	public void setDispositionId (Long dispositionId) {
		this.dispositionId = dispositionId;
	}

	public boolean isUnifiedDisposition() {
		return isUnifiedDisposition;
	}

	public void setUnifiedDisposition(boolean isUnifiedDisposition) {
		this.isUnifiedDisposition = isUnifiedDisposition;
	}
}
