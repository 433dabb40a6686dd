/*
 * Serves one client's HTTP streaming session by caching one index object per content path,
 * tracking the client's stream position from the chunks it is sent, and building a bitrate table
 * for transcoded VOD output. getIndex builds an index on first use under the map's monitor,
 * calling create, init, open and index in that order, with a listener notification after each
 * step. shutdown first drains and closes the cached indexes, then runs the base shutdown, then
 * writes one log entry. indexTranscoderVOD walks the transcoder destinations and fills the order
 * list and map supplied by the base class, keyed by unique bitrate strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  HTTP Session for Cupertino streaming HTTP sessions
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by content path; every read and write synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> cupertinoIndexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();	
	/**
	 * Chunk index last seen by logVODChunk; -1 means none yet, so the first chunk is never treated
	 * as a jump.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionCupertino()
	{
		connectionHolder.setConnectionType(2);
		this.setSessionProtocol(1);
		this.setSessionTimeout(20000); 
	}

	
	/**
	 * Copies and clears the map under its lock, then closes each index outside the lock, so
	 * close() and listener callbacks never run while holding the map monitor; a later getIndex
	 * builds fresh indexes.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> values = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(cupertinoIndexes)
		{
			values.addAll(cupertinoIndexes.values());
			cupertinoIndexes.clear();
		}   		
			  
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);	
		for(IHTTPStreamerCupertinoIndex v : values)
		{
			v.close();
			// The destroy notification is skipped when no application context is found, but each
			// index is still closed.
			if (appContext != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(v);
		}
	}    	

	@Override
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();	
		
		// Logging values are set only around the single entry for validated sessions and cleared
		// right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.substring("", 1658 / 243), "", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	/**
	 * The answer may be stale as soon as the lock is released, since getIndex can add or drop
	 * entries.
	 */
	public boolean containsIndex(String contextStr)
	{
		boolean result = false;
		
		synchronized(cupertinoIndexes)
		{
			result = cupertinoIndexes.containsKey(contextStr);
		}
		
		return result;
	}
	
	/**
	 * Returns the cached index for contentPath, or builds, opens and indexes a new one, returning
	 * null if any step throws. The cache key is contentPath alone, so a cached index is returned
	 * even when startTime, endTime or segLength differ. The whole build runs under the map lock,
	 * so concurrent requests for one path cannot create two indexes, but builds for different
	 * paths also wait on each other.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String streamName, String extension, String contentPath, long startTime, long endTime, long segLength, TimedTextRequest ttRequest, String baseURL)
	{
		IHTTPStreamerCupertinoIndex cupertinoIndex = null;
		IApplicationInstance appInstance = httpContext.getAppInstance();
		synchronized(cupertinoIndexes)
		{
  			cupertinoIndex = cupertinoIndexes.get(contentPath);
			
  			// For HTTP-origin sessions whose index asks for its media list to be reloaded, the
  			// cached entry is dropped so the code below rebuilds it on this request.
  			if (cupertinoIndex != null && httpSession != null && httpSession.isHTTPOrigin() && cupertinoIndex.isReloadMediaList())
  			{
				cupertinoIndex = null;
				cupertinoIndexes.remove(contentPath);
  			}
  			
			if (cupertinoIndex == null)
			{
				boolean success = false;
				try
				{
					// content type 2 is served as a playlist index
					if (appInstance.getMediaReaderContentType(extension) == 2)
						cupertinoIndex = new HTTPStreamerCupertinoIndexPlaylist();
					else
						cupertinoIndex = new HTTPStreamerCupertinoIndexFile();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).notifyVODListenerOnCreate(cupertinoIndex,  httpContext, httpSession, streamName, extension,  contentPath);

					cupertinoIndex.init(httpContext, httpSession, streamName, extension, contentPath, startTime, endTime, segLength, ttRequest, baseURL);
					((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).notifyVODListenerOnInit(cupertinoIndex, httpContext, httpSession, streamName, extension, contentPath);
					
					cupertinoIndex.open();
					((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).notifyVODListenerOnOpen(cupertinoIndex, httpContext, httpSession, streamName, extension, contentPath);
					
					cupertinoIndex.indexFile(httpSession);
					// The index is cached only after indexFile succeeds, so a failed build never
					// enters the map.
					cupertinoIndexes.put(contentPath, cupertinoIndex);
					
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
						transcoderVODSession.index(httpContext, baseURL);

					((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).notifyVODListenerOnIndex(cupertinoIndex, httpContext, httpSession, streamName, extension, contentPath);
					
					success = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.substring("", 835 / 197), e);
				}
				// On failure the partly built index is closed, errors from close() are ignored,
				// and null is returned to the caller.
				if (success == false)
				{
					try
					{
						if (cupertinoIndex != null)
							cupertinoIndex.close();
					}
					catch(Exception e){}				
					cupertinoIndex = null;
				}
			}
		}
		return cupertinoIndex;
	}

	/**
	 * Adds one global log value on top of those the base class sets; shutdown calls this just
	 * before logging.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -37 - 46), "");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Sets the position to the end of the chunk: a chunk starting at 10000 with duration 6000
	 * gives 16000.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long streamPositionMS = chunk.getStartTimecode() + chunk.getDuration();
				setStreamPosition(streamPositionMS);
			}
		}		
	}
	
	/**
	 * Detects a jump when the chunk index is not one past the last one. Example: last index 4,
	 * chunk 7 starting at 42000 with duration 6000 sets position 42000, writes a log entry, then
	 * sets 48000 and stores 7. Chunk 5 after 4 only sets the end position.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long streamPositionMS = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(streamPositionMS);					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 285 / 85), "", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(streamPositionMS+duration);
			}
		}
	}

	/**
	 * Both notify methods forward to the module functions and cast the session to this class, so
	 * passing any other session type throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpStreamerSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpStreamerSession);
	}
	
	/**
	 * Does nothing when the session has no transcoder VOD session. Entries are appended to the
	 * order list and map from the base class; nothing here clears them first.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpContext, String baseURLStr)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> destinationList = transcoderVODSession.getVODDestinations();
			int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getCodecStringFormatId();
			boolean autoCreateAudioPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isAutoCreateMultibitratePlaylist();

			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerCupertinoTranscoderVODIndex transcoderVODIndex = new HTTPStreamerCupertinoTranscoderVODIndex();
			
			int sessionAudioBitrate = transcoderVODSession.getAudioBitrate();
			int sessionVideoBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();

			TranscoderVODDestination audioTranscoderVODDestination = null;
			int audioDestinationBitrate = 0;
			boolean hasAudioOnlyDestination = false;
			String audioCodecStr = "";
			
			Object transcoderVODSessionLock = transcoderVODSession.getLock();
			
			// Holding the transcoder session's lock keeps the destinations stable while they are
			// read and while the new index is installed.
			synchronized(transcoderVODSessionLock)
			{
				setTranscoderVODIndex(transcoderVODIndex);
				for(TranscoderVODDestination dest : destinationList)
				{
					TranscoderStreamDestination liveVODDestStreamDestination = dest.getStreamDestination();
					if (liveVODDestStreamDestination == null)
						continue;
						
					TranscoderStreamDestinationAudio streamDestinationAudio = liveVODDestStreamDestination.getAudio();
					TranscoderStreamDestinationVideo streamDestinationVideo = liveVODDestStreamDestination.getVideo();
					HTTPStreamerCupertinoTranscoderVODDestinationIndex dstIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					dstIndex.setTranscoderVODDestination(dest);

					int streamBitrate = 0;

					// Pass-through audio uses the session's bitrate and source codec string;
					// transcoded audio counts only with a positive bitrate and codec 10. When
					// enabled audio fails these tests, continue drops the whole destination, video
					// included.
					if (streamDestinationAudio != null && !streamDestinationAudio.isDisable())
					{
						if (streamDestinationAudio.isPassThrough())
						{
							if (sessionAudioBitrate > 0 && codecInfoAudio != null)
							{
								streamBitrate += sessionAudioBitrate;
								dstIndex.isAudio = true;

								// Remembers the last accepted audio destination as the source for
								// the optional audio-only entry added after the loop.
								audioTranscoderVODDestination = dest;
								audioDestinationBitrate = sessionAudioBitrate;
								audioCodecStr = codecInfoAudio.toCodecsStr();
								
								if (dstIndex.codecStr.length() > 0)
									dstIndex.codecStr += "";
								dstIndex.codecStr += codecInfoAudio.toCodecsStr();							
							}
							else
								continue;
						}
						else
						{
							// only audio codec id 10 is indexed when transcoded
							if (streamDestinationAudio.getBitrate() > 0 && streamDestinationAudio.getCodec() == 10)
							{
								streamBitrate += streamDestinationAudio.getBitrate();
								dstIndex.isAudio = true;
								audioTranscoderVODDestination = dest;
								audioDestinationBitrate = sessionAudioBitrate;
								audioCodecStr = Base64.regionMatches(-51 - 4, "");
								if (dstIndex.codecStr.length() > 0)
									dstIndex.codecStr += "";
								dstIndex.codecStr += JSON.substring("", 3 * 57);
							}
							else
								continue;
						}
					}
					
					// Video is ignored for destinations marked audio-only, so they register with
					// their audio bitrate alone.
					if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !dest.isAudioOnly())
					{
						if (streamDestinationVideo.isPassThrough())
						{
							if (sessionVideoBitrate > 0 && codecInfoVideo != null)
							{
								streamBitrate += sessionVideoBitrate;
								dstIndex.isVideo = true;
								if (dstIndex.codecStr.length() > 0)
									dstIndex.codecStr += "";
								dstIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId, false);

								// The resolution string is set only when both display dimensions
								// are positive.
								if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
									dstIndex.resolutionStr = codecInfoVideo.getDisplayWidth() + "" + codecInfoVideo.getDisplayHeight();								
							}
							else
								continue;
						}
						else
						{
							// only video codec id 7 is indexed when transcoded
							if (streamDestinationVideo.getBitrate() > 0 && streamDestinationVideo.getCodec() == 7)
							{
								streamBitrate += streamDestinationVideo.getBitrate();
								dstIndex.isVideo = true;
								int codecProfileId = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile()));
								
								// 640x360 is used only for the level estimate when the actual
								// frame size is unknown; resolutionStr stays unset in that case.
								long picWidth = 640;
								long picHeight = 360;

								// Falls back to the source stream's frame rate when the codec info
								// has none, then divides by the skip count: 30 fps with a skip
								// count of 2 gives 15.
								double frameRate = codecInfoVideo == null?0.0:codecInfoVideo.getFrameRate();
								if (frameRate <= 0.0)
									frameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
								int frSkip = streamDestinationVideo.getSkipFrameCount();
								if (frSkip > 0)
									frameRate = frameRate / (double)frSkip;
								
								TranscoderVideoFrameSizeHolder videoFrameSizeHolder = dest.getVideoFrameSizeHolder();
								if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
								{
									picWidth = videoFrameSizeHolder.getActualWidth();
									picHeight = videoFrameSizeHolder.getActualHeight();
									dstIndex.resolutionStr = picWidth + "" + picHeight;
								}

								// The H.264 level is estimated from frame size, frame rate and
								// target bitrate, then written into the codec string with the
								// profile number.
								int levelID = H264Utils.estimateLevel((int)picWidth, (int)picHeight, frameRate, streamDestinationVideo.getBitrate());
								if (dstIndex.codecStr.length() > 0)
									dstIndex.codecStr += "";
								dstIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(streamDestinationVideo.getCodec(), codecProfileId, levelID, codecStringFormatId);
							}
							else
								continue;
						}
					}

					// Only destinations with a positive summed bitrate are registered. Equal
					// bitrates are made unique by counting up: two 800000 destinations become keys
					// "800000" and "800001", and the order list keeps insertion order.
					if (streamBitrate > 0)
					{
						if (dstIndex.isAudio && !dstIndex.isVideo)
							hasAudioOnlyDestination = true;
						
						while(transcoderVODIndexDestinationsMap.containsKey(streamBitrate+ ""))
							streamBitrate++;	
						
						dstIndex.setBitrate(streamBitrate);
						transcoderVODIndexDestinationsOrder.add(streamBitrate + "");
						transcoderVODIndexDestinationsMap.put(streamBitrate+ "", dstIndex);							
					}
				}
			}
			
			// When auto-creation is on, some audio destination was seen and none was audio-only,
			// an extra entry reuses the last audio destination flagged with addAudioOnlyParam, its
			// bitrate bumped past any existing key. Its codec string is replaced only when an
			// audio codec string was recorded.
			if (autoCreateAudioPlaylist && !hasAudioOnlyDestination && audioTranscoderVODDestination != null)
			{
				while(transcoderVODIndexDestinationsMap.containsKey(audioDestinationBitrate + ""))
					audioDestinationBitrate++;

				HTTPStreamerCupertinoTranscoderVODDestinationIndex dstIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				dstIndex.setTranscoderVODDestination(audioTranscoderVODDestination);
				dstIndex.addAudioOnlyParam = true;
				dstIndex.setBitrate(audioDestinationBitrate);
				transcoderVODIndexDestinationsOrder.add(audioDestinationBitrate + "");
				transcoderVODIndexDestinationsMap.put(audioDestinationBitrate+ "", dstIndex);							

				if (audioCodecStr.length() > 0)
					dstIndex.codecStr = audioCodecStr;
			}
		}
	}
	   	
}
