/*
 * Decides whether a tenant profile is open for business right now and, when it is closed, what to
 * show instead. The public entry points load settings, after-hours messages and schedule rows
 * through SCCDataService, merge global and profile values by the use-global flags, and filter the
 * schedule rows the same way. They then compare the current instant in the configured zone against
 * weekday rows (dayOfWeek 0-6 from Monday) and special-date rows (dayOfWeek null), and special
 * dates can override the weekday result. Settings must be resolved before schedules are fetched,
 * because the schedule filter, the all-day choice and the zone all depend on them.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.BusinessHoursScheduleInfo.Schedule;
import com.syratec.foundation.SccAppContextUtil;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class BusinessHoursUtil {

    /**
     * Bounds that widen a date into a whole day: a range from D1 to D2 covers D1 00:00:00 through
     * D2 23:59:59, inclusive at both ends at second precision.
     */
    private static final Time START_OF_DAY_TIME = Time.valueOf("00:00:00");
    private static final Time END_OF_DAY_TIME = Time.valueOf("23:59:59");

    private BusinessHoursUtil() {
    }

    public static boolean isOpenForBusiness(Long tenantId, Long profileId) {
        BusinessHoursSettingsInfo settingsInfo = getBusinessHoursSettings(tenantId, profileId);
        List<BusinessHoursScheduleInfo> businessHoursSchedules = getBusinessHoursSchedules(tenantId, profileId, settingsInfo);
        return isOpenForBusiness(settingsInfo, businessHoursSchedules);
    }

    /**
     * Always reports the open flag; messages and the seven-day listing are filled in only when
     * closed. The message choice looks at today alone: index 0 of the listing is the current day,
     * and if a special-date entry covers it, the special message and email flag are used,
     * otherwise the weekday ones.
     */
    public static BusinessHoursInfo getBusinessHours(Long tenantId, Long profileId) {
        BusinessHoursInfo businessHours = new BusinessHoursInfo();
        BusinessHoursSettingsInfo settingsInfo = getBusinessHoursSettings(tenantId, profileId);
        List<BusinessHoursScheduleInfo> businessHoursSchedules = getBusinessHoursSchedules(tenantId, profileId, settingsInfo);
        boolean openForBusiness = isOpenForBusiness(settingsInfo, businessHoursSchedules);
        businessHours.setOpenForBusiness(openForBusiness);
        if (!openForBusiness) {
            BusinessHoursMessagesInfo businessHoursMessagesInfo = getBusinessHoursMessages(tenantId, profileId, settingsInfo);
            List<BusinessHoursDailyInfo> nextSevenDaysBusinessHours = getBusinessHoursForNextSevenDays(settingsInfo.getTimeZone(), settingsInfo.isAllDay(), businessHoursSchedules);
            businessHours.setNextSevenDaysBusinessHours(nextSevenDaysBusinessHours);
            if (nextSevenDaysBusinessHours.get(0).isSpecial()) {
                businessHours.setAfterHoursMessage(businessHoursMessagesInfo.getSpecialAfterHoursMessage());
                businessHours.setEnableAfterHoursEmail(businessHoursMessagesInfo.isSpecialEnableAfterHoursEmail());
            } else {
                businessHours.setAfterHoursMessage(businessHoursMessagesInfo.getWeekdayAfterHoursMessage());
                businessHours.setEnableAfterHoursEmail(businessHoursMessagesInfo.isWeekdayEnableAfterHoursEmail());
            }
        }
        return businessHours;
    }

    /**
     * Builds seven entries starting from the current instant and stepping one calendar day at a
     * time in the settings zone. Each day defaults to ALLDAY. A special-date entry whose range
     * covers that day's instant wins and stops the scan. A matching weekday entry, used only when
     * allDay is false, overwrites the day but the scan goes on, so a later special entry can still
     * replace it and the last matching weekday entry stands.
     */
    private static List<BusinessHoursDailyInfo> getBusinessHoursForNextSevenDays(String timeZoneString, boolean allDay, List<BusinessHoursScheduleInfo> businessHoursSchedules) {
        List<BusinessHoursDailyInfo> nextSevenDays = new ArrayList<>(7);
        TimeZone currentTz = timeZoneString == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneString);
        Calendar currentDate = Calendar.getInstance(currentTz);
        for (int i = 1; i <= 7; i++) {
            BusinessHoursDailyInfo nDay = new BusinessHoursDailyInfo();
            int nDayOfWeek = getDayOfWeek(currentDate);
            // Keeps the current time of day, so at 14:30 the third entry is tested as two days
            // later at 14:30 against each range's start and end of day.
            long nDayInMillis = currentDate.getTimeInMillis();
            nDay.setDayOfWeek(nDayOfWeek);
            nDay.setScheduleType(BusinessHoursScheduleInfo.Schedule.ALLDAY.getValue());
            nDay.setTimeZone(timeZoneString);
            for (BusinessHoursScheduleInfo bhsi : businessHoursSchedules) {
                Integer dayOfWeek = bhsi.getDayOfWeek();
                String scheduleTzStr = bhsi.getTimeZone();
                Schedule scheduleType = bhsi.getScheduleType();
                if (scheduleTzStr == null || scheduleTzStr.trim().isEmpty()) {
                    scheduleTzStr = timeZoneString;
                }
                // Reassigning currentTz here affects only the range conversions below; the
                // calendar that drives the day loop was created earlier and keeps its own zone.
                currentTz = scheduleTzStr == null ? TimeZone.getDefault() : TimeZone.getTimeZone(scheduleTzStr);
                long fromDateInMillis = getTimeInMilliSeconds(bhsi.getFromDate(), START_OF_DAY_TIME, currentTz);
                long toDateInMillis = getTimeInMilliSeconds(bhsi.getToDate(), END_OF_DAY_TIME, currentTz);
                String fromTime = bhsi.getFromTime().toString();
                String toTime = bhsi.getToTime().toString();
                if (dayOfWeek == null && nDayInMillis >= fromDateInMillis && nDayInMillis <= toDateInMillis) {
                    nDay.setAll(scheduleType.getValue(), fromTime, toTime, scheduleTzStr, true);
                    break;
                } else if (!allDay && dayOfWeek != null) {
                    if (nDayOfWeek == dayOfWeek) {
                        nDay.setAll(scheduleType.getValue(), fromTime, toTime, scheduleTzStr, false);
                    }
                }
            }
            nextSevenDays.add(nDay);
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        return nextSevenDays;
    }

    /**
     * Starts from a copy of the profile record, or an empty record if there is none. Only when a
     * global record exists, it replaces the weekday pair and/or the special pair with the global
     * values, according to the two use-global flags. If several records are of the same kind, the
     * last one in the list is used.
     */
    private static BusinessHoursMessagesInfo getBusinessHoursMessages(Long tenantId, Long profileId, BusinessHoursSettingsInfo settingsInfo) {
        List<BusinessHoursMessagesInfo> messagesInfoList = SccAppContextUtil.getService(SCCDataService.class)
                .getBusinessHoursMessages(tenantId, profileId);
        BusinessHoursMessagesInfo globalSettings = null;
        BusinessHoursMessagesInfo profileSettings = null;
        for (BusinessHoursMessagesInfo entry : messagesInfoList) {
            if (entry.isGlobal()) {
                globalSettings = entry;
            } else {
                profileSettings = entry;
            }
        }
        BusinessHoursMessagesInfo messagesInfo = profileSettings == null ? new BusinessHoursMessagesInfo() : profileSettings.copy();
        boolean useGlobalWeekdayMessage = settingsInfo.isUseGlobalWeekdayMessage();
        boolean useGlobalSpecialMessage = settingsInfo.isUseGlobalSpecialMessage();
        if (useGlobalWeekdayMessage == true || useGlobalSpecialMessage == true) {
            if (globalSettings != null) {
                if (useGlobalWeekdayMessage == true) {
                    messagesInfo.setWeekdayAfterHoursMessage(globalSettings.getWeekdayAfterHoursMessage());
                    messagesInfo.setWeekdayEnableAfterHoursEmail(globalSettings.isWeekdayEnableAfterHoursEmail());
                }
                if (useGlobalSpecialMessage == true) {
                    messagesInfo.setSpecialAfterHoursMessage(globalSettings.getSpecialAfterHoursMessage());
                    messagesInfo.setSpecialEnableAfterHoursEmail(globalSettings.isSpecialEnableAfterHoursEmail());
                }
            }
        }
        return messagesInfo;
    }

    /**
     * Copies the profile record, or uses defaults (all use-global flags true, allDay false, no
     * zone) when none was returned. If the result uses global weekday settings and a global record
     * exists, allDay and timeZone are taken from that record. The special-settings flag has no
     * effect on these two fields.
     */
    private static BusinessHoursSettingsInfo getBusinessHoursSettings(Long tenantId, Long profileId) {
        List<BusinessHoursSettingsInfo> settingsInfoList = SccAppContextUtil.getService(SCCDataService.class)
                .getBusinessHoursSettings(tenantId, profileId);
        BusinessHoursSettingsInfo globalSettings = null;
        BusinessHoursSettingsInfo profileSettings = null;
        for (BusinessHoursSettingsInfo settingsInfo : settingsInfoList) {
            if (settingsInfo.isGlobal()) {
                globalSettings = settingsInfo;
            } else {
                profileSettings = settingsInfo;
            }
        }
        BusinessHoursSettingsInfo businessHoursSettingsInfo = profileSettings == null ? new BusinessHoursSettingsInfo() : profileSettings.copy();
        if (businessHoursSettingsInfo.isUseGlobalWeekdaySettings() && globalSettings != null) {
            businessHoursSettingsInfo.setAllDay(globalSettings.isAllDay());
            businessHoursSettingsInfo.setTimeZone(globalSettings.getTimeZone());
        }
        return businessHoursSettingsInfo;
    }

    private static List<BusinessHoursScheduleInfo> getBusinessHoursSchedules(Long tenantId, Long profileId, BusinessHoursSettingsInfo settingsInfo) {
        List<BusinessHoursScheduleInfo> businessHoursSchedules = SccAppContextUtil.getService(SCCDataService.class)
                .getBusinessHoursSchedules(tenantId, profileId);
        return businessHoursSchedules.stream().filter((entry) -> filterSchedule(entry.getDayOfWeek(),
                entry.isGlobal(), settingsInfo.isUseGlobalWeekdaySettings(), settingsInfo.isUseGlobalSpecialSettings()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps a global entry only if the matching use-global flag is on, and a profile entry only if
     * it is off. Weekday entries (dayOfWeek set) follow useGlobalWeekdaySettings and special-date
     * entries (dayOfWeek null) follow useGlobalSpecialSettings. Example: with the weekday flag
     * true and the special flag false, global weekday rows and profile special rows pass, and the
     * other two kinds are dropped.
     */
    private static boolean filterSchedule(Integer dayOfWeek, boolean global, boolean useGlobalWeekdaySettings, boolean useGlobalSpecialSettings) {
        boolean include = true;
        if ((dayOfWeek != null && global == true && useGlobalWeekdaySettings == false)
                || (dayOfWeek == null && global == true && useGlobalSpecialSettings == false)) {
            include = false;
        } else if ((dayOfWeek != null && global == false && useGlobalWeekdaySettings == true)
                || (dayOfWeek == null && global == false && useGlobalSpecialSettings == true)) {
            include = false;
        }
        return include;
    }

    /**
     * An empty schedule list means open. In all-day mode, weekday rows are ignored and only
     * special dates can close the business, starting from open. Otherwise the weekday check
     * decides first and special dates may then override it.
     */
    public static boolean isOpenForBusiness(BusinessHoursSettingsInfo settingsInfo, List<BusinessHoursScheduleInfo> businessHoursSchedules) {
        boolean allDay = settingsInfo.isAllDay();
        String timeZoneString = settingsInfo.getTimeZone();
        boolean openForBusiness = true;
        if (!businessHoursSchedules.isEmpty()) {
            openForBusiness = allDay ? checkSpecialDates(true, businessHoursSchedules, timeZoneString)
                    : checkIfOpen(businessHoursSchedules, timeZoneString);
        }
        return openForBusiness;
    }

    /**
     * Scans every special-date entry without stopping, so when several cover the current instant,
     * the last one in the list decides. Non-CUSTOM entries span whole days. A CUSTOM entry means
     * open inside its hours and closed for the rest of its dates: a CUSTOM 10:00-14:00 entry for
     * one date closes the business at 16:00 that day, even if the weekday hours say open. Entries
     * that do not cover today leave the incoming value untouched.
     */
    private static boolean checkSpecialDates(boolean openForBusiness, List<BusinessHoursScheduleInfo> businessHoursSchedules, String timeZoneString) {
        TimeZone timeZone = timeZoneString == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneString);
        Calendar currentDate = Calendar.getInstance(timeZone);
        for (BusinessHoursScheduleInfo bhsi : businessHoursSchedules) {
            if (bhsi.getDayOfWeek() != null) {
                continue;
            }
            String scheduleTimeZoneStr = bhsi.getTimeZone();
            // A blank schedule zone falls back to the calendar's zone, not to the zone used by the
            // previous entry.
            timeZone = scheduleTimeZoneStr == null || scheduleTimeZoneStr.trim().isEmpty() ? currentDate.getTimeZone()
                    : TimeZone.getTimeZone(scheduleTimeZoneStr);
            Date fromDate = bhsi.getFromDate();
            Date toDate = bhsi.getToDate();
            Schedule scheduleType = bhsi.getScheduleType();
            Time fromTime = scheduleType == Schedule.CUSTOM ? bhsi.getFromTime() : START_OF_DAY_TIME;
            Time toTime = scheduleType == Schedule.CUSTOM ? bhsi.getToTime() : END_OF_DAY_TIME;

            long fromTimeInMillis = getTimeInMilliSeconds(fromDate, fromTime, timeZone);
            long toTimeInMillis = getTimeInMilliSeconds(toDate, toTime, timeZone);
            long currentTimeInMillis = currentDate.getTimeInMillis();

            if (currentTimeInMillis >= fromTimeInMillis && currentTimeInMillis <= toTimeInMillis) {
                openForBusiness = scheduleType == Schedule.CLOSED ? false : true;
            } else if (scheduleType == Schedule.CUSTOM) {
                fromTimeInMillis = getTimeInMilliSeconds(fromDate, START_OF_DAY_TIME, timeZone);
                toTimeInMillis = getTimeInMilliSeconds(toDate, END_OF_DAY_TIME, timeZone);
                if (currentTimeInMillis >= fromTimeInMillis && currentTimeInMillis <= toTimeInMillis) {
                    openForBusiness = false;
                }
            }
        }

        return openForBusiness;
    }

    /**
     * Combines a date and a time in the given zone into epoch milliseconds. A null date means
     * today and a null time means now, both in that zone, and a null zone means the JVM default.
     * The result is truncated to whole seconds, so 09:00:00 on any date yields a multiple of 1000.
     */
    private static long getTimeInMilliSeconds(final Date date, final Time time, final TimeZone tz) {
        ZoneId zoneId = tz != null ? tz.toZoneId() : TimeZone.getDefault().toZoneId();
        LocalDate localDate = date != null ? date.toLocalDate() : LocalDate.now(zoneId);
        LocalTime localTime = time != null ? time.toLocalTime() : LocalTime.now(zoneId);
        return LocalDateTime.of(localDate, localTime).atZone(zoneId).toEpochSecond() * 1000;
    }

    /**
     * Only the first weekday entry for today's index counts, because the loop breaks after it.
     * ALLDAY opens; CUSTOM opens when now falls between today's from and to times in the settings
     * zone, inclusive; any other type leaves the day closed. With no entry for today, the result
     * is closed before special dates are applied.
     */
    private static boolean checkIfOpen(List<BusinessHoursScheduleInfo> businessHoursSchedules, final String timeZoneString) {
        boolean openForBusiness = false;
        TimeZone currentTz = timeZoneString == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneString);
        Calendar currentDate = Calendar.getInstance(currentTz);
        int currentDayOfWeek = getDayOfWeek(currentDate);

        // Check if current day is a weekday and during the open hours as per the selected timezone
        for (BusinessHoursScheduleInfo bhsi : businessHoursSchedules) {
            Integer dayOfWeek = bhsi.getDayOfWeek();
            if (dayOfWeek == null || currentDayOfWeek != dayOfWeek) {
                continue;
            }
            long current = currentDate.getTimeInMillis();
            long from = getTimeInMilliSeconds(null, bhsi.getFromTime(), currentTz);
            long to = getTimeInMilliSeconds(null, bhsi.getToTime(), currentTz);
            Schedule scheduleType = bhsi.getScheduleType();
            if (scheduleType == Schedule.ALLDAY
                    || ((scheduleType == Schedule.CUSTOM) && current >= from && current <= to)) {
                openForBusiness = true;
            }
            break;
        }

        //Check if the current date falls under special dates
        openForBusiness = checkSpecialDates(openForBusiness, businessHoursSchedules, timeZoneString);
        return openForBusiness;
    }

    /**
     * Example: Calendar gives Monday as 2, and (2+5)%7 = 0; Sunday is 1, and (1+5)%7 = 6.
     */
    private static int getDayOfWeek(final Calendar cal) {
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        //Convert java Day_of_week value to weekday value in business hours
        // Java: Sunday-Sat => 1-7; 1 = Sunday, 7 = Saturday
        // Business hours: Monday-Sunday => 0-6; 0 = Monday, 6 = Sunday
        dayOfWeek = (dayOfWeek + 5) % 7;
        return dayOfWeek;
    }

}
