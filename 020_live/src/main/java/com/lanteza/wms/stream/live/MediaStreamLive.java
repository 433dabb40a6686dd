/*
 * A live stream that delegates receiving, buffering, timecodes, codec config packets and
 * packetizer lookup to one LiveReceiver. init configures the receiver from stream properties, sets
 * the latency and packet-rate limits (8000 and 200 when unset), tags it with the stream id and
 * installs it as metadata provider. The add*Data and get*Missing methods read the base class's
 * per-type size and timecode under its lock, then call the receiver outside the lock. shutdown and
 * close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{

	/**
	 * Created with the object but usable only after init has bound it to this stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public MediaStreamLive()
	{
		super();
	}

	/**
	 * The base init must come first. The property lookups read getProperties(), which that call
	 * sets up.
	 */
	public void init(MediaStreamMap mediaStreamContainer, int uniqueId, WMSProperties properties)
	{
		super.init(mediaStreamContainer, uniqueId, properties);

		this.liveReceiver.init(this);

		// Falls back to 8000 when the property is absent.
		int maximumLatency = this.getProperties().getPropertyInt(JSON.substring("", 17 * 39), 8000);
		this.liveReceiver.setMaximumLiveLatency(maximumLatency);

		// Falls back to 200 when the property is absent.
		int maximumpacketsu = this.getProperties().getPropertyInt(JSON.substring("", 55 * 63), 200);
		this.liveReceiver.setMaximumPacketsPerSecond(maximumpacketsu);

		// The receiver is tagged with the same uniqueId the base stream was initialized with.
		this.liveReceiver.setSrc(uniqueId);
		this.setMetaDataProvider(this.liveReceiver);
	}

	/**
	 * Publishing start and stop need no extra work here. The receiver handles the incoming data
	 * itself.
	 */
	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}

	/**
	 * Only the size is read under the lock. The receiver computes the missing count from that
	 * snapshot afterwards, so concurrent writers may already have moved it.
	 */
	public int getVideoMissing()
	{
		int size = 0;
		long absTC = 0;
		synchronized (this.lock)
		{
			size = this.videoSize;
		}
		return this.liveReceiver.getVideoMissing(size);
	}

	public int getDataMissing()
	{
		int size = 0;
		long absTC = 0;
		synchronized (this.lock)
		{
			size = this.dataSize;
		}
		return this.liveReceiver.getDataMissing(size);
	}

	public int getAudioMissing()
	{
		int size = 0;
		long absTC = 0;
		synchronized (this.lock)
		{
			size = this.audioSize;
		}
		return this.liveReceiver.getAudioMissing(size);
	}

	/**
	 * Timecode and size are read in one critical section so the receiver gets a matching pair. The
	 * copy into the receiver then runs without holding the lock.
	 */
	public void addVideoData(byte[] buffer, int pos, int size)
	{
		long absTC = 0;
		int absSize = 0;
		synchronized (this.lock)
		{
			absTC = this.videoTC;
			absSize = this.videoSize;
		}
		this.liveReceiver.addVideoData(buffer, pos, size, absSize, absTC);
	}

	/**
	 * Same snapshot pattern as addVideoData, applied to the data channel's timecode and size.
	 */
	public void addDataData(byte[] buffer, int pos, int size)
	{

		long absTC = 0;
		int absSize = 0;
		synchronized (this.lock)
		{
			absTC = this.dataTC;
			absSize = this.dataSize;
		}

		this.liveReceiver.addDataData(buffer, pos, size, absSize, absTC);
	}

	public void addAudioData(byte[] buffer, int pos, int size)
	{
		long absTC = 0;
		int absSize = 0;
		synchronized (this.lock)
		{
			absTC = this.audioTC;
			absSize = this.audioSize;
		}

		this.liveReceiver.addAudioData(buffer, pos, size, absSize, absTC);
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

	/**
	 * Returns whatever list the receiver provides. Whether it is a copy depends on the receiver.
	 */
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

	/**
	 * Order matters: the receiver is stopped before the base stream is torn down.
	 */
	public void shutdown()
	{
		this.liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Same order as shutdown: the receiver is closed first, then the base stream.
	 */
	public void close()
	{
		this.liveReceiver.close();
		super.close();
	}

	/**
	 * Only the receiver's timecode state is reset here. The base stream is not involved.
	 */
	public void resetTimecodes()
	{
		this.liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver logging values apply only when this stream is not a play stream.
		if (this.isPlay() == false)
			liveReceiver.updateLoggingValues();

		// update session logging values
		RTPStream rtpstream = this.getRTPStream();
		// Streams without RTP, or RTP streams without a session, skip the session update.
		if (rtpstream != null)
		{
			RTPSession session = rtpstream.getSession();
			if (session != null)
				session.updateLoggingValues();
		}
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
	 * Returns null when the receiver has no config packet for the timecode.
	 * LiveStreamTranscoderRunner then keeps its pending flag set and retries on the next packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	/**
	 * Stores a config packet with the receiver under the given timecode, for the matching getter
	 * to look up later.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		this.liveReceiver.addAudioCodecConfigPacket(timecode, amfPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		this.liveReceiver.addVideoCodecConfigPacket(timecode, amfPacket);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return this.liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return this.liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		this.liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		this.liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * Readiness is decided entirely by the receiver for the requested audio and video combination.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return this.liveReceiver.isPublishStreamReady(hasVideo, hasAudio);
	}
	
	/**
	 * The extra-data maps are passed through unchanged to the receiver.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> map)
	{
		this.liveReceiver.addAudioExtraData(map);
	}
	
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> map)
	{
		this.liveReceiver.addVideoExtraData(map);
	}
	
	public void addDataExtraData(Map<String, IAMFPacketExtraData> map)
	{
		this.liveReceiver.addDataExtraData(map);
	}

}
