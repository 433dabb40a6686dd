/*
 * Forms the base for live media streams by handing almost all live behaviour to the ILiveReceiver
 * held in liveReceiver. Incoming audio, video and data bytes arrive through the add*Data methods.
 * These take a snapshot of the stream's current timecode and size under the shared lock and pass
 * it, with the bytes, to the receiver. Packet queries, timecode getters, codec config and extra
 * data, flushing and packetizer lookup are all answered by the receiver. The receiver field starts
 * as null, so a subclass must set it before init runs, and init must run before the other
 * forwarding calls.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * Implements IMediaStreamTimecodeControl by forwarding to liveReceiver; startPublishing,
 * stopPublishing and publish do nothing at this level.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Null until a subclass assigns it; init, the add*Data methods and the getters all use it
	 * without a null check.
	 */
	protected ILiveReceiver liveReceiver = null;
	
	public MediaStreamLiveAbstract()
	{
		
	}
	
	public void init(MediaStreamMap streamMap, int streamID, WMSProperties props)
	{
		// Base init runs first, then the receiver is bound to this stream and given its limits.
		super.init(streamMap, streamID, props);
		this.liveReceiver.init(this);
		// Maximum live latency comes from the stream properties, falling back to 8000 when the key
		// is absent.
		int maxLiveLatency = getProperties().getPropertyInt(Base64.regionMatches(231 / 71, ""), 8000);
		this.liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		// Packet-rate cap passed to the receiver, defaulting to 200.
		int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.regionMatches(115 + 22, ""), 200);
		this.liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		// The stream ID is reused as the receiver's source value.
		this.liveReceiver.setSrc((int) streamID);
		
	}
	
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	public int getVideoMissing()
	{
		// Copies videoSize under the lock, then queries the receiver outside it, so the receiver's
		// work never holds the stream lock.
		int start = 0;
		synchronized(lock)
		{
			start = videoSize;
		}
		return this.liveReceiver.getVideoMissing(start);	
	}
	public int getDataMissing()
	{
		// Same pattern as getVideoMissing, using the data size.
		int start = 0;
		synchronized(lock)
		{
			start = this.dataSize;
		}
		return this.liveReceiver.getDataMissing(start);	
	}
	public int getAudioMissing()
	{
		// Same pattern as getVideoMissing, using the audio size.
		int start = 0;
		synchronized(lock)
		{
			start = this.audioSize;
		}
		return this.liveReceiver.getAudioMissing(start);	
	}
	



	public void addVideoData(byte[] data, int offset, int length)
	{
		int size = 0;
		long tc = 0;
		// Timecode and size are read in one locked block so the receiver gets a matching pair even
		// if another thread updates them; the receiver call itself runs unlocked.
		synchronized(lock)
		{
			tc = videoTC;
			size = videoSize;
		}
		this.liveReceiver.addVideoData(data, offset, length, size, tc);
		
	}
	
	public void addDataData(byte[] data, int offset, int length)
	{
		int size = 0;
		// Same snapshot-then-forward pattern as addVideoData, using the data timecode and size.
		long tc = 0;
		synchronized(lock)
		{
			tc = dataTC;
			size = dataSize;
		}
		this.liveReceiver.addDataData(data, offset, length, size, tc);
	}
	
	public void addAudioData(byte[] data, int offset, int length)
	{
		int size = 0;
		// Same snapshot-then-forward pattern as addVideoData, using the audio timecode and size.
		long tc = 0;
		synchronized(lock)
		{
			tc = audioTC;
			size = audioSize;
		}
		this.liveReceiver.addAudioData(data, offset, length, size, tc);

	}
	
	
	
	public long getMaxTimecode()
	{
		
		return this.liveReceiver.getMaxTimecode();
	}

	
	public int getPacketCount()
	{
		return this.liveReceiver.getPacketCount();
	}

	
	public AMFPacket getLastPacket()
	{
		return this.liveReceiver.getLastPacket();
	}

	
	public AMFPacket getLastKeyFrame()
	{
		return this.liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		
		return this.liveReceiver.getPlayPackets();
	}
	public void trim()
	{
		this.liveReceiver.trim();
	}
	public void publish()
	{
		
	}
	
	public void shutdown()
	{
		// The receiver is shut down before the base stream.
		this.liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		// The receiver is closed before the base stream, the same order as shutdown.
		this.liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		this.liveReceiver.resetTimecodes();
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only for non-play streams; play streams update
		// only the base values.
		if (!isPlay())
		    this.liveReceiver.updateLoggingValues();
	}
	
	
     public long getTimecodeOffset()
     {
    	 return this.liveReceiver.getTimecodeOffset();
     }

 	public long getLastReceivedAudioTC()
    {
    	return this.liveReceiver.getLastReceivedAudioTC();
    }
    public long getLastReceivedVideoTC()
    {
    	return this.liveReceiver.getLastReceivedVideoTC();
    }
    public long getLastReceivedDataTC()
    {
    	return this.liveReceiver.getLastReceivedDataTC();
    }
    public long getLastSentAudioTC()
    {
    	return this.liveReceiver.getLastSentAudioTC();
    }
    public long getLastSentVideoTC()
    {
    	return this.liveReceiver.getLastSentVideoTC();
    }
    public long getLastSentDataTC()
    {
    	return this.liveReceiver.getLastSentDataTC();
    }
    public long getLastFlushAudioTC()
    {
    	return this.liveReceiver.getLastFlushAudioTC();
    }
    public long getLastFlushVideoTC()
    {
    	return this.liveReceiver.getLastFlushVideoTC();
    }
    public long getLastFlushDataTC()
    {
    	return this.liveReceiver.getLastFlushDataTC();
    }
    public long getLastFlushTimecode()
    {
    	return this.liveReceiver.getLastFlushTimecode();
    }
    public long getLastFlushRTTimecode()
    {
    	return this.liveReceiver.getLastFlushRTTimecode();
    }
    public long getLastFlushTime()
    {
    	return this.liveReceiver.getLastFlushTime();
    }
    
    public long getLastPacketTC()
    {
    	return this.liveReceiver.getLastPacketTC();
    }
    public long getFirstPacketTC()
    {
    	return this.liveReceiver.getFirstPacketTC();
    }
	/**
	 * Codec config packets for a given timecode are kept in the receiver, not in the base stream.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket pckt)
	{
		this.liveReceiver.addAudioCodecConfigPacket(tc, pckt);
	}
	public void addVideoCodecConfigPacket(long tc, AMFPacket pckt)
	{
		this.liveReceiver.addVideoCodecConfigPacket(tc, pckt);
	}
	
	/***
	 * Flush packets to output
	 * 
	 */
	public void flush()
	{
		this.liveReceiver.flush();
	}
	/***
	 * Determine starting TC for audio packet
	 * 
	 */
	public void startAudioPacket()
	{
		this.liveReceiver.startAudioPacket();
	}
	/***
	 * Determine starting TC for video packet
	 * 
	 */
	public void startVideoPacket()
	{
		this.liveReceiver.startVideoPacket();
	}
	/***
	 * Determine starting TC for data packet
	 * 
	 */
	public void startDataPacket()
	{	
		this.liveReceiver.startDataPacket();	
	}



	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		
		// Packetizer lookup by name is left entirely to the receiver.
		return this.liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		
		// Publish codec IDs are stored in the receiver, not in the stream itself.
		return this.liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		
		return this.liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int id)
	{
		this.liveReceiver.setVideoCodecId(id);
	}
	
	public void setPublishAudioCodecId(int id)
	{
		this.liveReceiver.setAudioCodecId(id);

	}

	public boolean isPublishStreamReady(boolean idVideoCodecReady, boolean idAudioCodecReady)
	{
		
		// The receiver decides readiness, given whether the caller considers each codec ready.
		return this.liveReceiver.isPublishStreamReady(idVideoCodecReady, idAudioCodecReady);
	}

	/**
	 * Extra data maps are passed through unchanged to the receiver for each track type.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		this.liveReceiver.addAudioExtraData(extraData);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		this.liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> metaData)
	{
		this.liveReceiver.addDataExtraData(metaData);
	}
	

}
