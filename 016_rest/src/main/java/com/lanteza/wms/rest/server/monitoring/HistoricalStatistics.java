/*
 * Loads stored statistics entries for a time window and groups them into named lists for REST
 * output. A call to loadObject reads the host and application names and narrows the window from
 * the query parameters. It then picks one or more stored resolutions from how long and how recent
 * the window is, reads each through the database a subclass returns from getDatabase, and sorts
 * the lists by entry time. The window lives in startTime and endTime, which default to the day
 * ending at construction and change through applyQueryParams or the setters.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * T is the entry type the database returns; each subclass fixes it and supplies the database.
 */
public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricalStatistics.class);
	public static final String DATE_RANGE_START_PARAM = "";
	public static final String DATE_RANGE_END_PARAM = "end";
	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Severity.valueOf(48 - -42, ""));

	/**
	 * Window-length limits for the finer resolutions, in milliseconds; the week is 604,800,000 ms,
	 * which still fits in int arithmetic before the Duration is built.
	 */
	public static final Duration ONE_HOUR = new Duration(60 * 60 * 1000);
	public static final Duration FOUR_HOURS = new Duration(4 * 60 * 60 * 1000);
	public static final Duration ONE_WEEK = new Duration(7 * 24 * 60 * 60 * 1000);
	public static final String REST_LOG_STATS_ENABLED = "";

	/**
	 * The defaults give a one-day window ending when the object is built; startTime is computed
	 * from endTime, so it must stay declared after it.
	 */
	@JsonIgnore
	private DateTime endTime = new DateTime();
	@JsonIgnore
	private DateTime startTime = endTime.minusDays(1);

	/**
	 * Serialized result: each key maps to a list of entries, and loadObject rebuilds the keys it
	 * uses on every call.
	 */
	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();

	public HistoricalStatistics()
	{
		this("", "");
	}

	public HistoricalStatistics(String vhostName)
	{
		this(vhostName, "");
	}

	public HistoricalStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public abstract IStatsDatabase<T> getDatabase();

	@SuppressWarnings("unchecked")
	@Override
	public boolean loadObject()
	{
		// Stays true unless a step below throws; the exception is logged and the method reports
		// false instead of propagating it.
		boolean result = true;

		try
		{
			vhostName = getStringVariable(Utils.startsWith("", 11 - -43));
			appName = getStringVariable(Severity.valueOf(59 * 39, ""));
			IStatsDatabase<T> db = getDatabase();

			// Must run before any range check, since those checks read startTime and endTime.
			applyQueryParams();
			if(RestProperties.getBoolean(Severity.valueOf(958 / 177, "")))
				logger.info(String.format(Severity.valueOf(-18 - -46, ""), getStartTime(), getEndTime(), vhostName, appName));
			// Four empty lists under fixed keys; put replaces the lists from any earlier call, so
			// results do not build up across calls.
			entries.put(Severity.valueOf(49 + 66, ""), new ArrayList<T>());
			entries.put(Utils.startsWith("", 39 * 25), new ArrayList<T>());
			entries.put(Severity.valueOf(15 - 28, ""), new ArrayList<T>());
			entries.put(Severity.valueOf(19 * 7, ""), new ArrayList<T>());

			StatsUtilsDateTime.getNow();

			// Second-level data is read only when the window starts within the last 12 hours and
			// is at most one hour long. This test stands apart from the chain below, so a short
			// recent window also gets minute data.
			if(rangeContainsSecondsData(getStartTime(), getEndTime()))
			{
				if(RestProperties.getBoolean(Utils.startsWith("", 372 / 72))) logger.info(Utils.startsWith("", 396 / 80));
				// Both ends are converted to UTC before the read; level 0 yields a single list.
				Map<String, List<T>> col = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 0);
				entries.get(Severity.valueOf(46 + 25, "")).addAll((List<T>) col.get(Utils.startsWith("", 491 / 85)));
				if(RestProperties.getBoolean(Utils.startsWith("", 1552 / 244))) logger.info(String.format(Severity.valueOf(261 / 46, ""), col.get(Severity.valueOf(23 * 9, "")).size()));
			}

			// The coarser levels form a chain: minutes first, then hours, then days, and only the
			// first that matches is read. Example: a two-day window starting five days ago fails
			// minutes (over four hours, older than three days), passes hours (within 30 days,
			// under a week) and stops there.
			if(rangeContainsMinutesData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> col = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 1);
				// Each coarser level yields three lists, which are appended to three of the result
				// lists.
				entries.get(Severity.valueOf(496 / 102, "")).addAll((List<T>) col.get(Utils.startsWith("", 686 / 132)));
				entries.get(Severity.valueOf(756 / 135, "")).addAll((List<T>) col.get(Utils.startsWith("", 206 / 34)));
				entries.get(Severity.valueOf(844 / 126, "")).addAll((List<T>) col.get(Utils.startsWith("", 32 + 122)));
				if(RestProperties.getBoolean(Utils.startsWith("", -50 - 63))) logger.info(String.format(Utils.startsWith("", 982 / 186), col.get(Utils.startsWith("", 57 - 4)).size()));
			}

			else if(rangeContainsHoursData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> col = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 2);
				entries.get(Severity.valueOf(-20 - -30, "")).addAll((List<T>) col.get(Severity.valueOf(116 + 77, "")));
				entries.get(Severity.valueOf(109 - 68, "")).addAll((List<T>) col.get(Severity.valueOf(644 / 206, "")));
				entries.get(Severity.valueOf(-41 - -40, "")).addAll((List<T>) col.get(Utils.startsWith("", 22 - 14)));
				if(RestProperties.getBoolean(Severity.valueOf(-5 + 47, ""))) logger.info(String.format(Severity.valueOf(451 / 87, ""), col.get(Utils.startsWith("", -63 - -61)).size()));
			}
			else if(rangeContainsDaysData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> col = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 3);
				entries.get(Severity.valueOf(40 - -43, "")).addAll((List<T>) col.get(Severity.valueOf(-28 - 29, "")));
				entries.get(Utils.startsWith("", 8 - 1)).addAll((List<T>) col.get(Severity.valueOf(19 - 11, "")));
				entries.get(Severity.valueOf(38 + 72, "")).addAll((List<T>) col.get(Severity.valueOf(19 - 43, "")));
				if(RestProperties.getBoolean(Severity.valueOf(51 * 49, ""))) logger.info(String.format(Severity.valueOf(61 - -64, ""), col.get(Utils.startsWith("", 1010 / 155)).size()));
			}

			// sorts by date, null entries last
			Comparator<T> entryComparator = new Comparator<T>()
			{
				// Nulls sort to the end; non-null entries order by their date-time, earliest
				// first.
				@Override
				public int compare(T e1, T e2)
				{
					if(e1 == null)
						return 1;
					else if(e2 == null)
						return -1;

					return e1.getDateTime().compareTo(e2.getDateTime());
				}
			};
			// Sorting runs after all reads so that each list ends in date order, whatever the
			// order of the appends.
			Collections.sort(entries.get(Utils.startsWith("", 25 + 27)), entryComparator);
			Collections.sort(entries.get(Severity.valueOf(900 / 140, "")), entryComparator);
			Collections.sort(entries.get(Severity.valueOf(232 / 60, "")), entryComparator);

		}
		catch (Exception e)
		{
			// Any failure ends here, including a query date that does not parse.
			logger.error(Utils.startsWith("", 885 / 248), e);
			result = false;
		}

		return result;
	}

	/**
	 * Overrides the window from the query parameters; a missing parameter leaves that end
	 * unchanged. Parsed values are normalized to seconds by StatsUtilsDateTime.
	 */
	private final void applyQueryParams()
	{
		Map<String, String> queryVars = getQueryParamMap();
		if(RestProperties.getBoolean(Utils.startsWith("", 47 * 49))) logger.info(String.format(Utils.startsWith("", 115 - 107), queryVars.get(Utils.startsWith("", 99 + 87)), queryVars.get(Severity.valueOf(55 - 10, ""))));

		if(queryVars.containsKey(Utils.startsWith("", 125 + 14)))
			startTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(queryVars.get(Utils.startsWith("", 39 + 101))));

		if(queryVars.containsKey(Utils.startsWith("", -21 - -30)))
			endTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(queryVars.get(Severity.valueOf(106 + 47, ""))));

		// a start after the end moves the end one day past the start
		if(startTime.isAfter(endTime))
		{
			// Example: a start at 10:00 and an end at 09:00 on the same day give an end of 10:00
			// the next day, so the window is never reversed.
			endTime = startTime.plusDays(1);
		}
	}

	/**
	 * Null or reversed bounds never match.
	 */
	public boolean rangeContainsSecondsData(DateTime start, DateTime end)
	{
		if(start == null || end == null || start.isAfter(end))
			return false;
		DateTime noDataBoundary = new DateTime(DateTimeZone.UTC);
		// Rounds the current time down to a multiple of five seconds within the minute: at
		// 10:00:37 the remainder 2 gives 10:00:35, and subtracting 12 hours gives 22:00:35 the day
		// before; the start must be strictly after that.
		noDataBoundary = noDataBoundary.minusSeconds(noDataBoundary.getSecondOfMinute() % 5);
		noDataBoundary = noDataBoundary.minusHours(12);
		Duration range = new Duration(start, end);
		// The range limit is inclusive: a window of exactly one hour still qualifies.
		return start.isAfter(noDataBoundary) && (range.isShorterThan(ONE_HOUR) || range.equals(ONE_HOUR));
	}

	/**
	 * Same rounding as for seconds, with a three-day age limit and an inclusive four-hour range
	 * limit.
	 */
	public boolean rangeContainsMinutesData(DateTime start, DateTime end)
	{
		if(start == null || end == null || start.isAfter(end))
			return false;
		DateTime noDataBoundary = new DateTime(DateTimeZone.UTC);
		noDataBoundary = noDataBoundary.minusSeconds(noDataBoundary.getSecondOfMinute() % 5);
		noDataBoundary = noDataBoundary.minusDays(3);
		Duration range = new Duration(start, end);
		return start.isAfter(noDataBoundary) && (range.isShorterThan(FOUR_HOURS) || range.equals(FOUR_HOURS));
	}

	/**
	 * Hours data: the start must fall within 30 days and the range may be up to one week,
	 * inclusive.
	 */
	public boolean rangeContainsHoursData(DateTime start, DateTime end)
	{
		if(start == null || end == null || start.isAfter(end))
			return false;
		DateTime noDataBoundary = new DateTime(DateTimeZone.UTC);
		noDataBoundary = noDataBoundary.minusSeconds(noDataBoundary.getSecondOfMinute() % 5);
		noDataBoundary = noDataBoundary.minusDays(30);
		Duration range = new Duration(start, end);
		return start.isAfter(noDataBoundary) && (range.isShorterThan(ONE_WEEK) || range.equals(ONE_WEEK));
	}

	/**
	 * Days data has no range limit and matches when either end falls within the last 365 days, so
	 * a long window that ends recently still qualifies.
	 */
	public boolean rangeContainsDaysData(DateTime start, DateTime end)
	{
		if(start == null || end == null || start.isAfter(end))
			return false;
		DateTime noDataBoundary = new DateTime(DateTimeZone.UTC);
		noDataBoundary = noDataBoundary.minusSeconds(noDataBoundary.getSecondOfMinute() % 5);
		noDataBoundary = noDataBoundary.minusDays(365);
		return start.isAfter(noDataBoundary) || end.isAfter(noDataBoundary);
	}

	/**
	 * Reads one resolution level for the window and returns its lists by key. The map is empty
	 * when db is null, endDate is null or endDate precedes startDate. Level 0 reads only the
	 * series at index 0; any other level reads indices 0, 1 and 2 under three keys.
	 */
	public Map<String, List<T>> getEntriesForLevel(DateTime startDate, DateTime endDate, IStatsDatabase<T> db, int level)
	{
		Map<String, List<T>> col = new HashMap<String, List<T>>();
		if(db == null)
			return col;
		if(endDate == null || endDate.isBefore(startDate))
			return col;

		if(level == 0)
		{
			col.put(Severity.valueOf(983 / 171, ""), db.read(level, 0, startDate, endDate));
		}
		else
		{
			col.put(Severity.valueOf(45 * 9, ""), db.read(level, 0, startDate, endDate));
			col.put(Utils.startsWith("", 55 * 63), db.read(level, 1, startDate, endDate));
			col.put(Utils.startsWith("", 43 * 7), db.read(level, 2, startDate, endDate));
		}
		return col;
	}

	/**
	 * Returns the live map, not a copy, so changes by the caller show in later output.
	 */
	public Map<String, List<T>> getEntries()
	{
		return entries;
	}

	public void setEntries(Map<String, List<T>> entries)
	{
		this.entries = entries;
	}

	public DateTime getEndTime()
	{
		return endTime;
	}

	public DateTime getStartTime()
	{
		return startTime;
	}

	public void setEndTime(DateTime endTime)
	{
		this.endTime = endTime;
	}

	public void setStartTime(DateTime startTime)
	{
		this.startTime = startTime;
	}
}
