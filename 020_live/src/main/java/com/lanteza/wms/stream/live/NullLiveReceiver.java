/*
 * Implements ILiveReceiver without storing anything. The add methods only count the bytes of the
 * message in progress on each track, so getAudioMissing and its siblings can tell a reader how
 * many bytes of that message are still due. Every timecode getter returns -1 and every packet
 * getter returns null or an empty list, so callers see a receiver with nothing buffered. Latency,
 * rate, src and codec ids are only stored for subclasses. getLiveStreamPacketizer looks the
 * packetizer up in the stream map without creating it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A live receiver that keeps no packets: it only tracks how much of each incoming audio, video and
 * data message has arrived. Live repeater buffers use it until the packetizer's own repeater receiver
 * (a subclass) takes over and turns the messages into packetizer chunks.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Bytes received so far of the current message on each track; set back to 0 when a message
	 * completes or starts, and on close and resetTimecodes.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	protected int src = 0;
	/**
	 * Defaults kept until set; no code in this class reads them.
	 */
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;
	/**
	 * -1 until a codec id is set.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getVideoMissing(int size)
	{
		// Example: a 1000-byte video message with 600 bytes in gives 400. Right after a message
		// completes the level is back at 0, so the full size is reported.
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int size, long timecode)
	{
		// Counts len only; data, offset and timecode are ignored. Reaching or passing size ends
		// the message: with size 1000, chunks of 600 and 400 take the level to 600 and then back
		// to 0.
		videoLevel += len;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
		// The same counting, for data messages.
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
		// The same counting, for audio messages.
		audioLevel += len;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public long getMaxTimecode()
	{
		// -1 stands for no timecode here, as in every timecode getter below.
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on each call, so a caller may change it without effect here.
		return new ArrayList<AMFPacket>();
	}

	public void shutdown()
	{
	}

	public void close()
	{
		// Close and resetTimecodes both drop any partial message count.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		if (stream == null)
			return null;
		// Passing false means the map does not create a packetizer, so null can come back; before
		// init, stream is null and so is the result.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int codecId)
	{
		this.videoCodecId = codecId;
	}

	public void setAudioCodecId(int codecId)
	{
		this.audioCodecId = codecId;
	}

	// no packets are kept, so no key frame is ever there for an enabled track
	public boolean isPublishStreamReady(boolean isVideoReady, boolean isAudioReady)
	{
		// Both flags false gives true; any flag true gives false.
		return !isVideoReady && !isAudioReady;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}
}
