/*
 * Wraps one live packet with its type, codec, config flag, key flag and two timecodes, one plain
 * and one in 90 kHz units. It can also act as a group that collects other holders through
 * addHolder. The first holder added replaces the group's packet and timecodes. Each later one sets
 * the group's duration to the gap between its timecode and the first member's timecode. Codec
 * config holders join the group but are left out of packetCount.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One packet of a live stream on its way into a chunk, or a group of audio packets
 * (addHolder) that go into the chunk together.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Members in the order they were added; null until addHolder is first called.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private int type = 0;
	private int codec = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * Gap from the first member's timecode to the latest member's, in timecode units; stays 0 for
	 * a single packet or a one-member group.
	 */
	private int duration = 0;
	/**
	 * Number of non-config members added through addHolder; 0 for a plain packet holder.
	 */
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(packetHolder);

		if (!packetHolder.isCodecConfig())
			packetCount++;

		if (holders.size() == 1)
		{
			// The first member supplies the packet and both timecodes and replaces the values
			// given to the constructor; type, codec and config flag stay as constructed.
			this.packet = packetHolder.packet;
			this.timecode = packetHolder.timecode;
			this.timecode90 = packetHolder.timecode90;
		}
		else
		{
			// the group lasts from its first packet to the start of its last one
			long holderDuration = packetHolder.timecode - timecode;
			// A member timed before the first gives 0, and a gap larger than an int is capped. For
			// example, a first member at 1000 and a latest at 1069 give a duration of 69.
			if (holderDuration < 0)
				holderDuration = 0;
			if (holderDuration > Integer.MAX_VALUE)
				holderDuration = Integer.MAX_VALUE;
			this.duration = (int)holderDuration;
		}
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
