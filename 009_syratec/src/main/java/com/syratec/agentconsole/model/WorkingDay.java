package com.syratec.agentconsole.model;

/**
 * Office hours of one weekday. day follows Joda-Time's getDayOfWeek (1 = Monday .. 7 = Sunday);
 * the hours run from startHour:startMin to the end of minute endHour:endMin.
 */
public class WorkingDay {

    private final int day;
    private final int startHour;
    private final int startMin;
    private final int endHour;
    private final int endMin;

    public WorkingDay(int day, int startHour, int startMin, int endHour, int endMin) {
        this.day = day;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
    }

    public int getDay() {
        return day;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }
}
