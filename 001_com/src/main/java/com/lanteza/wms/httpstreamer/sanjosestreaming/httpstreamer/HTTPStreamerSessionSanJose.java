/*
 * Holds the state of one sanjose HTTP streaming session. That state is a map of open indexes keyed
 * by URL id, the last VOD chunk index seen, and the ids that have already had their first ABST
 * request. getIndexLive serves live streams and getIndex serves others; both build, open and index
 * a new entry on a miss and cache it under the map's lock, so later calls for the same id reuse
 * it. The two chunk-logging methods move the stream position forward as chunks are served.
 * shutdown closes and drops every cached index before the base class shuts down, and
 * indexTranscoderVOD builds a table of transcoder destinations keyed by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
		
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk logged is never treated as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Keyed by URL id, and every access is synchronized on this map. Entries are added only after
	 * a successful open and index, and leave only through closeAllIndexes or a reload in
	 * getIndexLive.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
    /**
     * Ids recorded by addFirstABSTRequest; an id missing from this set makes isFirstABSTRequest
     * return true.
     */
    private Set<String> firstABSTRequestIds = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		// Connection type, session protocol and session timeout are set once here as numeric codes
		// and handed to the base class unchanged.
		connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// The map is copied and cleared under its lock, then each index is closed outside the
		// lock. A slow close therefore does not block threads looking up indexes, and no index
		// being closed can still be reached through the map.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSanJoseIndex index : indexList)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		
		// The disconnect event is logged only for validated sessions; the logging values are
		// filled just for this entry and cleared after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.regionMatches(607 / 106, ""), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
		
	}
	
	public boolean containsIndex(String urlId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(urlId);
		}		
	}

	/**
	 * Builds a live index and does not cache it. If init, open or indexFile throws, the partly
	 * built index is closed, any error from close is ignored, and null is returned, so callers
	 * must check for null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstance, String urlId)
	{
		boolean haveError = false;
		IHTTPStreamerSanJoseIndex index = null;
		try
		{
			index = (IHTTPStreamerSanJoseIndex) new HTTPStreamerSanJoseLiveIndex();
			// Live indexes use play start 0, duration -1, seek 0, and no timed text or transcoder
			// group.
			index.init(appContext,session, appName, appInstance, urlId, 0, -1, 0, null, null);
			index.open();
			index.indexFile(session);
			haveError = false;
		}
		catch(Exception e)
		{
			haveError = true;
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.substring("", 27 * 49) ,e);
        }
		if (haveError)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e){}
			index = null;
		}

		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstance, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			
			// For an HTTP-origin session, a cached index that asks to reload its media list is
			// dropped from the map, which forces a rebuild below.
			if(index != null && session != null && session.isHTTPOrigin() && index.isReloadMediaList()) 
			{
				index = null;
				indexes.remove(urlId);
			}
			
			if (index == null)
			{
				// The build runs while the map lock is held, so two threads asking for the same id
				// cannot build two indexes. A failed build is not cached and is tried again on the
				// next call.
				index = createIndexLive(appContext,session,appName,appInstance,urlId);
				if (index != null)
				{
					indexes.put(urlId, index);
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Returns the cached index for urlId or builds a new one. Play start, duration, seek, timed
	 * text and transcoder group matter only when a new index is built; a cache hit ignores them.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstance, String urlId, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String transcoderNGRP)
	{
		boolean haveError = false;
		IHTTPStreamerSanJoseIndex index = null;
		appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
				haveError = true;
			else
				haveError = false;
			
			if (haveError)
			{
				try
				{
					index = (IHTTPStreamerSanJoseIndex) new HTTPStreamerSanJoseIndex();
					index.init(appContext,session, appName, appInstance, urlId, playStart, playDuration, playSeek, timedTextRequest, transcoderNGRP);
					index.open();
					index.indexFile(session);
					
					// The session's transcoder VOD session, if any, is indexed before the new
					// index is cached, so an exception there also discards the index.
					TranscoderVODSession tvs = session.getTranscoderVODSession();
					if (tvs != null)
					{
						tvs.index(appContext, transcoderNGRP);
					}
					
					indexes.put(urlId, index);
					
					haveError = false;
				}
				catch(Exception e)
				{
					haveError = true;
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.substring("", 10 + 35) ,e);
				}
				
				// Cleanup matches createIndexLive: close quietly and return null.
				if (haveError)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e){}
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
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(400 / 90, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	
	/**
	 * Moves the position to the end of the chunk; for example, start 10000 plus duration 2000
	 * gives 12000.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk != null)
		{
			synchronized(lock)
			{ 
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());	
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk != null)
		{
			synchronized(lock)
			{ 
				long chunkIndex = chunk.getChunkIndex();
				long chunkStartTime = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				
				// A chunk whose index is not exactly one past the last is a seek: the position
				// jumps to the chunk's start and a seek event is logged. For example, 4 then 9
				// logs a seek, but 4 then 5 does not.
				if(lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
				{	

					setStreamPosition(chunkStartTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.regionMatches(47 * 43, ""), "seek", 200, this.stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				// In every case the position ends at the end of the chunk.
				setStreamPosition(chunkStartTime + chunkDuration);
			}
		}
	}
	
    /**
     * Returns true until addFirstABSTRequest has been called with the same id.
     */
    public boolean isFirstABSTRequest(String id)
    {
        synchronized (firstABSTRequestIds)
        {
            return !firstABSTRequestIds.contains(id);
        }
    }

    public void addFirstABSTRequest(String id)
    {
        synchronized (firstABSTRequestIds)
        {
            firstABSTRequestIds.add(id);
        }
    }

    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast expects this session class; any other session type throws ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
	
	/**
	 * Each usable destination gets a destination index keyed by its total audio plus video
	 * bitrate. The key goes into both the order list and the map held by the base class. Nothing
	 * happens when there is no transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String transcoderNGRP)
	{
		TranscoderVODSession session = this.getTranscoderVODSession();
		if (session != null)
		{
			List<TranscoderVODDestination> destList = session.getVODDestinations();
			List<String> DestinationsOrder = this.getTranscoderVODIndexDestinationsOrder();
			Map DestinationsMap = this.getTranscoderVODIndexDestinationsMap();
			HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
			
			String key = "";
			
			int abr = session.getAudioBitrate();
			int vbr = session.getVideoBitrate();
			MediaCodecInfoAudio ai = session.getCodecInfoAudio();
			MediaCodecInfoVideo vi = session.getCodecInfoVideo();
			
			// Destinations are walked under the transcoder session's lock, and the new VOD index
			// is attached to this session before it is filled.
			synchronized(session.getLock())
			{
				this.setTranscoderVODIndex(vodIndex);
				for(TranscoderVODDestination vodDestination : destList)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;
					
					TranscoderStreamDestinationAudio destinatoinAudio = streamDestination.getAudio();
					TranscoderStreamDestinationVideo destinatoinVideo = streamDestination.getVideo();
					
					HTTPStreamerSanJoseTranscoderVODDestinationIndex vodDestinationIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					vodDestinationIndex.setTranscoderVODDestination(vodDestination);
					
					int totalBitrate = 0;
					if (destinatoinAudio != null && !destinatoinAudio.isDisable())
					{
						// Pass-through audio takes the source audio bitrate and needs source codec
						// info; otherwise only a positive bitrate with codec code 10 is accepted.
						// Any other case skips the whole destination.
						if (destinatoinAudio.isPassThrough())
						{
							if (abr <= 0 || ai == null)
								continue;
							totalBitrate += abr;
							vodDestinationIndex.isAudio = true;
						}
						else if (destinatoinAudio.getBitrate() > 0 && destinatoinAudio.getCodec() == 10)
						{
							totalBitrate += destinatoinAudio.getBitrate();
							vodDestinationIndex.isAudio = true;
							vodDestinationIndex.isAudioTranscode = true;
						}
						else
							continue; // unknown audio codec type or bitrate
					}
					
					if (destinatoinVideo != null && !destinatoinVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						// Video follows the same pattern with codec code 7, and audio-only
						// destinations skip it. Pass-through video keeps the source display size
						// when both dimensions are positive.
						if (destinatoinVideo.isPassThrough())
						{
							if (vbr <= 0 || vi == null)
								continue;
							totalBitrate += vbr;
							vodDestinationIndex.isVideo = true;
							if (vi.getDisplayWidth() > 0 && vi.getDisplayHeight() > 0)
							{
								vodDestinationIndex.width = vi.getDisplayWidth();
								vodDestinationIndex.height = vi.getDisplayHeight();
							}
						}
						else if (destinatoinVideo.getBitrate() > 0 && destinatoinVideo.getCodec() == 7)
						{
							totalBitrate += destinatoinVideo.getBitrate();
							vodDestinationIndex.isVideo = true;
							vodDestinationIndex.isVideoTranscode = true;
							
							vodDestinationIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destinatoinVideo.getProfile()));
							
							// Without a source frame rate, the live transcoder's source frame rate
							// is used. The result is then divided by the skip count, so 30 with
							// skip count 2 gives 15.
							vodDestinationIndex.frameRate = vi == null?0.0:vi.getFrameRate();
							if (vodDestinationIndex.frameRate <= 0.0)
								vodDestinationIndex.frameRate = ((LiveStreamTranscoder)session.getLiveStreamTranscoder()).getSourceStreamFrameRate();
							
							int skipFrames = destinatoinVideo.getSkipFrameCount();
							if (skipFrames > 0)
								vodDestinationIndex.frameRate /= (double)skipFrames;

							vodDestinationIndex.level = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destinatoinVideo.getProfile()));
							// 640x360 stays unless the frame size holder reports positive actual
							// dimensions.
							vodDestinationIndex.width = 640;	// default frame size
							vodDestinationIndex.height = 360;	// default frame size
							
							TranscoderVideoFrameSizeHolder holder = vodDestination.getVideoFrameSizeHolder();
							if(holder != null)
							{
								if(holder.getActualWidth() > 0 && holder.getActualHeight() > 0)
								{
									vodDestinationIndex.width = (int)holder.getActualWidth();
									vodDestinationIndex.height = (int)holder.getActualHeight();
								}
							}
							
							
							// calculate video level
							vodDestinationIndex.level = H264Utils.estimateLevel(vodDestinationIndex.width, vodDestinationIndex.height, vodDestinationIndex.frameRate, destinatoinVideo.getBitrate());
							
						}
						else
							continue; // unknown video codec type or bitrate
					}
					
					if (totalBitrate > 0)
					{
						// Tracks the largest frame area across all destinations.
						if ((vodDestinationIndex.width * vodDestinationIndex.height) > (vodIndex.maxWidth * vodIndex.maxHeight))
						{
							vodIndex.maxWidth = vodDestinationIndex.width;
							vodIndex.maxHeight = vodDestinationIndex.height;
						}
						
						// Equal totals are separated by raising the key, so two destinations at
						// 800000 get keys 800000 and 800001. The raised value is also stored as
						// that destination's bitrate.
						while(DestinationsMap.containsKey(totalBitrate+""))
							totalBitrate++;
						
						key = totalBitrate+"";
						vodDestinationIndex.setBitrate(totalBitrate);
						DestinationsOrder.add(key);
						DestinationsMap.put(key, vodDestinationIndex);
					}
				}
			}
		}
	}
}
