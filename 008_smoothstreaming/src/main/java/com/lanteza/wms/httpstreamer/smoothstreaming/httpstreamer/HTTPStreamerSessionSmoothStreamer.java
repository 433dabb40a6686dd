/*
 * Manages one HTTP Smooth Streaming session. It caches media indexes by name, building each on
 * first request. It also carries a live playlist and opaque publish data. For transcoder VOD, it
 * registers an index that lists one audio rendition and every video rendition with a known size.
 * getIndex builds and stores indexes under the indexes lock, and shutdown drains and closes them
 * before the base shutdown and the session log entry. indexTranscoderVOD appends to the base
 * class's shared destination order list and map while holding the transcoder session's lock,
 * keying each entry by a bitrate string raised until unused.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements
		IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by index name; every read and write is done inside
	 * synchronized(indexes), and entries leave only through getIndex's reload path or
	 * closeIndexes.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	/**
	 * Opaque object kept for other code; this class only stores and returns it.
	 */
	private Object publishData = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		// Connection type, session protocol and a 50000 session timeout are fixed at construction.
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	/**
	 * Copies and clears the map while holding the lock, then calls close after releasing it, so
	 * close work does not hold up other threads waiting on indexes.
	 */
	private final void closeIndexes() {
		List<IHTTPStreamerSmoothStreamerIndex> indexesTmp = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			indexesTmp.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : indexesTmp)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		// The session log entry is written only for validated sessions; logging values are set
		// just before it and cleared right after, so they apply to this one entry.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.regionMatches(9 * 53, ""), "",
					200, getSessionId());
			clearLoggingValues();
		}
	}
	
	/**
	 * The answer reflects the map only at the moment of the check; a later getIndex may still
	 * rebuild or drop the entry.
	 */
	public boolean containsIndex(String key)
	{
		boolean result = false;
		
		synchronized (indexes)
		{
			result = indexes.containsKey(key);
		}
		
		return result;
	}

	/**
	 * Returns the cached index for indexName, or builds, opens and indexes a new one. All of this
	 * runs under the indexes lock, so concurrent requests for one name build it only once.
	 * streamName chooses the index type, and width, height, bitrate and customKey pass straight to
	 * init. Returns null when building fails.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamName, String indexName, long width, long height, long bitrate, String customKey)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();

		synchronized (indexes)
		{
			index = indexes.get(indexName);

			if (index != null)
			{
				// For HTTP origin sessions, a cached index that reports its media list needs
				// reloading is dropped here so the block below rebuilds it.
				if (httpSession != null && httpSession.isHTTPOrigin())
				{
					if (index.isReloadMediaList())
					{
						index = null;
						indexes.remove(indexName);
					}
				}
			}
			
			if (index == null)
			{
				boolean isok = false;
				try
				{
					// content type 2 is a playlist
					if (appInstance.getMediaReaderContentType(streamName) == 2)
					{
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					}
					else
					{
						index = new HTTPStreamerSmoothStreamerIndexFile();
					}
					
					// init must come before open and indexFile; any exception in this chain,
					// including the transcoder VOD step, lands in the catch below and nothing is
					// cached.
					index.init(httpSession, appContext, streamName, indexName, width, height, bitrate, customKey);

					index.open();
					index.indexFile();

					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
						transcoderVODSession.index(appContext, customKey);
					
					// Stored only after every step above succeeded.
					indexes.put(indexName, index);
					
					isok = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.substring("", 35 * 15), e);
				}

				// On failure the partly built index is closed, ignoring any close error, and null
				// is returned; the next call for the same name tries again from scratch.
				if (!isok)
				{
					try { if (index != null) index.close(); } catch (Exception e) {}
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

		// Smooth Streamer specific session log values
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(7 - -63, ""), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Both fragment logging hooks have empty bodies here.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId sid, PacketFragmentList fragmentData) {
	}
	
	public void logVODFragment(SmoothStreamerFragmentId sid, PacketFragmentList fragmentData) {
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Casts the session to this class, so passing any other session type throws
		// ClassCastException; the destroy notification below does the same.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	/**
	 * Registers a fresh transcoder VOD index, then appends at most one audio entry and one entry
	 * per usable video destination to the shared order list and map. Map keys are bitrates as
	 * strings, raised until unused, so renditions with equal bitrates still get distinct keys; the
	 * order list keeps insertion order. Returns at once when the session has no transcoder VOD
	 * session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String customKey)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;
		
		List<TranscoderVODDestination> dests = transcoderVODSession.getVODDestinations();

		List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
		// Raw cast so the base class's map can hold this module's destination entry type.
		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = (Map)getTranscoderVODIndexDestinationsMap();
		
		HTTPStreamerSmoothStreamerTranscoderVODIndex index = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

		int audioOnlyBitrate = 0;
		int chosenPassthruAudioBitrate = 0;
		int chosenAudioBitrate = 0;

		// Source bitrates and codec info are read before the lock; passthrough destinations reuse
		// them as their own values.
		int audioBitrate = transcoderVODSession.getAudioBitrate();
		int videoBitrate = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
		
		// Index registration and all list and map updates happen while holding the transcoder
		// session's lock.
		synchronized (transcoderVODSession.getLock())
		{
			setTranscoderVODIndex(index);
			
			TranscoderVODDestination audioOnlyDest = null;
			TranscoderVODDestination chosenPassthruAudioDest = null;
			TranscoderVODDestination chosenAudioDest = null;

			// choose audio streams (only one allowed on fmp4 mode)
			for(TranscoderVODDestination dest:dests)
			{
				// The first audio-only destination takes audioOnlyDest and skips the other slots;
				// otherwise the first passthrough and the first AAC transcode each fill their own
				// slot, and later candidates are ignored.
				TranscoderStreamDestination streamDest = dest.getStreamDestination();
				if (streamDest == null)
					continue;
					
				TranscoderStreamDestinationAudio streamAudioDest = streamDest.getAudio();
				if (streamAudioDest == null || streamAudioDest.isDisable())
					continue;

				if (streamAudioDest.isPassThrough())
				{
					// Passthrough needs a positive source audio bitrate and known source codec
					// info, because its bitrate is the source bitrate.
					if (audioBitrate <= 0 || codecInfoAudio == null)
						continue;
					
					if (dest.isAudioOnly() && audioOnlyDest == null)
					{
						audioOnlyBitrate = audioBitrate;
						audioOnlyDest = dest;
						continue;
					}

					if (chosenPassthruAudioDest != null)
						continue;
					
					chosenPassthruAudioBitrate = audioBitrate;
					chosenPassthruAudioDest = dest;
				}
				else
				{
					// codec 10 is AAC
					if (streamAudioDest.getBitrate() <=0 || streamAudioDest.getCodec() != 10)
						continue;
					
					if (dest.isAudioOnly() && audioOnlyDest == null)
					{
						audioOnlyBitrate = streamAudioDest.getBitrate();
						audioOnlyDest = dest;
						continue;
					}

					if (chosenAudioDest != null)
						continue;
					
					chosenAudioBitrate = streamAudioDest.getBitrate();
					chosenAudioDest = dest;
				}
			}
			
			TranscoderVODDestination chosenAudioDestFinal = null;
			int chosenAudioBitrateFinal = 0;
			
			// Priority is audio-only, then passthrough, then transcoded. For example, a
			// passthrough at source bitrate 128 and an AAC transcode at 64 give 128 from the
			// passthrough.
			if (audioOnlyDest != null)
			{
				chosenAudioDestFinal = audioOnlyDest;
				chosenAudioBitrateFinal = audioOnlyBitrate;
			}
			else if (chosenPassthruAudioDest != null)
			{
				chosenAudioDestFinal = chosenPassthruAudioDest;
				chosenAudioBitrateFinal = chosenPassthruAudioBitrate;
			}
			else if (chosenAudioDest != null)
			{
				chosenAudioDestFinal = chosenAudioDest;
				chosenAudioBitrateFinal = chosenAudioBitrate;
			}
			else
			{
				// With no usable audio destination this only warns; chosenAudioBitrateFinal stays
				// 0, so no audio entry is added.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.substring("", 1190 / 208) + getStreamName() + JSON.substring("", 621 / 97));
			}
				
			if (chosenAudioBitrateFinal > 0)
			{
				// Searches upward for the first unused key. If keys 128 and 129 exist, a 128 audio
				// entry is stored under 130, and index.audioBitrate becomes 130.
				for(int i=chosenAudioBitrateFinal;;i++)
				{
					if (!transcoderVODIndexDestinationsMap.containsKey(i+""))
					{
						chosenAudioBitrateFinal = i;
						break;
					}
				}

				index.audioBitrate = chosenAudioBitrateFinal;
				HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex tdesti = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
				tdesti.setTranscoderVODDestination(chosenAudioDestFinal);
				tdesti.setBitrate(chosenAudioBitrateFinal);
				tdesti.isAudio = true;
				
				transcoderVODIndexDestinationsOrder.add(chosenAudioBitrateFinal+"");
				transcoderVODIndexDestinationsMap.put(chosenAudioBitrateFinal+"", tdesti);
			}
			
			// choose video streams now
			for(TranscoderVODDestination dest:dests)
			{
				// Destinations that are disabled, lack video or are audio-only are skipped.
				// Passthrough takes the source bitrate and display size. H.264 transcodes take
				// their configured bitrate and the frame size holder's actual size. Any other
				// codec is skipped.
				TranscoderStreamDestination streamDest = dest.getStreamDestination();
				if (streamDest == null)
					continue;

				TranscoderStreamDestinationVideo streamVideoDest = streamDest.getVideo();
				if (streamVideoDest == null || streamVideoDest.isDisable() || dest.isAudioOnly())
					continue;

				int frameWidth = 0;
				int frameHeight = 0;
				int bitrateKbps = 0;
				boolean isVideoTranscode = false;

				if (streamVideoDest != null && !streamVideoDest.isDisable() && !dest.isAudioOnly())
				{
					if (streamVideoDest.isPassThrough())
					{
						if (videoBitrate <= 0)
							continue;

						if (codecInfoVideo == null)
							continue;

						bitrateKbps += videoBitrate;
						
						if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
						{
							frameWidth = codecInfoVideo.getDisplayWidth();
							frameHeight = codecInfoVideo.getDisplayHeight();
						}
					}
					// codec 7 is H.264
					else if (streamVideoDest.getBitrate() > 0 && streamVideoDest.getCodec() == 7)
					{
						bitrateKbps += streamVideoDest.getBitrate();
						isVideoTranscode = true;
						
						TranscoderVideoFrameSizeHolder frameSizeHolder = dest.getVideoFrameSizeHolder();
						if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
						{
							frameWidth = (int)frameSizeHolder.getActualWidth();
							frameHeight = (int)frameSizeHolder.getActualHeight();
						}
					}
					else
					{
						continue;
					}
				}

				// A destination whose frame size is still unknown gets no entry, even with a valid
				// bitrate.
				if (frameWidth > 0 && frameHeight > 0)
				{
					int bitrateActual = -1;
					// Same upward key search as for audio. Because the audio key is already in the
					// map, a video rendition at the audio's bitrate moves one higher.
					for(int i=bitrateKbps;;i++)
					{
						if (!transcoderVODIndexDestinationsMap.containsKey(i+""))
						{
							bitrateActual = i;
							break;
						}
					}
					
					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex tdesti = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					tdesti.setTranscoderVODDestination(dest);
					tdesti.setBitrate(bitrateActual);
					tdesti.isVideo = true;
					tdesti.isVideoTranscode = isVideoTranscode;

					tdesti.width = frameWidth;
					tdesti.height = frameHeight;

					if (isVideoTranscode)
					{
						// Codec private data is set only when the transcoder supplies AVCC bytes
						// that split into an SPS and a PPS list; otherwise the entry is kept
						// without it.
						byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(dest);
						if (avccBytes != null)
						{
							H264CodecConfigParts h264parts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
							if (h264parts != null && h264parts.sps != null && h264parts.ppss != null)
							{
								byte[] sps = h264parts.sps;
								byte[] pps = (byte[])h264parts.ppss.get(0);
								
								// The layout is the SPS, then the first PPS, each preceded by a
								// four-byte 00 00 00 01 start code, then hex-encoded. For example,
								// a 10-byte SPS and a 4-byte PPS give 4+10+4+4 = 22 bytes.
								byte[] avccPacket = new byte[4 + sps.length + 4 + pps.length];
								int idx = 0;
								avccPacket[idx+3] = 1;
								idx+=4;
								System.arraycopy(sps, 0, avccPacket, idx, sps.length);
								idx+=sps.length;
								avccPacket[idx+3] = 1;
								idx+=4;
								System.arraycopy(pps, 0, avccPacket, idx, pps.length);
								idx+=pps.length;
									
								tdesti.codecPrivateData = BufferUtils.encodeHexString(avccPacket);
							}
						}
					}
					
					transcoderVODIndexDestinationsOrder.add(bitrateActual+"");
					transcoderVODIndexDestinationsMap.put(bitrateActual+"", tdesti);

					// Keeps the largest rendition by pixel area, and on a tie the earlier one
					// stays. For example, 1280x720 (921600) replaces 960x540 (518400).
					if ((frameWidth * frameHeight) > (index.maxWidth * index.maxHeight))
					{
						index.maxWidth = frameWidth;
						index.maxHeight = frameHeight;
					}
				}
			}
			
		}
	}

	public Object getPublishData()
	{
		return publishData;
	}

	public void setPublishData(Object publishData)
	{
		this.publishData = publishData;
	}

}
