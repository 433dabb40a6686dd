/*
 * Wraps one media packet with its timing, codec, key-frame and encryption details, or groups
 * several such holders into one unit. A single holder gets its size and duration in the
 * constructor. A group is built by addHolder, which takes the packet, timecodes and metadata from
 * its first member and then widens duration, count and data length as later members arrive.
 * getFirstPacket and getLastPacket walk nested groups down to a leaf packet. Timecodes and the UTC
 * time stay at -1 until they are set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	public DvrPacketHolder()
	{
	}
	
	/**
	 * For a non-config packet, dataLen starts at its computed size and duration is the packet's
	 * timecode cast to int. Codec config packets leave both at 0. packetCount is raised only in
	 * addHolder, not here.
	 */
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTime, long packetTime90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTime;
		this.packetTimecode90 = packetTime90;
		
		if(packet != null && !codecConfig)
		{
			dataLen += computeDataSize(packet);
			
			this.duration = (int)packet.getTimecode();
		}
	}

	private AMFPacket packet = null;
	
	private AMFPacket metaDataPacket = null;
	
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	
	private long utcTimecode = -1;
	
	private int duration = 0;
	
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	
	private int packetCount = 0;
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	private DvrEncryptionInfoHolder encryptionInfo = new DvrEncryptionInfoHolder();
	
	/**
	 * In FLV, type 8 is an audio tag and codec id 10 is AAC, so only AAC audio gets 5 extra bytes.
	 * For example, a 200-byte AAC packet counts as 205.
	 */
	private final int computeDataSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
				
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
		{
			// add AAC audio header
			packetSize += 5;
		}
		
		return packetSize;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long utcTime)
	{
		this.utcTimecode = utcTime;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * Config holders join the list but add nothing to packetCount or dataLen. A non-config holder
	 * must carry a packet, because computeDataSize dereferences it.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computeDataSize(holder.getPacket());
		}

		// Only the first member sets the group's packet, duration, timecodes and metadata packet,
		// even when that member is a codec config.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			duration = holder.duration;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// duration spans from the first packet to the end of the added one
			long startTime = packetTimecode;
			// Example: a first member at 1000 with duration 40, then a member at 1080 with
			// duration 40, gives (1080 - 1000) + 40 = 120. Only the last added member counts here,
			// so adding an earlier-timed member afterwards shrinks the duration.
			duration = (int)((holder.packetTimecode - startTime) + holder.duration);
		}
	}
	
	/**
	 * addHolder creates the list together with its first member. So the walkers' get(0) and
	 * get(size - 1) find an element, unless the list handed out by getHolders has been emptied.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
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
		{return type;}

	public void setType(int type)
		{this.type = type;}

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

	public int getDuration()
	{
		return duration;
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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			// Recurses into the last member of each nested group until it reaches a single
			// holder's packet.
			return getLastPacket(holders.get(holders.size() - 1));
		}
		
		return holder.getPacket();
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getFirstPacket(holders.get(0));
		}
		
		return holder.getPacket();
	}
	
	public void addEncryption(IDvrEncryptionInfo info)
	{
		// encryptionInfo starts non-null. This check rebuilds it before adding if it is ever null.
		if (encryptionInfo == null)
		{
			encryptionInfo = new DvrEncryptionInfoHolder();
		}
		
		encryptionInfo.addEncryption(info);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> info)
	{
		if (encryptionInfo == null)
		{
			encryptionInfo = new DvrEncryptionInfoHolder();
		}
		
		encryptionInfo.addEncryptions(info);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptionInfo;
	}
	
	@Override
	public String toString()
	{
		String codecConfigStr = String.format(JSON.substring("", 59 - 1), key ? Base64.regionMatches(63 - 25, "") : "", codecConfig ? Base64.regionMatches(10 + 66, "") : "");
		String typeStr  = type == 8 ? "" : type == 9 ? "" : "";
		return String.format(JSON.substring("", 527 / 90), typeStr, packetTimecode, utcTimecode, duration, codecConfigStr, codec, packetCount, dataLen, encryptionInfo.size(), packet);
	}
}
