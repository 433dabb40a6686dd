/*
 * Tracks an MPEG-DASH HTTP session's stream indexes and playback position. The indexes sit in a
 * map keyed by stream name and guarded by that map's monitor. On-demand indexes are built once and
 * reused; live ones are rebuilt on every request and the old one is closed. The segment logging
 * methods move the stream position under the base lock and report seeks during on-demand play.
 * shutdown closes every index before the base shuts down, then logs the disconnect.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An MPEG-DASH HTTP session: the indexes of the streams it plays (on demand and live) and the
 * logging of the segments it sends.
 */
public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Number of the last on-demand segment logged; -1 until the first one, so the first segment is
	 * never taken as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Keyed by stream name alone, so two requests for one name with different play windows share
	 * an entry.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();

	public HTTPStreamerSessionMPEGDash()
	{
		super();
		connectionHolder.setConnectionType(6);
		this.setSessionProtocol(4);
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes()
	{
		// Copies and clears the map under the lock but closes outside it, so a slow close does not
		// block threads looking up indexes.
		List<IHTTPStreamerMPEGDashIndex> indexList = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerMPEGDashIndex index : indexList)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.regionMatches(607 / 106, ""), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Creates and indexes the index of a live stream (or a media list of live streams). The index holds
	 * the segments the stream's packetizer has at that moment.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamPath, String streamExt, String streamName)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			// Live indexes use play start 0, duration -1 and seek 0, with no caption request and
			// no transcode group.
			index.init(appContext, session, streamPath, streamExt, streamName, 0, -1, 0, null, null);
			index.open();
			index.indexFile(session, streamName);
		}
		catch (Exception e)
		{
			// A failure in init, open or indexFile is logged, the partly built index is closed
			// with its own errors ignored, and null is returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSessionMPEGDash.class).warn("HTTPStreamerSessionMPEGDash.createIndexLive: " + streamName, e);
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e2)
			{
			}
			index = null;
		}
		return index;
	}

	/**
	 * The index of a live stream as it stands now: a live index is a snapshot of the packetizer's
	 * segments, so each call indexes the stream again and keeps the new index in place of the old.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamPath, String streamExt, String streamName)
	{
		// Built outside the map lock, so indexing a live stream does not block lookups; concurrent
		// calls for one name each build, the last to store wins, and each closes what it replaced.
		IHTTPStreamerMPEGDashIndex index = createIndexLive(appContext, session, streamPath, streamExt, streamName);
		IHTTPStreamerMPEGDashIndex oldIndex = null;
		synchronized(indexes)
		{
			if (index != null)
				oldIndex = indexes.put(streamName, index);
			else
				oldIndex = indexes.remove(streamName);
		}
		if (oldIndex != null)
			oldIndex.close();
		return index;
	}

	/**
	 * The index of an on-demand stream, made and indexed on the first request.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String transcoderNGRP)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			// The lookup and the build both run under the lock, so concurrent first requests for
			// one stream build it once while other streams wait.
			index = indexes.get(streamName);
			if (index == null)
			{
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, session, streamPath, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, transcoderNGRP);
					index.open();
					index.indexFile(session, streamName);

					// The transcoder's VOD session, if any, is indexed after the file and before
					// the index is stored, so a failure there also discards the index.
					TranscoderVODSession tvs = session.getTranscoderVODSession();
					if (tvs != null)
						tvs.index(appContext, transcoderNGRP);

					// Stored only once every step has succeeded; after a failure nothing is
					// cached, and the next request tries again.
					indexes.put(streamName, index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionMPEGDash.class).warn("HTTPStreamerSessionMPEGDash.getIndex: " + streamName, e);
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e2)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(400 / 90, ""), "http (mpegdash)");
	}

	// the segment's end in milliseconds
	private static long chunkEndMillis(MPEGDashDashChunk chunk)
	{
		// A timescale of zero or less is taken as 1000 (milliseconds), which also avoids dividing
		// by zero. Example: timescale 90000, timecode 900000 and duration 180000 give (1080000 *
		// 1000) / 90000 = 12000 ms.
		long timescale = chunk.getTimescale() > 0 ? chunk.getTimescale() : 1000;
		return ((chunk.getTimecode() + chunk.getDuration()) * 1000) / timescale;
	}

	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunkEndMillis(chunk));
			}
		}
	}

	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long timescale = chunk.getTimescale() > 0 ? chunk.getTimescale() : 1000;
				long chunkStartTime = (chunk.getTimecode() * 1000) / timescale;

				// a segment that does not follow the last one is a seek
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
				{
					// Example: after segment 4, segment 5 is normal play, but 7, 3 or 4 again
					// counts as a seek; the position jumps to the new segment's start, then moves
					// to its end.
					setStreamPosition(chunkStartTime);
					if (this.stream != null)
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.regionMatches(47 * 43, ""), "seek", 200, this.stream.getName());
				}

				lastChunkIndex = chunkIndex;
				setStreamPosition(chunkEndMillis(chunk));
			}
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
	}
}
