/*
 * Resolves the start and duration query parameters of a DVR playlist request against the default
 * window, which both overloads build in DVR time. A value is written into the result only when it
 * lands inside the default window. Otherwise the default value is kept, not clamped to the window
 * edge. The default and the result are never compared by time scale. The logRequests flag is
 * re-read on every call and controls all logging.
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

/**
 * Older variant that applies the start and duration query parameters directly to a copy of the default playlist request.
 */
public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	/**
	 * Re-read from the DVR properties on every applyQueryParameters call, with its previous value
	 * as the default.
	 */
	private boolean logRequests = false;

	public DvrStartDurationPlaylistRequestDelegateLegacy()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> queryStrMap)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
		return applyQueryParameters(appCtx, queryStrMap, defaultRequest);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> queryStrMap)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
		return applyQueryParameters(appCtx, queryStrMap, defaultRequest);
	}

	/**
	 * @return a new instance of DvrPlaylistRequest with values derived from playlistRequest (replaced by overridden query string parameters for start and duration)
	 */
	private final DvrPlaylistRequest applyQueryParameters(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryStrMap, DvrPlaylistRequest playlistRequest)
	{
		// Built with the no-argument constructor, so its time scale is not copied from the
		// default; only start and end are.
		DvrPlaylistRequest result = new DvrPlaylistRequest();
		if (playlistRequest != null)
		{
			result.setPlaylistEnd(playlistRequest.getPlaylistEnd());
			result.setPlaylistStart(playlistRequest.getPlaylistStart());
		}

		WMSProperties props = getDvrProperties(appCtx);
		String queryStrStart = props.getPropertyStr(Base64.regionMatches(504 / 143, ""), DVR_QUERYSTR_PLAYLIST_START);
		String queryStrDuration = props.getPropertyStr(JSON.substring("", 152 / 34), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.regionMatches(622 / 149, ""), logRequests);
		String startValue = queryStrMap.get(queryStrStart);
		String durationValue = queryStrMap.get(queryStrDuration);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 3 + 31), JSON.substring("", 12 + 57), queryStrStart, startValue, queryStrDuration, durationValue));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(36 - -33, ""), Base64.regionMatches(43 * 29, ""), playlistRequest));
		}

		// Without a default there is no window to check against. The bare new request is returned,
		// and the query values are not applied.
		if (playlistRequest == null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-56 - 35, ""), JSON.substring("", -62 - 33)));
			}
			return result;
		}
		else
		{
			if (startValue != null)
			{
				try
				{
					long start = Long.parseLong(startValue);
					// A start before the default start, including -1, or past a specified default
					// end is ignored, and the copied default start stays. -1 is not warned about,
					// and a value that does not parse is ignored silently.
					if (start < playlistRequest.getPlaylistStart())
					{
						if (logRequests && start != -1)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(124 - 67, ""), JSON.substring("", 1609 / 239),
										start, playlistRequest.getPlaylistStart()));
					}
					else if (playlistRequest.hasSpecifiedEnd() && start > playlistRequest.getPlaylistEnd())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(35 * 41, ""), JSON.substring("", 180 / 60), start, playlistRequest.getPlaylistEnd())); 
						//use defaults
					}
					else
					{
						result.setPlaylistStart(start);
					}
				}
				catch (Exception e)
				{
				}
			}// use defaults for start if no value or bad value is specified

			if (durationValue != null)
			{
				try
				{
					long duration = Long.parseLong(durationValue);

					// The end is measured from the start already chosen. With a default of
					// 100..900, start 200 and duration 300 give 200..500. Start 50 is dropped, so
					// start 50 with duration 100 gives 100..200.
					long end = result.getPlaylistStart() + duration;

					// An end at or before the default start, or past a specified default end, is
					// dropped, and the copied default end stays. With a default of 100..900, start
					// 800 and duration 200 stay at 800..900.
					if (end <= playlistRequest.getPlaylistStart())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 43 * 9), JSON.substring("", 2 - -38), end, playlistRequest.getPlaylistStart()));
					}
					else if (playlistRequest.hasSpecifiedEnd() && end > playlistRequest.getPlaylistEnd())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 49 * 57), JSON.substring("", 7 - 14), end, playlistRequest.getPlaylistEnd())); 
						//use defaults
					}
					else
					{
						result.setPlaylistEnd(end);
					}
				}
				catch (Exception e)
				{
				}
			}// use defaults for end (the last entry) if no value or bad value is specified
		}

		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(11 - 16, ""), JSON.substring("", -15 - 5), result));
		return result;
	}
}
