/*
 * Declares the publish side of a live stream in stages: packet building per track, flush and trim
 * of held packets, read access for players (last packet, last key frame, play packets), and
 * bookkeeping of timecodes, codec config packets, codec ids and extra data.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * The receiver behind a published live stream (MediaStreamLiveAbstract): builds packets from the
 * incoming audio, video and data, and holds the packets players read.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public void setMaximumLiveLatency(int maximumLiveLatency);

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);

	public void setSrc(int src);

	/**
	 * Each track has the same three calls, getXMissing, startXPacket and addXData; addXData takes
	 * a slice of a byte array by offset and len, plus a size and a timecode.
	 */
	public int getVideoMissing(int size);

	public int getDataMissing(int size);

	public int getAudioMissing(int size);

	public void startVideoPacket();

	public void startDataPacket();

	public void startAudioPacket();

	public void addVideoData(byte[] data, int offset, int len, int size, long timecode);

	public void addDataData(byte[] data, int offset, int len, int size, long timecode);

	public void addAudioData(byte[] data, int offset, int len, int size, long timecode);

	public void flush();

	public void trim();

	public long getMaxTimecode();

	public int getPacketCount();

	public AMFPacket getLastPacket();

	public AMFPacket getLastKeyFrame();

	public List<AMFPacket> getPlayPackets();

	public void shutdown();

	public void close();

	public void resetTimecodes();

	public void updateLoggingValues();

	public long getTimecodeOffset();

	/**
	 * Timecodes for each track are reported at three points: last received, last sent and last
	 * flushed.
	 */
	public long getLastReceivedAudioTC();

	public long getLastReceivedVideoTC();

	public long getLastReceivedDataTC();

	public long getLastSentAudioTC();

	public long getLastSentVideoTC();

	public long getLastSentDataTC();

	public long getLastFlushAudioTC();

	public long getLastFlushVideoTC();

	public long getLastFlushDataTC();

	public long getLastFlushTimecode();

	public long getLastFlushRTTimecode();

	public long getLastFlushTime();

	public long getLastPacketTC();

	public long getFirstPacketTC();

	/**
	 * Codec config packets are stored and looked up by timecode, one set for audio and one for
	 * video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	/**
	 * Packetizers are looked up by name.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public int getVideoCodecId();

	public int getAudioCodecId();

	public void setVideoCodecId(int codecId);

	public void setAudioCodecId(int codecId);

	public boolean isPublishStreamReady(boolean isVideoReady, boolean isAudioReady);

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);

	/**
	 * Extra data arrives as a map from name to IAMFPacketExtraData, one call per track.
	 */
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);
}
