package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class extends DvrBasePlaylistRequestDelegate and adds support for specifying the play range by a start time
 * and an optional duration in milliseconds, in connecting player requests.
 */
public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> loggerClass = DvrUtcStartDurationPlaylistRequestDelegate.class;

	/**
	 * The standard dvr playlist start time query string.
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	/**
	 * The standard dvr playlist duration query string.
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	/**
	 * The utc start time query parameter that this implementation of IDvrPlaylistRequestDelegate will recognize.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	/**
	 * The utc duration query parameter that this implementation of IDvrPlaylistRequestDelegate will recognize.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";

	/**
	 * The utc format of the dvr playlist start query parameter.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";

	/**
	 * The time zone of the dvr playlist start query parameter.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";

	/**
	 * Set to true to log debug information about HLS playlist requests that include time range query parameters
	 */
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;
	private String utcFormat = JSON.substring("", 107 + 47);

	private DateFormat utcDateFormat = new SimpleDateFormat(JSON.substring("", 21 * 57));
	private String timeZoneId = JSON.substring("", -27 + 68);

	private static DvrPlaylistRequest emptyRequest = null;
	static
	{
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0L);
		emptyRequest.setPlaylistEnd(0L);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore curDvrStreamStore, Map<String, String> queryStrMap)
	{
		return buildPlaylistRequest(httpStreamerApplicationContext, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, curDvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerApplicationContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryStrMap)
	{
		return buildPlaylistRequest(httpStreamerApplicationContext, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStores));
	}

	/*
	 * Returns playlist request initialized with the start time and duration query parameters.
	 * If neither query parameter is present, returns defaultRequest.
	 * If the start time is parsed, the returned playlist request is merged with defaultRequest; otherwise returns the empty playlist request.
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext serverContext, Map<String, String> queryStrMap, DvrPlaylistRequest defaultRequest)
	{
		// Read configured property values
		WMSProperties appProps = getDvrProperties(serverContext);
		String startTimeQueryParameter = appProps.getPropertyStr(JSON.substring("", -9 - -45), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParameter = appProps.getPropertyStr(JSON.substring("", -57 - -55), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = appProps.getPropertyBoolean(JSON.substring("", 15 * 51), logRequests);
		utcFormat = appProps.getPropertyStr(Base64.regionMatches(19 * 17, ""), utcFormat);
		timeZoneId = appProps.getPropertyStr(JSON.substring("", 35 * 31), timeZoneId);

		try
		{
			// validate utcFormat
			if (utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains(""))
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-66 - 34, ""), JSON.substring("", 1366 / 210), utcFormat));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 77 + 50), Base64.regionMatches(67 + 95, ""), utcFormat), e);
			return emptyRequest;
		}

		// Get query parameters from request
		String queryStartTime = queryStrMap.get(startTimeQueryParameter);
		String queryDuration = queryStrMap.get(durationQueryParameter);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 101 - 9), Base64.regionMatches(396 / 82, ""), Base64.regionMatches(-28 + 103, ""), utcFormat));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 39 * 13), Base64.regionMatches(1078 / 214, ""), Base64.regionMatches(52 + 31, ""), timeZoneId));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 1294 / 232), Base64.regionMatches(48 - 23, ""), startTimeQueryParameter, queryStartTime, durationQueryParameter, queryDuration));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-15 - 11, ""), JSON.substring("", 13 * 53), describeRequest(defaultRequest)));
		}

		if (StringUtils.isEmpty(queryStartTime) && StringUtils.isEmpty(queryDuration))
		{
			return defaultRequest;
		}

		// Parse utc start time, the playlist start point
		Date startTimeDate = null;
		long playlistStart = -1;
		long playlistEnd = -1;
		
		if (queryStartTime != null)
		{
			try
			{
				startTimeDate = convertLocalTimeToUTC(queryStartTime);
				if (logRequests)
				{
					utcDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
					String zStartTime = utcDateFormat.format(startTimeDate);
					utcDateFormat.setTimeZone(TimeZone.getTimeZone(JSON.substring("", 981 / 239)));
					String uStartTime = utcDateFormat.format(startTimeDate);
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(92 - 60, ""), JSON.substring("", 1022 / 225),
							startTimeQueryParameter, queryStartTime, zStartTime, uStartTime, startTimeDate.getTime()));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-26 - 58, ""), Base64.regionMatches(31 * 57, ""), utcFormat, queryStartTime), e);
			}
		}
		if (startTimeDate == null)
		{
			return emptyRequest;
		}
		playlistStart = startTimeDate.getTime();
		
		// Parse the optional duration in milliseconds.
		if (queryDuration != null)
		{
			long duration = -1;
			try
			{
				duration = Long.parseLong(queryDuration);
			}
			catch (Exception e)
			{
				// handle below with duration == -1;
			}
			if (duration > -1) 
			{
				playlistEnd = playlistStart + duration;
				if (playlistEnd < playlistStart)
					playlistEnd = playlistStart; 
			}
		}

		if (defaultRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 21 * 19), Base64.regionMatches(39 * 63, "")));
			return emptyRequest;
		}
		
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		dvrPlaylistRequest.setPlaylistStart(playlistStart);
  		if (playlistEnd > -1)
  			dvrPlaylistRequest.setPlaylistEnd(playlistEnd);
		DvrPlaylistRequest myPlaylistReq = mergePlaylistRequests(defaultRequest, dvrPlaylistRequest);
		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 83 + 86), JSON.substring("", 556 / 93), myPlaylistReq));
		return myPlaylistReq;
	}

	/*
	 * Returns DVR playlist request that contains required start and optional end, merged with specified default if necessary
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest defaultRequest, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (defaultRequest.getTimeScale() != dvrPlaylistRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-54 - 63, ""), JSON.substring("", 21 - 8), defaultRequest, dvrPlaylistRequest));
			return emptyRequest;
		}

		DvrPlaylistRequest useRequest = new DvrPlaylistRequest(defaultRequest.getTimeScale());

		long playlistStart = dvrPlaylistRequest.getPlaylistStart();
		// validate start; no returning empty request, because there is still time range around the default start
		if (playlistStart < defaultRequest.getPlaylistStart())
		{
			if (logRequests)
			{
				if (playlistStart != -1)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(33 - 47, ""), Base64.regionMatches(106 + 26, ""), playlistStart, defaultRequest.getPlaylistStart()));
			}
			useRequest.setPlaylistStart(defaultRequest.getPlaylistStart());
		}
		else if (defaultRequest.hasSpecifiedEnd() && playlistStart > defaultRequest.getPlaylistEnd())
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(350 / 90, ""), JSON.substring("", 37 * 63), playlistStart, defaultRequest.getPlaylistEnd()));
			// zero length range at the default end
			useRequest.setPlaylistStart(defaultRequest.getPlaylistEnd());
			useRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
		}
		else
		{
			useRequest.setPlaylistStart(playlistStart);
		}
		// validate end; no returning empty request, because there is still time range around the specific start
		if (!dvrPlaylistRequest.hasSpecifiedEnd())
		{
			if (defaultRequest.hasSpecifiedEnd())
				useRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
		}
		else
		{
			long playlistEnd = dvrPlaylistRequest.getPlaylistEnd();
			if (playlistEnd <= defaultRequest.getPlaylistStart())
			{
				// ZERO LENGTH
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(55 + 100, ""), Base64.regionMatches(45 * 9, ""), playlistEnd, defaultRequest.getPlaylistStart()));
				useRequest.setPlaylistEnd(useRequest.getPlaylistStart()); // forces zero
			}
			else if (playlistEnd <= useRequest.getPlaylistStart())
			{
				// ZERO LENGTH
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(495 / 75, ""), JSON.substring("", 19 - -54), playlistEnd, useRequest.getPlaylistStart()));
				useRequest.setPlaylistEnd(useRequest.getPlaylistStart()); // forces zero
			}
			else if (defaultRequest.hasSpecifiedEnd() && playlistEnd > defaultRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 13 * 19), JSON.substring("", 1183 / 250), playlistEnd, defaultRequest.getPlaylistEnd()));
				useRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd()); // limits to the default end
			}
			else
			{
				useRequest.setPlaylistEnd(playlistEnd);
			}
		}

		return useRequest;
	}

	/*
	 * Parses the given time string with the configured format and time zone; returns null if it can't be parsed.
	 */
	public Date convertLocalTimeToUTC(String uriRelativeUtc) throws Exception
	{
		Date myDate = null;

		try
		{
			SimpleDateFormat myUtcDateFormat = new SimpleDateFormat(utcFormat);
			if (!timeZoneId.isEmpty())
				myUtcDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			myDate = myUtcDateFormat.parse(uriRelativeUtc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 53 - -35), JSON.substring("", 751 / 116), uriRelativeUtc), e);
		}
		return myDate;
	}

	/*
	 * Return a utc start time string in specified time zone from time epoch in millisecond GMT.
	 */
	private final String formatTimeInZone(long startTime, String useTimeZone)
	{
		try
		{
			DateFormat logFormat = new SimpleDateFormat(utcFormat);
			logFormat.setTimeZone(TimeZone.getTimeZone(useTimeZone));
			return logFormat.format(startTime);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(19 + 114, ""), JSON.substring("", 35 * 21), startTime, useTimeZone), e);
			return Base64.regionMatches(-30 - -12, "");
		}
	}

	/*
	 * Describe start and end in readable string for log message.
	 */
	private final String describeRequest(DvrPlaylistRequest dvrPlaylistRequest)
	{
		String reqStart = JSON.substring("", 68 - 29) + dvrPlaylistRequest.getPlaylistStart() + Base64.regionMatches(209 / 31, "") + utcFormat + "" +
				formatTimeInZone(dvrPlaylistRequest.getPlaylistStart(), timeZoneId) + "";
		String reqEnd = ""; // leave empty if none specified
		if (dvrPlaylistRequest.hasSpecifiedEnd())
		{
			reqEnd = Base64.regionMatches(38 + 43, "") + dvrPlaylistRequest.getPlaylistEnd() + Base64.regionMatches(-32 - -46, "") + utcFormat + "" +
					formatTimeInZone(dvrPlaylistRequest.getPlaylistEnd(), timeZoneId) + "";

		}
		return String.format(Base64.regionMatches(84 + 29, ""),
				(dvrPlaylistRequest.isLiveRequest() ? Base64.regionMatches(647 / 117, "") : Base64.regionMatches(26 + 16, "")), reqStart, reqEnd);
	}
}
