/*
 * Decides whether an HTTP streaming session of a VOD file is transcoded and, if it is, builds its
 * TranscoderVODSession. The request needs a non-empty name-group query parameter and the native
 * transcoder must be available. One of the application's transcoder names must also pass the
 * transcoder control for the stream, be defined on the vhost, be created as the VOD type and have
 * its template loaded. The first name that passes every check wins. Any exception or linkage error
 * is logged and gives null, and the session then plays the file as it is.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class TranscoderVODUtils
{
	/**
	 * Type code handed to LiveStreamTranscoderFactory for every transcoder created here.
	 */
	public static final int TRANSCODERTYPE_VOD = 2;

	/**
	 * Makes the VOD transcoder session of an HTTP streaming session when the request names a
	 * transcoder name group (the query parameter the application's properties name, by default the
	 * adapter's one) and the application has a transcoder whose template loads.
	 *
	 * @return the VOD transcoder session, or null when the session plays the file as it is
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		TranscoderVODSession vodSession = null;
		try
		{
			IMediaStream stream = httpSession.getStream();
			String transcoderNames = appInstance.getLiveStreamTranscoderList();
			IVHost vhost = appInstance.getVHost();
			// A missing stream, transcoder list or vhost means no transcoding, and the query
			// string is never parsed.
			if (stream == null || transcoderNames == null || vhost == null)
				return null;

			String queryStr = httpSession.getQueryStr();
			if (queryStr == null || queryStr.length() <= 0)
				return null;

			String ngrpParameter = appInstance.getProperties().getPropertyStr(HTTPStreamerAdapterBase.PROP_TRANSCODE_NGRP_QUERY_PARAMETER, HTTPStreamerAdapterBase.QUERYSTR_NGRP);
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
			// Example: with the default parameter name, a query string that lacks it, or has it
			// empty, returns null before any transcoder is touched.
			String ngrp = queryParams == null ? null : queryParams.get(ngrpParameter);
			if (ngrp == null || ngrp.length() <= 0)
				return null;

			if (!LiveStreamTranscoder.isTranscoderAvailable(false))
				return null;

			LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
			// The configured list is split on the separator the helper returns; each name is then
			// trimmed and empty ones are skipped.
			String[] names = transcoderNames.split(JSON.substring("", 29 * 13));
			// The loop condition stops at the first name that produced a session, so later names
			// in the list are never created.
			for (int i = 0; i < names.length && vodSession == null; i++)
			{
				String name = names[i].trim();
				if (name.length() <= 0 || !appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(name, stream))
					continue;

				LiveStreamTranscoderItem transcoderItem = transcoderList.getLiveStreamTranscoderDef(name);
				if (transcoderItem == null)
					continue;

				ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderItem, TRANSCODERTYPE_VOD);
				if (transcoder == null)
					continue;

				// A transcoder whose template did not load is shut down and reported destroyed
				// right away, so the application sees a matching destroy for the instance the
				// factory just made.
				if (!transcoder.isTemplateLoaded())
				{
					transcoder.shutdown(stream);
					appInstance.notifyLiveStreamTranscoderDestroy(transcoder, stream);
					continue;
				}

				// The name group is recorded on the session before the VOD session is built from
				// it.
				if (httpSession instanceof HTTPStreamerSessionBase)
					((HTTPStreamerSessionBase)httpSession).setVODTranscodeNGRP(ngrp);
				vodSession = new TranscoderVODSession(appInstance, httpSession, transcoder);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("TranscoderVODUtils.createTranscoderVODSession: ", e);
		}
		catch (LinkageError e)
		{
			// the native transcoder library is missing or does not match
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("TranscoderVODUtils.createTranscoderVODSession: ", e);
		}
		return vodSession;
	}
}
