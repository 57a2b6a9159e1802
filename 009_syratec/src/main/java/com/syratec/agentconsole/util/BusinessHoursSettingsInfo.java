/*
 * Carries one business-hours settings record: whether it is the tenant-wide (global) record, which
 * weekday and special-date messages and schedules defer to the global record, the all-day flag and
 * a time zone ID. BusinessHoursUtil reads a list of these records, copies the profile record and
 * overlays global values onto that copy, so copy() is what keeps the fetched records unchanged.
 */
package com.syratec.agentconsole.util;

public class BusinessHoursSettingsInfo {

    /**
     * True marks the tenant-wide record; BusinessHoursUtil sorts fetched records into global and
     * profile by this flag, and a freshly built instance starts out as global.
     */
    private boolean global = true;
    private boolean useGlobalWeekdayMessage = true;
    private boolean useGlobalSpecialMessage = true;
    private boolean useGlobalWeekdaySettings = true;
    private boolean useGlobalSpecialSettings = true;
    /**
     * When true, BusinessHoursUtil checks only special-date entries to decide if the business is
     * open, and its seven-day listing ignores weekday rows.
     */
    private boolean allDay = false;
    /**
     * Zone ID string; null makes BusinessHoursUtil fall back to the JVM default zone.
     */
    private String timeZone = null;

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public boolean isUseGlobalWeekdayMessage() {
        return useGlobalWeekdayMessage;
    }

    public void setUseGlobalWeekdayMessage(boolean useGlobalWeekdayMessage) {
        this.useGlobalWeekdayMessage = useGlobalWeekdayMessage;
    }

    public boolean isUseGlobalSpecialMessage() {
        return useGlobalSpecialMessage;
    }

    public void setUseGlobalSpecialMessage(boolean useGlobalSpecialMessage) {
        this.useGlobalSpecialMessage = useGlobalSpecialMessage;
    }

    public boolean isUseGlobalWeekdaySettings() {
        return useGlobalWeekdaySettings;
    }

    public void setUseGlobalWeekdaySettings(boolean useGlobalWeekdaySettings) {
        this.useGlobalWeekdaySettings = useGlobalWeekdaySettings;
    }

    public boolean isUseGlobalSpecialSettings() {
        return useGlobalSpecialSettings;
    }

    public void setUseGlobalSpecialSettings(boolean useGlobalSpecialSettings) {
        this.useGlobalSpecialSettings = useGlobalSpecialSettings;
    }


    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Copies field by field; every field is a primitive or an immutable String, so later setter
     * calls on the copy leave the source record unchanged.
     */
    public BusinessHoursSettingsInfo copy() {
        BusinessHoursSettingsInfo obj = new BusinessHoursSettingsInfo();
        obj.setGlobal(this.global);
        obj.setUseGlobalWeekdayMessage(this.useGlobalWeekdayMessage);
        obj.setUseGlobalSpecialMessage(this.useGlobalSpecialMessage);
        obj.setUseGlobalWeekdaySettings(this.useGlobalWeekdaySettings);
        obj.setUseGlobalSpecialSettings(this.useGlobalSpecialSettings);
        obj.setAllDay(this.allDay);
        obj.setTimeZone(this.timeZone);
        return obj;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder("BusinessHoursSettingsInfo: ");
    	sb.append("Global = ").append(global);
    	sb.append("; useGlobalWeekdayMessage; ").append(useGlobalWeekdayMessage);
    	sb.append("; useGlobalSpecialMessage: ").append(useGlobalSpecialMessage);
    	sb.append("; useGlobalWeekdaySettings: ").append(useGlobalWeekdaySettings);
    	sb.append("; useGlobalSpecialSettings: ").append(useGlobalSpecialSettings);
    	sb.append("; allDay: ").append(allDay);
    	sb.append("; timeZone: ").append(timeZone);
        return sb.toString();
    }
}
