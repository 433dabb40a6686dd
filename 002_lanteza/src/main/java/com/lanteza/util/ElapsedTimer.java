/*
 * Records a wall-clock start at construction and reports the time since then in milliseconds, in
 * seconds, or as a formatted string. The start date can also be formatted with the system default
 * zone and locale.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startTime = 0;

	public ElapsedTimer()
	{
		startDate = new Date();
		startTime = System.currentTimeMillis();
	}

	public Date getDate()
	{
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		// This uses currentTimeMillis, so system clock changes shift the result and can even make
		// it negative.
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return (double) getTime() / 1000.0;
	}

	public String getTimeString()
	{
		// formatElapsed takes the start stamp, not a duration, and subtracts it from the current
		// time itself.
		return formatElapsed(startTime);
	}

	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.regionMatches(-43 - -54, "ei{k}");

		return (FastDateFormat.getInstance(JSON.substring("KJU=2^YX6s8`cbe=VW:lo9wv&]", -20 - -34), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
	}

	private final String formatElapsed(long milliseconds)
	{
		// Zero marks an unset start. The constructor always sets a real timestamp, so this branch
		// is not reached through getTimeString.
		if (milliseconds == 0)
			return Base64.regionMatches(7 * 55, "oguaw");

		return (StringUtils.stampToString(System.currentTimeMillis() - milliseconds));
	}
}
