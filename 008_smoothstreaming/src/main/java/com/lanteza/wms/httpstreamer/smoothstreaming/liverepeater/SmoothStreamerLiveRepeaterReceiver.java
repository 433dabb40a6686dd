/*
 * Rebuilds complete repeater messages from the video channel of a live stream and replays them
 * onto the Smooth Streaming packetizer that serves this stream on a repeater edge. init works out
 * the stream name and packetizer id, which together key the packetizer in the stream map. close
 * and resetTimecodes only set a pending-reset flag under lock. The next addVideoData then drops
 * any partial buffer and recreates the packetizer before it hands on the message. Audio and data
 * chunks are only counted so the caller can ask how many bytes are still missing; their bytes are
 * never kept.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> loggerClass = SmoothStreamerLiveRepeaterReceiver.class;
	/**
	 * The fields below videoBuffer are filled by init and must be set before any other method
	 * runs, because they are used for map keys and logging.
	 */
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	
	private int videoCount = 0;
	/**
	 * Starts true, so the first video chunk after init recreates the packetizer before any message
	 * is applied.
	 */
	private boolean resetPending = true;
	private Object lock = new Object();

	public SmoothStreamerLiveRepeaterReceiver()
	{
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		
		appInstance = stream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();	

		// When the parsed name contains the marker substring it is treated as an encoded URL; if
		// decoding returns null, streamName keeps the full media stream name rather than the
		// parsed one.
		String s = MediaCasterItem.parseIdString(streamName).getName();
		if (s.indexOf(JSON.substring("", 106 - 11)) >= 0)
		{
			String streamName2 = LiveMediaStreamURL.decodeURLToStreamName(s);

			if (streamName2 != null)
				streamName = streamName2;
		}
		else
		{
			streamName = s;
		}
		
		// Together with streamName, this id is the key used to remove, fetch and recreate the
		// packetizer in MediaStreamMap.
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}

	/**
	 * Joins application, instance and stream name to give log lines their context.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName; 
	}
	
	/**
	 * Only raises the flag under lock; the actual teardown is deferred to the next addVideoData
	 * call, which clears the partial buffer and rebuilds the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(51*41, "") + getContextStr() + "" + packetizerId + ""); 
		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(34 + 85, "") + getContextStr() + "" + packetizerId + ""); 

		// The packetizer is removed right away, and the flag set afterwards means any later video
		// chunk builds a fresh one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}
	
	/**
	 * Called from addVideoData outside the receiver lock when a reset was pending.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(29 * 5, "") + getContextStr() 
								+ "" + packetizerId + "");
		// Holding the map's packetizer lock makes the remove and the re-fetch with the flag true
		// one step for other code using that lock; the new packetizer is then marked as a repeater
		// edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still expected for the current frame, e.g. frameLen 1000 with 400 counted gives 600.
	 */
	public int getAudioMissing(int frameLen)
	{
		return frameLen - audioLevel;
	}

	public int getDataMissing(int frameLen)
	{
		return frameLen - dataLevel;
	}

	public int getVideoMissing(int frameLen)
	{
		synchronized(lock)
		{
			return frameLen - videoLevel;
		}
	}

	/**
	 * Only advances the counter, wrapping to 0 once totalLen is reached, so getAudioMissing
	 * reports what remains of the current frame.
	 */
	public void addAudioData(byte[] audiodata, int offset, int len, int totalLen, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= totalLen)
			audioLevel = 0;
		return;
	}

	public void addDataData(byte[] data, int offset, int len, int totalLen, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= totalLen)
			dataLevel = 0;
		return;
	}
	
	/**
	 * Appends one chunk to the message buffer and, when the buffer reaches totalLen, decodes the
	 * message and applies its operation to the packetizer.
	 */
	public void addVideoData(byte[] videodata, int offset, int len, int totalLen, long timecode)
	{
		boolean reset = false;
		byte[] completeMessage = null;
		
		synchronized(lock)
		{			
			// A pending reset throws away any half-built message, so chunks from before the reset
			// are never joined with later ones.
			if (resetPending)
			{
				reset = true;
				
				videoBuffer = null;
				videoCount = 0;
				
				resetPending = false;
			}
		
			// The buffer is sized from totalLen of the first chunk of each message and stays
			// allocated until the message completes.
			if (videoBuffer == null)
			{
				videoBuffer = new byte[totalLen];
				videoLevel = 0;
			}

			try
			{
				System.arraycopy(videodata, offset, videoBuffer, videoLevel, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(15 * 37, "") + getContextStr() + "" + packetizerId + Base64.regionMatches(-33 - -60, "") + e.toString());
			}
			
			// The level advances even if the copy failed and was logged, so the message still
			// completes at totalLen.
			videoLevel += len;
			
			// E.g. totalLen 3000 sent as three 1000-byte chunks: after the third, videoLevel is
			// 3000, the buffer is handed off and a new one starts with the next chunk.
			if (videoLevel >= totalLen)
			{
				completeMessage = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// Done after releasing the receiver lock, so the map lock is never taken while the
		// receiver lock is held.
		if (reset)
			resetPacketizer();

		int type = -1;
		
		try
		{
			if (completeMessage != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming ssps = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
	
			        // Each complete message marks the packetizer as active at the current time,
			        // whatever its type.
			        ssps.touch(System.currentTimeMillis());

					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(completeMessage, 0, completeMessage.length);
					
					if (holder != null)
					{
						type = holder.getRepeaterType();
						
						// recreate the repeater packetizer when the message asks for it
						if (type == 100)
						{
							// Only the one fixed message text triggers the rebuild; other type-100
							// messages are ignored.
							if (holder.getRepeaterMessage().equals(Base64.regionMatches(47 * 33, "")))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerId);

									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
									liveStreamPacketizer.setRepeaterEdge(true);
									
									LiveStreamPacketizerSmoothStreaming ssps2 = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								}
							}
						}
						
						// handle play ready key info
						else if (type == 6)
						{
							ssps.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}

						// handle video
						else if (holder.getType() == 9)
						{
							// Codes 1 to 5 map to start fragment, add media packet, set fragment
							// header with media info, end fragment and clear; any other code is
							// logged.
							switch(type)
							{
								case 1:
									ssps.startFragmentVideo(holder.getStartTime());
									break;
			
								case 2:
									ssps.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
									
								case 3:
									ssps.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
									break;
									
								case 4:
									ssps.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
									break;
									
								case 5:
									ssps.clearFragmentVideo();
									break;
									
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -38 - 21) + type + "" + getContextStr() + "" + packetizerId + "");
									break;
							}
						}
						
						// handle audio
						else if (holder.getType() == 8)
						{
							switch(type)
							{
								case 1:
									ssps.startFragmentAudio(holder.getStartTime());
									break;
			
								case 2:
									ssps.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
									
								case 3:
									ssps.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
									break;
									
								case 4:
									ssps.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
									break;
									
								case 5:
									ssps.clearFragmentAudio();
									break;
									
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(63 - 2, "") + type + "" + getContextStr() + "" + packetizerId + "");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure in decoding or applying is logged with the repeater type, which is still
			// -1 if the holder was never read.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 629 / 122) + type + "" + getContextStr() + "" + packetizerId + Base64.regionMatches(59 * 37, ""), e);
		}
		
		return;
	}
}
