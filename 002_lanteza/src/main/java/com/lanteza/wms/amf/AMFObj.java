/*
 * Keeps the header fields of the last message on one chunk stream so that shortened headers can
 * reuse them, follows the absolute timecode across 24 bit wraps, and gathers the chunks of a
 * message being received. Chunks are added and the level raised by separate calls;
 * isByteContainerFull compares the level with the size, and clearByteContainer starts the next
 * message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream: the header fields of its last message (size, type,
 * message stream id, timecodes), which later chunk headers may leave out, and, on the
 * receiving side, the chunks of the message being put together (the byte container).
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	/**
	 * Each chunk holds its own copy, starting at offset 0.
	 */
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this(id, 0);
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	/**
	 * The chunk stream id.
	 */
	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The message stream id.
	 */
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The timecode field of the last header (a delta, except in a full header).
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit timecode: the upper bits are kept, and carried
	 * one further where the 24 bit value has wrapped around.
	 */
	public void setAbsTimecodeShort(long shortTimecode)
	{
		// Example: absTimecode 0x1FFFFF0 and a new value 0x10 give lower 0xFFFFF0; a drop of more
		// than 0x800000 counts as a wrap, so the result is 0x2000010. A small step back, such as
		// 0x10 after 0x20, keeps the upper bits.
		long upper = absTimecode & ~0xFFFFFFL;
		long lower = absTimecode & 0xFFFFFFL;
		shortTimecode &= 0xFFFFFFL;
		if (lower - shortTimecode > 0x800000L)
			upper += 0x1000000L;
		this.absTimecode = upper | shortTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	/**
	 * True until the first message has been sent on this chunk stream (which then needs a
	 * full header with an absolute timecode).
	 */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	/**
	 * Copies a received chunk of the current message.
	 */
	public void addChunk(byte[] buf, int offset, int len)
	{
		// Copies the bytes, so the caller may reuse buf for the next read.
		byte[] copy = new byte[len];
		System.arraycopy(buf, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	/**
	 * Number of bytes of the current message received so far.
	 */
	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Uses >= so a level past the size still counts as full.
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message; the chunks list handed out by getChunks stays with the caller.
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list rather than clear(), so a list already taken with getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
