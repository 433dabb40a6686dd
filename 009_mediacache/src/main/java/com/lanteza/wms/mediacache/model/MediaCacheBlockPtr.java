/*
 * A run of blockCount blocks starting at blockId. Once the read is done, the bytes sit in buffer
 * from bufferOffset for bufferLen bytes.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A run of blocks of a cache item and, once read (readResult 1; 2 when the read failed, 0 while
 * pending), the buffer that holds them on their way into the store.
 */
public class MediaCacheBlockPtr
{
	/**
	 * -1 until a block is assigned.
	 */
	public long blockId = -1;
	public long blockSize = 0;
	public long blockCount = 0;

	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;

	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	/** Offset of the first block in the media */
	public long getBlockOffset()
	{
		// Example: block 3 with a blockSize of 65536 starts at byte 196608. The multiplication is
		// in long, so large offsets do not overflow int.
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
