/*
 * Summarizes business-hours status: whether open, an after-hours message and email flag, and a
 * list of daily entries. The setter stores a copy of each daily entry and the getter returns a new
 * list, so copy(), which passes the list through the setter, yields daily entries independent of
 * the source's.
 */
package com.syratec.agentconsole.util;

import java.util.ArrayList;
import java.util.List;

public class BusinessHoursInfo {
	private boolean openForBusiness = false;
	private String afterHoursMessage = null;
	/**
	 * A Boolean that starts at null, so unlike openForBusiness it has a third, unset state.
	 */
	private Boolean enableAfterHoursEmail = null;
	private List<BusinessHoursDailyInfo> nextSevenDaysBusinessHours = null;
	
	public boolean isOpenForBusiness() { return openForBusiness; }
	public void setOpenForBusiness(boolean openForBusiness) { this.openForBusiness = openForBusiness; }
	public String getAfterHoursMessage() { return afterHoursMessage; }
	public void setAfterHoursMessage(String afterHoursMessage) { this.afterHoursMessage = afterHoursMessage; }
	public Boolean isEnableAfterHoursEmail() { return enableAfterHoursEmail; }
	public void setEnableAfterHoursEmail(Boolean enableAfterHoursEmail) { this.enableAfterHoursEmail = enableAfterHoursEmail; }
	/**
	 * Returns a new list on each call, but its elements are the stored entries themselves, so
	 * changing one of them changes this object.
	 */
	public List<BusinessHoursDailyInfo> getNextSevenDaysBusinessHours() { return this.nextSevenDaysBusinessHours == null ? null : new ArrayList<>(this.nextSevenDaysBusinessHours); }
	public void setNextSevenDaysBusinessHours(List<BusinessHoursDailyInfo> businessHoursDailyInfoList) {
		// An empty list is stored as null, so the getter later returns null rather than an empty
		// list; a null element in the input throws NullPointerException when copy() is called on
		// it.
		if (businessHoursDailyInfoList == null || businessHoursDailyInfoList.isEmpty()) {
			nextSevenDaysBusinessHours = null;
		}
		else {
			nextSevenDaysBusinessHours = new ArrayList<>();
			for (BusinessHoursDailyInfo businessHoursDailyInfoEntry : businessHoursDailyInfoList) {
				nextSevenDaysBusinessHours.add(businessHoursDailyInfoEntry.copy());
			}
		}
	}
	
	public BusinessHoursInfo copy() {
		BusinessHoursInfo businessHoursInfo = new BusinessHoursInfo();
		businessHoursInfo.setOpenForBusiness(openForBusiness);
		businessHoursInfo.setAfterHoursMessage(afterHoursMessage);
		businessHoursInfo.setEnableAfterHoursEmail(enableAfterHoursEmail);
		businessHoursInfo.setNextSevenDaysBusinessHours(nextSevenDaysBusinessHours);
		return businessHoursInfo;
	}

	@Override
	public String toString() {
		return "BusinessHoursInfo [openForBusiness=" + openForBusiness + ", afterHoursMessage=" + afterHoursMessage
				+ ", enableAfterHoursEmail=" + enableAfterHoursEmail + ", nextSevenDaysBusinessHours="
				+ nextSevenDaysBusinessHours + "]";
	}
}
