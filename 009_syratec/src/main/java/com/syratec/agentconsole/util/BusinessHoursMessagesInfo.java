/*
 * Holds after-hours message settings as two parallel pairs, one for weekdays and one for special
 * days, each pairing a message with an email flag, plus a global flag. Values have plain getters
 * and setters with no checks; copy builds a new object field by field, and toString prints every
 * field.
 */
package com.syratec.agentconsole.util;

public class BusinessHoursMessagesInfo{
	
	/**
	 * All flags start false and both messages null, so a new object carries no message and no
	 * email for either kind of day.
	 */
	private boolean global = false;
    private String weekdayAfterHoursMessage = null;
    private boolean weekdayEnableAfterHoursEmail = false;
    private String specialAfterHoursMessage = null;
    private boolean specialEnableAfterHoursEmail = false;
    
    public boolean isGlobal() { return global; }
	public void setGlobal(boolean global) { this.global = global; }
	public String getWeekdayAfterHoursMessage() { return weekdayAfterHoursMessage; }
	public void setWeekdayAfterHoursMessage(String weekdayAfterHoursMessage) { this.weekdayAfterHoursMessage = weekdayAfterHoursMessage; }
	public boolean isWeekdayEnableAfterHoursEmail() { return weekdayEnableAfterHoursEmail; }
	public void setWeekdayEnableAfterHoursEmail(boolean weekdayEnableAfterHoursEmail) { this.weekdayEnableAfterHoursEmail = weekdayEnableAfterHoursEmail; }
	public String getSpecialAfterHoursMessage() { return specialAfterHoursMessage; }
	public void setSpecialAfterHoursMessage(String specialAfterHoursMessage) { this.specialAfterHoursMessage = specialAfterHoursMessage; }
	public boolean isSpecialEnableAfterHoursEmail() { return specialEnableAfterHoursEmail; }
	public void setSpecialEnableAfterHoursEmail(boolean specialEnableAfterHoursEmail) { this.specialEnableAfterHoursEmail = specialEnableAfterHoursEmail; }
	
	/**
	 * Strings are immutable and the rest are primitives, so this copy shares no mutable state with
	 * the source.
	 */
	public BusinessHoursMessagesInfo copy() {
		BusinessHoursMessagesInfo obj = new BusinessHoursMessagesInfo();
		obj.setGlobal(this.global);
		obj.setWeekdayAfterHoursMessage(this.weekdayAfterHoursMessage);
		obj.setWeekdayEnableAfterHoursEmail(this.weekdayEnableAfterHoursEmail);
		obj.setSpecialAfterHoursMessage(this.specialAfterHoursMessage);
		obj.setSpecialEnableAfterHoursEmail(this.specialEnableAfterHoursEmail);
		return obj;
	}
    
    @Override
    public String toString() {
        // Null messages print as the text null through StringBuilder.append.
        StringBuilder sb = new StringBuilder("BusinessHoursMessagesInfo: ");
        sb.append("Global = ").append(global);
        sb.append("; weekdayAfterHoursMessage = ").append(weekdayAfterHoursMessage);
        sb.append("; weekdayEnableAfterHoursEmail = ").append(weekdayEnableAfterHoursEmail);
        sb.append("; specialAfterHoursMessage = ").append(specialAfterHoursMessage);
        sb.append("; specialEnableAfterHoursEmail = ").append(specialEnableAfterHoursEmail);
        return sb.toString();
    }
    
}
