/*
 * Supplies a clock that can be shifted by a fixed offset, and truncates DateTime values to
 * 5-second, minute, hour or day buckets. setCurrentTime stores the gap between a given time and
 * the real UTC time. The getNow methods add that gap to the real time, and each no-argument
 * getNormalizedTo* method truncates that shifted value. compare orders two times field by field,
 * and getHoursOffsetFromUTC reports the default zone's offset in whole hours.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime {
	
	/**
	 * Shared by every caller. It stays 0, meaning the real clock, until setCurrentTime is called.
	 */
	static int timeOffsetMillis = 0;
	
	public static void setCurrentTime(DateTime time)
	{
		DateTime now = DateTime.now(DateTimeZone.UTC);
		// The offset must fit in an int, about plus or minus 24.8 days, for the cast to preserve
		// it.
		timeOffsetMillis = (int) (time.getMillis() - now.getMillis());
	}
	
	public static DateTime getNow()
	{
		DateTime now = DateTime.now(DateTimeZone.UTC);
		return now.plusMillis(timeOffsetMillis);
	}

	public static DateTime getNow(DateTimeZone timeZone)
	{
		// The same offset applies whatever zone is asked for, because the offset is a duration.
		DateTime now = DateTime.now(timeZone);
		return now.plusMillis(timeOffsetMillis);
	}

	public static DateTime getNormalizedToSeconds()
	{
		return getNormalizedToSeconds(getNow());
	}
	
	public static DateTime getNormalizedToSeconds(DateTime now)
	{
		// Milliseconds are dropped, and the seconds are rounded down to a multiple of 5 in the
		// value's own zone.
		return new DateTime(now.getYear() ,now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), now.getMinuteOfHour(), normalizeSeconds(now), now.getZone());
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}
	public static DateTime getNormalizedToMinutes(DateTime now)
	{
		return new DateTime(now.getYear() ,now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), now.getMinuteOfHour(), 0, now.getZone());
	}
	
	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}
	
	public static DateTime getNormalizedToHours(DateTime now)
	{
		return new DateTime(now.getYear() ,now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), 0, 0, now.getZone());	
	}
	
	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}
	
	public static DateTime getNormalizedToDays(DateTime now)
	{
		return new DateTime(now.getYear() ,now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, now.getZone());	
	}
	
	public static int normalizeSeconds(DateTime time)
	{
		int seconds = time.getSecondOfMinute();
		if (seconds != 0)
		{
			// Integer division floors the value, for example 37 / 5 = 7, then 7 * 5 = 35.
			seconds = seconds / 5;
			seconds = seconds * 5;
		}	
		return seconds;
	}
	
	public static int compare(DateTime left,DateTime right)
	{
		// Returns the difference of the first field that differs, so only the sign is meaningful.
		// For example, 10:05 against 10:03 gives 2. Milliseconds are ignored, and local field
		// values are compared as they are, without converting to a common zone.
		int result = left.getYear() - right.getYear();
		if (result == 0)
		{
			result = result + (left.getMonthOfYear() - right.getMonthOfYear());
		}
		if (result == 0)
		{
			result = result + (left.getDayOfMonth() - right.getDayOfMonth());
		}
		if (result == 0)
		{
			result = result + (left.getHourOfDay() - right.getHourOfDay());
		}
		if (result == 0)
		{
			result = result + (left.getMinuteOfHour() - right.getMinuteOfHour());
		}
		if (result == 0)
		{
			result = result + (left.getSecondOfMinute() - right.getSecondOfMinute());
		}
		return result;
	}
	public static int getHoursOffsetFromUTC()
	{
		// Uses the real current time, not getNow, and integer division truncates, so an offset of
		// +5:30 gives 5.
		return DateTimeZone.getDefault().getOffset(DateTime.now()) / 1000 / 60 / 60;
	}
}
