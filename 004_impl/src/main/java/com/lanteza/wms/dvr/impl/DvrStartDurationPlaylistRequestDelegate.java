/*
 * Builds a DVR playlist request from the start and duration query parameters and keeps it inside
 * the stream's default playlist window. Both overloads build the default request in DVR time and
 * pass it to applyQueryParameters. That method parses the parameters into a start and an end, and
 * buildPlaylistRequest wraps them in an override request. mergePlaylistRequests then clamps the
 * override against the default window. Values that are missing or malformed fall back to the
 * default start and end. The logRequests flag is refreshed at the start of each call and is shared
 * by all three steps.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	/**
	 * Re-read from the DVR properties on every applyQueryParameters call, with its current value
	 * as the default, and consulted by the build and merge steps of the same call.
	 */
	private boolean logRequests = false;

	// returned when the default and the query string requests use different time scales
	private static DvrPlaylistRequest fallbackRequest = null;
	/**
	 * Start and end are both 0, so a time-scale mismatch yields an empty range at time 0.
	 */
	static
	{
		fallbackRequest = new DvrPlaylistRequest();
		fallbackRequest.setPlaylistStart(0);
		fallbackRequest.setPlaylistEnd(0);
	}

	public DvrStartDurationPlaylistRequestDelegate()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> queryStrMap)
	{
		// Both overloads ask for the default in DVR time, the same scale that buildPlaylistRequest
		// gives the override, and then share the query-parameter path.
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
		return applyQueryParameters(appCtx, queryStrMap, defaultRequest);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> queryStrMap)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
		return applyQueryParameters(appCtx, queryStrMap, defaultRequest);
	}

	/**
	 * @return the playlist request derived from playlistRequest, with the start and duration query string parameters applied
	 */
	private final DvrPlaylistRequest applyQueryParameters(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryStrMap, DvrPlaylistRequest playlistRequest)
	{
		// -1 means absent or unparsable. In the merge, a start below the default start, including
		// -1, becomes the default start.
		long start = -1;
		long duration = -1;
		long end = -1;

		WMSProperties props = getDvrProperties(appCtx);
		// The query parameter names are themselves read from the DVR properties, falling back to
		// the class constants.
		String queryStrStart = props.getPropertyStr(Base64.regionMatches(-38 - -42, ""), DVR_QUERYSTR_PLAYLIST_START);
		String queryStrDuration = props.getPropertyStr(JSON.substring("", 557 / 113), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.regionMatches(53 * 45, ""), logRequests);
		String startValue = queryStrMap.get(queryStrStart);
		String durationValue = queryStrMap.get(queryStrDuration);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(634 / 206, ""), JSON.substring("", -48 - -28), queryStrStart, startValue, queryStrDuration, durationValue));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(41 - -30, ""), JSON.substring("", -30 - -21), playlistRequest));
		}

		if (startValue != null)
		{
			try
			{
				start = Long.parseLong(startValue);
			}
			catch (Exception e)
			{
			}
		}// use defaults for start if no value or bad value is specified

		if (durationValue != null)
		{
			try
			{
				duration = Long.parseLong(durationValue);
			}
			catch (Exception e)
			{
			}

			// The duration is added to the requested start, or to the default start when no start
			// was given. Start 1000 with duration 500 gives end 1500; with no start, default start
			// 200 and duration 300 give end 500. A negative or unparsable duration leaves the end
			// open.
			if (duration > -1)
			{
				end = (start > -1 ? start : playlistRequest.getPlaylistStart()) + duration;
				// Keeps the end from landing before the requested start, as when the long addition
				// overflows.
				if (end < start)
					end = start;
			}
		}// use defaults for end (the last entry) if no value or bad value is specified

		return buildPlaylistRequest(playlistRequest, start, end);
	}

	private final DvrPlaylistRequest buildPlaylistRequest(DvrPlaylistRequest playlistRequest, long start, long end)
	{
		if (playlistRequest == null && logRequests)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(52 - -1, ""), Base64.regionMatches(73 + 77, "")));

		// The override is always in DVR time. Its end stays unset unless a duration produced one,
		// so the merge can fall back to the default end.
		DvrPlaylistRequest queryStrPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		queryStrPlaylistRequest.setPlaylistStart(start);
		if (end > -1)
		{
			queryStrPlaylistRequest.setPlaylistEnd(end);
		}
		DvrPlaylistRequest result = mergePlaylistRequests(playlistRequest, queryStrPlaylistRequest);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 39 * 13), Base64.regionMatches(29 - -39, ""), result));
		}
		return result;
	}

	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest defaultRequest, DvrPlaylistRequest overrideRequest)
	{
		DvrPlaylistRequest result = null;

		// On a time-scale mismatch, every such call gets the same shared fallback instance rather
		// than a new request.
		if (defaultRequest.getTimeScale() != overrideRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(47 + 4, ""), JSON.substring("", 259 / 63), defaultRequest, overrideRequest));
			result = fallbackRequest;
		}
		else
		{
			result = new DvrPlaylistRequest(defaultRequest.getTimeScale());
			long overrideRequestStart = overrideRequest.getPlaylistStart();
			// A start before the default start, including -1, snaps to the default start, and only
			// real values are warned about. A start past a specified default end collapses the
			// playlist to the default end. Any other start is kept. With a default of 100..900,
			// start 50 becomes 100, and start 1000 becomes 900..900.
			if (overrideRequestStart < defaultRequest.getPlaylistStart())
			{
				if (logRequests && overrideRequestStart != -1)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(111 - 97, ""), Base64.regionMatches(970 / 188, ""),
								overrideRequestStart, defaultRequest.getPlaylistStart()));
				result.setPlaylistStart(defaultRequest.getPlaylistStart());
			}
			else if (defaultRequest.hasSpecifiedEnd() && overrideRequestStart > defaultRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 98 + 2), Base64.regionMatches(-6 - -8, ""), overrideRequestStart, defaultRequest.getPlaylistEnd())); 
				result.setPlaylistStart(defaultRequest.getPlaylistEnd());
				result.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			}
			else
			{
				result.setPlaylistStart(overrideRequestStart);
			}

			// With no override end, the default end, if one is specified, is carried over.
			// Otherwise the override end is trimmed against the resolved start and the default
			// window.
			if (!overrideRequest.hasSpecifiedEnd())
			{
				if (defaultRequest.hasSpecifiedEnd())
					result.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			}
			else
			{
				long overrideRequestEnd = overrideRequest.getPlaylistEnd();
				// An end at or before the default start, or at or before the resolved start, gives
				// an empty playlist whose end equals its start. An end past a specified default
				// end is cut to that end. With a default of 100..900, start 50 and duration 100
				// give 100..150.
				if (overrideRequestEnd <= defaultRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(15 * 49, ""), Base64.regionMatches(11 * 41, ""), overrideRequestEnd, defaultRequest.getPlaylistStart())); 
					result.setPlaylistEnd(result.getPlaylistStart());
				}
				else if (overrideRequestEnd <= result.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(770 / 143, ""), JSON.substring("", 39 + 125),
								overrideRequestEnd, result.getPlaylistStart()));
					result.setPlaylistEnd(result.getPlaylistStart());
				}
				else if (defaultRequest.hasSpecifiedEnd() && overrideRequestEnd > defaultRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 433 / 67), JSON.substring("", 766 / 178), overrideRequestEnd, defaultRequest.getPlaylistEnd()));
					result.setPlaylistEnd(defaultRequest.getPlaylistEnd());
				}
				else
					result.setPlaylistEnd(overrideRequestEnd);
			}
		}

		return result;
	}
}
