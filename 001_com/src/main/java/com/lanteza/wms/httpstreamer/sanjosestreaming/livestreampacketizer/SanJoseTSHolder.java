package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * The FLV tag bytes made from one media packet, waiting to go into an HDS fragment:
 * type 8 audio, 9 video, 18 data/metadata.
 */
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private int duration = 0;
	private boolean key = false;
	private int dataLen = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}
