/*
 * Holds one day's business-hours entry: day of week, schedule type code, from and to times as
 * strings, time zone and a special-day flag. setAll writes everything except the day in one call
 * and keeps the times only for a custom schedule, and copy builds an independent object with the
 * same values.
 */
package com.syratec.agentconsole.util;

public class BusinessHoursDailyInfo {
	/**
	 * Day and schedule type start at -1 and the strings at null until set.
	 */
	private int dayOfWeek = -1;
	private int scheduleType = -1;
	private String fromTime = null;
	private String toTime = null;
	private String timeZone = null;
	private Boolean special = false;
	
	public int getDayOfWeek () { return dayOfWeek; }
	public void setDayOfWeek (int dayOfWeek) { this.dayOfWeek = dayOfWeek; }
	public int getScheduleType () { return scheduleType; }
	public void setScheduleType (int nScheduleType) { this.scheduleType = nScheduleType; }
	public String getFromTime () { return fromTime; }
	public void setFromTime (String fromTime) { this.fromTime = fromTime; }
	public String getToTime () { return toTime; }
	public void setToTime (String toTime) { this.toTime = toTime; }
	public String getTimeZone () { return timeZone; }
	public void setTimeZone (String timeZone) { this.timeZone = timeZone; }
	/**
	 * Returns a Boolean, which is null if setSpecial was given null.
	 */
	public Boolean isSpecial () { return special; }
	public void setSpecial (Boolean special) { this.special = special; }


	/**
	 * The code is compared with BusinessHoursScheduleInfo.Schedule.CUSTOM's value: with 2 the
	 * given times are kept, while any other code, such as 0, sets both times to null even if they
	 * were passed. dayOfWeek is left untouched.
	 */
	public void setAll(int nScheduleType, String fromTime, String toTime, String timeZone, boolean special) {
		this.scheduleType = nScheduleType;
		if (nScheduleType == BusinessHoursScheduleInfo.Schedule.CUSTOM.getValue()){
			this.toTime = toTime;
			this.fromTime = fromTime;
		}
		else{
			this.toTime = null;
			this.fromTime = null;
		}
		this.timeZone = timeZone;
		this.special = special;
	}

    /**
     * Field-by-field copy through the setters; the copied strings and Boolean are immutable, so
     * the copy shares no mutable state.
     */
    public BusinessHoursDailyInfo copy() {
        BusinessHoursDailyInfo businessHoursDailyInfo = new BusinessHoursDailyInfo();
        businessHoursDailyInfo.setDayOfWeek(this.dayOfWeek);
        businessHoursDailyInfo.setScheduleType(this.scheduleType);
        businessHoursDailyInfo.setFromTime(this.fromTime);
        businessHoursDailyInfo.setToTime(this.toTime);
        businessHoursDailyInfo.setTimeZone(this.timeZone);
        businessHoursDailyInfo.setSpecial(this.special);
        return businessHoursDailyInfo;
    }
	
	@Override
	public String toString() {
		return "BusinessHoursDailyInfo [dayOfWeek=" + dayOfWeek + ", scheduleType=" + scheduleType + ", fromTime=" + fromTime
				+ ", toTime=" + toTime + ", timeZone=" + timeZone + ", special=" + special + "]";
	}
}
