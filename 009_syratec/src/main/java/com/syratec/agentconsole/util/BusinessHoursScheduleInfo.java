/*
 * Holds one business-hours schedule rule: a date range, a time range, time zone, day of week,
 * schedule kind and a global flag. The dates and times are mutable java.sql types, so each of
 * their getters and setters copies them and callers never share an instance with this object. The
 * nested Schedule enum supplies the int codes that BusinessHoursDailyInfo.setAll compares against,
 * and setScheduleType(Integer) turns such codes back into Schedule values.
 */
package com.syratec.agentconsole.util;

import java.sql.Date;
import java.sql.Time;

public class BusinessHoursScheduleInfo {
    private Date fromDate = null;
    private Date toDate = null;
    private Time fromTime = null;
    private Time toTime = null;
    private String timeZone = null;
    private Integer dayOfWeek = null;
    private Schedule scheduleType = null;
    private boolean global = false;
    
    /**
     * getValue returns the stored code, not ordinal(): UNKNOWN has code -1 but ordinal 0.
     */
    public enum Schedule {
        UNKNOWN(-1), ALLDAY(0), CLOSED(1), CUSTOM(2);

        private int typeOfDay;

        private Schedule(int typeOfDay){
            this.typeOfDay = typeOfDay;
        }
        
        public int getValue() {
        	return this.typeOfDay;
        }
    }

	public Date getFromDate() {
		// Returns a fresh Date with the same millisecond value, so changing the result does not
		// change this object.
		return fromDate == null ? null : new Date(fromDate.getTime());
	}

	public void setFromDate(Date fromDate) {
		// Stores a copy for the same reason; null stays null.
		this.fromDate = fromDate == null ? null : new Date(fromDate.getTime());
	}

	public Date getToDate() {
		return toDate == null ? null : new Date(toDate.getTime());
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate == null ? null : new Date(toDate.getTime());
	}

	public Time getFromTime() {
		return fromTime == null ? null : new Time(fromTime.getTime());
	}

	public void setFromTime(Time fromTime) {
		this.fromTime = fromTime == null ? null : new Time(fromTime.getTime());
	}

	public Time getToTime() {
		return toTime == null ? null : new Time(toTime.getTime());
	}

	public void setToTime(Time toTime) {
		this.toTime = toTime == null ? null : new Time(toTime.getTime());
	}

	public Integer getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(Integer dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	/**
	 * Returns null if never set, since the field starts at null rather than UNKNOWN.
	 */
	public Schedule getScheduleType() {
		return scheduleType;
	}
	
	public void setScheduleType(Schedule scheduleType) {
		this.scheduleType = scheduleType;
	}
	
	/**
	 * Maps 0, 1 and 2 to ALLDAY, CLOSED and CUSTOM; null or any other value, such as 5, becomes
	 * UNKNOWN. A call with a bare null literal does not compile, because both overloads accept it.
	 */
	public void setScheduleType(Integer scheduleType) {
		if (scheduleType == null) {
			this.scheduleType = Schedule.UNKNOWN;
			return;
		}
		
		switch(scheduleType) {
	        case 0:
	            this.scheduleType = Schedule.ALLDAY;        	
	        	break;
	        	
	        case 1:
	            this.scheduleType = Schedule.CLOSED;
	        	break;
	        	
	        case 2:
	            this.scheduleType = Schedule.CUSTOM;
	        	break;
	        	
	        default:
	            this.scheduleType = Schedule.UNKNOWN;
	        	break;
        }
	}
	
	public boolean isGlobal() { return global; }
	public void setGlobal(boolean global) { this.global = global; }
	
	/**
	 * Going through the setters gives the copy its own Date and Time instances; the scheduleType
	 * call picks the Schedule overload because the field's static type is Schedule.
	 */
	public BusinessHoursScheduleInfo copy() {
		BusinessHoursScheduleInfo businessHoursSchedule = new BusinessHoursScheduleInfo();
		businessHoursSchedule.setFromDate(this.fromDate);
		businessHoursSchedule.setToDate(this.toDate);
		businessHoursSchedule.setFromTime(this.fromTime);
		businessHoursSchedule.setToTime(this.toTime);
		businessHoursSchedule.setTimeZone(this.timeZone);
		businessHoursSchedule.setDayOfWeek(this.dayOfWeek);
		businessHoursSchedule.setScheduleType(this.scheduleType);
		businessHoursSchedule.setGlobal(this.global);
		return businessHoursSchedule;
	}
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BusinessHoursScheduleInfo: ");
        sb.append("dayOfWeek = ").append(dayOfWeek);
        sb.append("; scheduleType = ").append(scheduleType);
        sb.append("; fromDate = ").append(fromDate);
        sb.append("; toDate = ").append(toDate);
        sb.append("; fromTime = ").append(fromTime);
        sb.append("; toTime = ").append(toTime);
        sb.append("; timeZone = ").append(timeZone);
        sb.append("; global = ").append(global);
        return sb.toString();
    }

}
