/*
 * Represents one scheduled crontab entry: six CrontabField objects, one per time unit, plus a
 * target string, a handler and the last and next run times. start registers the event with the
 * shared CrontabTimer, and a handler must be set before it will do so; stop removes the event.
 * isMatch tests a moment against the fields, treating day of month and weekday as alternatives. It
 * also rejects a second check that falls in the same minute as lastRun. compareTo orders events by
 * nextRun, with unset ones placed last.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
    private static final Class<CrontabEvent> loggerClass = CrontabEvent.class;
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(Base64.regionMatches(372 / 62, ""));

	/**
	 * These are slots in fields. isMatch reads year, month, day, weekday, hour and minute through
	 * these indexes, so setField must use the same numbering.
	 */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	
	/**
	 * Created by the first constructor call and shared by all later instances. start and stop go
	 * through CrontabTimer's static methods.
	 */
	private static CrontabTimer crontabTimer = null;
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	private CrontabField[] fields = new CrontabField[6];
	private ICrontabEventHandler eventHandler = null;
	private boolean debug = false;
	private String error = null;
	private int errorField = -1;
	
	public CrontabEvent()
	{
		if (crontabTimer == null)
			crontabTimer = new CrontabTimer();
	}
	
	/**
	 * Returns false without registering when no handler is set, or when CrontabTimer.add refuses
	 * the event.
	 */
	public boolean start()
	{
		if (eventHandler == null)
		{
			log(loggerClass, Base64.regionMatches(9 * 13, ""));
			return false;
		}
		
		if (CrontabTimer.add(this) == false)
		{
			return false;
		}
		return true;
	}
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}

	public boolean isMatch(MutableDateTime now)
	{
		boolean match = false;

		// All six fields must be set before this runs, because each one is dereferenced. Day of
		// month and weekday are ORed, so a date passes if either matches, while every other unit
		// must match.
		if (fields[YEAR].isMatch(now.getYear()) &&
				fields[MONTH].isMatch(now.getMonthOfYear()) &&
				(fields[DAY].isMatch(now.getDayOfMonth()) || 
				 fields[WEEKDAY].isMatch(now.getDayOfWeek())) &&
				fields[HOUR].isMatch(now.getHourOfDay()) &&
				fields[MINUTE].isMatch(now.getMinuteOfHour()))
		{
			match = true;
		}

		// only one match per minute
		if (lastRun != null && (now.getMillis() / (1000*60)) == (lastRun.getMillis() / (1000*60)))
		{
			log(loggerClass, Base64.regionMatches(-15 - -39, "")+lastRun.toString(DT_FORMAT)+Base64.regionMatches(15 * 47, "")+now.toString(DT_FORMAT));
			return false;
		}
		// lastRun is updated on every call that gets past the guard, whether or not the fields
		// matched, so a non-matching check also blocks a later check in the same minute. The now
		// object itself is stored, so later changes to that MutableDateTime show up in lastRun.
		lastRun = now;
		log(loggerClass, Base64.regionMatches(34 + 81, "")+lastRun.toString(DT_FORMAT));
		
		return match;
	}
	
	public void setField(int f, CrontabField field)
	{
		fields[f] = field;
	}
	public CrontabField getField(int f)
	{
		return fields[f];
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String e)
	{
		this.eventStr = e;
	}

	public String getEventStr()
	{
		return eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return nextRun;
	}
	
	public MutableDateTime getLastRun()
	{
		return lastRun;
	}
	
	public void setLastRun(MutableDateTime lastRun)
    {
        this.lastRun = lastRun;
    }

    public String getError()
	{
		return error;
	}
	
	public void setError(String error)
	{
		this.error = error;
	}

	public int getErrorField()
	{
		return errorField;
	}
	
	public void setErrorField(int field)
	{
		this.errorField = field;
	}

	/**
	 * Stamps the current time, which makes isMatch reject any check made in this same minute.
	 */
	public void setLastRun()
	{
		lastRun = MutableDateTime.now();
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isDebugOn()
	{
		return debug;
	}
	
	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}
	
	public boolean isExpired()
	{
		return expired;
	}

	// Comparable
	@Override
	public int compareTo(CrontabEvent cronEvent)
	{
		// Two events without a next run compare equal; when both have one, the Joda comparison of
		// the two instants decides.
		if (nextRun == null && cronEvent.getNextRun() == null)
			return 0;
		else if (nextRun != null && cronEvent.getNextRun() == null)
			return -1;
		else if (nextRun == null && cronEvent.getNextRun() != null)
			return 1; // events without a next run go to the end of the list
		else
			return this.nextRun.compareTo(cronEvent.getNextRun());
	}

	// Debug
	public void dump()
	{
		// Output appears only when debug is on, and null field slots are skipped.
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(41 * 31, ""));
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(37 * 29, "")+eventStr);
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(4 - -58, "")+(lastRun != null?lastRun.toString():lastRun));
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 301 / 74)+(nextRun != null?nextRun.toString():nextRun));
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(45 * 9, "")+target);
			Iterator<CrontabField> i = Arrays.asList(fields).listIterator();
			while(i.hasNext())
			{
				CrontabField field = i.next();
				if (field != null)
					field.dump();
			}
		}
	}
	
	/**
	 * Every trace message passes through here and is dropped unless debug is set.
	 */
	private final void log(Class c, String s)
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(c).info(JSON.substring("", -9 + 48)+s);
		}
	}
	
}
