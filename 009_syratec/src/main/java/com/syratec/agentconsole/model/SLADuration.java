package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Measures elapsed time counting only each weekday's working hours and skipping holiday days.
 */
public class SLADuration {

	/**
	 * A list of holidays in dateTime
	 * 
	 */
	private Set<DateTime> mTenantHolidays = new HashSet<DateTime>();
	private Map<Integer, WorkingDay> mTenantWorkingHours = new HashMap<Integer, WorkingDay>();

	/**
	 * The constructor
	 * 
	 * @param holiday
	 * @param workingHours
	 */
	public SLADuration(Set<DateTime> holiday, Map<Integer, WorkingDay> workingHours) {
		mTenantHolidays = holiday;
		mTenantWorkingHours = workingHours;
		// Runs last so that null arguments are replaced and an empty map gets the defaults.
		loadDefaultHours();
	}

	/**
	 * The constructor
	 * 
	 */
	public SLADuration(Long tenantId) {
		mTenantHolidays = loadTenantHolidaysFromDatabase(tenantId);
		mTenantWorkingHours = loadTenantWorkingHours(tenantId);
		loadDefaultHours();
	}

	public void loadDefaultHours() {
		if (mTenantHolidays == null) {
			mTenantHolidays = new HashSet<DateTime>();
		}
		if (mTenantWorkingHours == null) {
			mTenantWorkingHours = new HashMap<Integer, WorkingDay>();
		}
		if (mTenantWorkingHours.isEmpty()) {
			for (int i = 1; i <= 7; i++) {
				// With the 59.999 seconds added in getWorkingIntervalForDate, 00:00 to 23:59
				// covers the whole day except its last millisecond.
				WorkingDay workDay = new WorkingDay(i, 0, 0, 23, 59);
				mTenantWorkingHours.put(workDay.getDay(), workDay);
			}

		}
	}

	/**
	 * 
	 * @param tenantId
	 * @return
	 */
	public static Map<Integer, WorkingDay> loadTenantWorkingHours(Long tenantId) {
		Map<Integer, WorkingDay> lvTenantWorkingHours = new HashMap<Integer, WorkingDay>();
		List<WorkingDay> workingDays = SccAppContextUtil.getService(SCCDataService.class)
				.loadTenantWorkingHours(tenantId);
		for (WorkingDay workingDay : workingDays) {
			lvTenantWorkingHours.put(workingDay.getDay(), workingDay);
		}

		return lvTenantWorkingHours;
	}

	/**
	 * 
	 * @param tenantId
	 * @return
	 */
	public static Set<DateTime> loadTenantHolidaysFromDatabase(Long tenantId) {
		// Holidays are loaded as UTC DateTimes. Joda equality compares both the instant and the
		// zone.
		DateTimeZone dtz = DateTimeZone.forID("UTC");
		Set<DateTime> lvTenantHolidays = new HashSet<DateTime>();
		List<DateTime> holidays = SccAppContextUtil.getService(SCCDataService.class).loadTenantHolidays(tenantId, dtz);
		for (DateTime holiday : holidays) {
			lvTenantHolidays.add(holiday);
		}
		return lvTenantHolidays;
	}

	public long calculateElapsedTimeInWholeSeconds(DateTime lastCalculated, DateTime now, DateTimeZone dtz) {

		// Any partial second rounds up, so 1001 ms gives 2 and 0 ms gives 0.
		return (long) Math.ceil(calculateElapsedTime(lastCalculated, now, dtz).getMillis() / 1000.0d);
	}

	/**
	 * 
	 * @param lastCalculated
	 * @param now
	 * @return
	 */
	public Duration calculateElapsedTime(DateTime lastCalculated, DateTime now, DateTimeZone dtz) {
		// Days are walked one at a time from midnight of lastCalculated's day in dtz until a day
		// starts after now. If now falls before that day, the result is zero.
		DateTime dateBeingProcessed = new DateTime(lastCalculated, dtz).withTimeAtStartOfDay();
		// The whole day currently being processed
		Interval processingInterval = getEntireDayIntervalForDate(dateBeingProcessed);

		// Result Duration starts with Zero
		Duration duration = new Duration(null);

		// Loop through all the days between lastCalculated and now
		while (processingInterval.contains(now) || processingInterval.isBefore(now)) {
			// Calculate Duration for the Day being processed
			// Get intersection with Working Hours for the Day
			Interval workingHours = getWorkingIntervalForDate(dateBeingProcessed, dtz);
			// if we are processing lastCalculated day then start from
			// lastCalculated time for current day
			if (processingInterval.contains(lastCalculated) && !workingHours.getStart().isAfter(lastCalculated)) {
				if (workingHours.contains(lastCalculated)) {
					// On the first day, counting starts at lastCalculated, not at the opening
					// time.
					workingHours = workingHours.withStart(lastCalculated);
				} else if (workingHours.getEnd().isBefore(lastCalculated)
						|| workingHours.getEnd().isEqual(lastCalculated)) {
					// no need to calculate further duration for current day
					// since
					// we finished all working hours for the day
					workingHours = new Interval(lastCalculated, lastCalculated);
				}
			}
			if (processingInterval.contains(now)) {
				if (workingHours.getStart().isAfter(now)) {
					// If now is before the day's opening, nothing counts for that day.
					workingHours = new Interval(now, now);
				} else if (workingHours.contains(now)) {
					workingHours = workingHours.withEnd(now);
				} else if (workingHours.getEnd().isBefore(now)) {
					// all good, the end hours is before now, so we will use
					// full
					// hours
				}
			}
			// Example with hours 09:00 to 17:59: lastCalculated Mon 17:00 adds 59m59.999s. Now Tue
			// 10:00 adds 1h more.
			duration = duration.plus(workingHours.toDuration());
			dateBeingProcessed = dateBeingProcessed.plusDays(1);
			processingInterval = getEntireDayIntervalForDate(dateBeingProcessed);
		}
		return duration;

	}

	/**
	 * 
	 * @param start
	 * @return
	 */
	private Interval getEntireDayIntervalForDate(DateTime start) {
		DateTime end = start.plusDays(1);
		Interval interval = new Interval(start, end);
		return interval;
	}

	/**
	 * 
	 * @param start
	 * @return
	 */
	private Interval getWorkingIntervalForDate(DateTime start, DateTimeZone dtz) {

		if (mTenantWorkingHours.isEmpty()) {
			Interval lvWorkingInterval = getEntireDayIntervalForDate(start);
			return lvWorkingInterval;
		}
		// Get the current day of week
		// 1 means Monday to 7 -> Sunday
		int dayOfWeek = start.getDayOfWeek();
		// Get the working hours for the current day
		WorkingDay workingDay = mTenantWorkingHours.get(dayOfWeek);
		// if we have entry in our working hours map and the start time is not
		// in holidays then calculate the duration of current day
		if (workingDay != null && !mTenantHolidays.contains(start)) {
			// This branch runs only when the weekday has hours and the start-of-day instant, in
			// the same zone, is not in the holiday set.
			DateTime startOfficeHours = new DateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(),
					workingDay.getStartHour(), workingDay.getStartMin(), 0, 0, dtz);
			DateTime endOfficeHours = new DateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(),
					workingDay.getEndHour(), workingDay.getEndMin(), 59, 999, dtz);
			Interval lvWorkingInterval = new Interval(startOfficeHours, endOfficeHours);
			return lvWorkingInterval;
		} else {
			// if we don't have data for the day or it is a holiday then the
			// day has no working time
			Interval lvWorkingInterval = new Interval(start, start);
			return lvWorkingInterval;
		}
		
	}

}
