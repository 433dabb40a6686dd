/*
 * Holds one slice of encoded bytes, block from offset for len bytes, together with its type,
 * codec, timecode, key flag and a separate data length. The setters can point the holder at a new
 * buffer or range after it is built. Type and codec cannot be changed after construction.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * The bytes a live packetizer made from one media packet (or packet group), waiting to go into a
 * chunk or fragment: type 8 audio, 9 video, 18 data, the codec, the timecode, whether it is a key
 * frame and the length of the media data in it. Each HTTP streamer's holder extends it.
 */
public class LiveStreamPacketizerTSHolderBase
{
	private int type = 0;
	private int codec = -1;
	/**
	 * The bytes are block[offset, offset+len); setBlock, setOffset and setLen must be kept
	 * consistent, because nothing here checks the range.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private boolean key = false;
	/**
	 * Kept apart from len and set only through setDataLen, so it stays 0 until a subclass or
	 * caller fills it in.
	 */
	private int dataLen = 0;

	public LiveStreamPacketizerTSHolderBase(int type, int codec, byte[] block, int offset, int len, long timecode)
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
