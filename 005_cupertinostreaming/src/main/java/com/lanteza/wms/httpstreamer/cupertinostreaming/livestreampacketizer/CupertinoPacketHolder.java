/*
 * Wraps one AMF packet with its media type, codec, flags, timecode and timecode90, or groups
 * several such holders. addHolder makes the first member's packet and timecodes the group's own.
 * Each later member sets duration to its timecode minus the group timecode. Members that are not
 * codec config add to packetCount and to dataLen, the byte total that computePacketSize derives.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Byte total for sizing: the packet size, plus 5 for each type 8 packet whose audio codec is
	 * 10, summed over group members that are not codec config.
	 */
	private int dataLen=0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
	}

	/**
	 * This constructor has no codec config flag, so any non-null packet counts toward dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if(packet != null)
			dataLen += computePacketSize(packet);
	}
	
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets add nothing to dataLen.
		if(packet != null && !codecConfig)
			dataLen += computePacketSize(packet);
	}
	
    /**
     * For example, a type 8 packet of 200 bytes with audio codec 10 counts as 205; any other type
     * or codec counts as its plain size.
     */
    private final int computePacketSize(AMFPacket packet)
    {
		int packetLen = packet.getSize();
		if(packet.getType() == 8)
		{
			int codecType = FLVUtils.getAudioCodec(packet);
			if(codecType == 10)
				packetLen += 5;
		}
		return packetLen;
    }
    
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * packetHolder must be non-null, and unless it is codec config its packet must be non-null,
	 * since computePacketSize dereferences it.
	 */
	public void addHolder(CupertinoPacketHolder packetHolder)
	{
		if(holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(packetHolder);
		
		if(!packetHolder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(packetHolder.getPacket());
		}
		
		// Only the first member sets the group's packet and timecodes; later members affect only
		// duration, packetCount and dataLen.
		if(holders.size() == 1)
		{
			this.packet = packetHolder.packet;
			this.timecode = packetHolder.timecode;
			this.timecode90 = packetHolder.timecode90;
		}
		else if(holders.size() > 1)
		{
			// For example, a group timecode of 1000 and a new member at 1400 gives a duration of
			// 400. A negative gap instead extends the previous duration by 47, and values above
			// Integer.MAX_VALUE are clamped.
			long holderDuration = packetHolder.timecode-timecode;
			if(holderDuration < 0)
				holderDuration = duration + 47;
			if(holderDuration > Integer.MAX_VALUE)
				holderDuration = Integer.MAX_VALUE;
			this.duration = (int)holderDuration;
		}
	}

	public boolean isGroup()
	{
		// True once any holder has been added; a holder built by a constructor alone is not a
		// group.
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		// Returns the internal list itself, or null when no holder has been added.
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats the ten fields in the order listed, for logging.
		return String.format(JSON.substring("", 47 + 4), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

}
