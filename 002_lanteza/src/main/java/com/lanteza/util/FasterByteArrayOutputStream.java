/*
 * Collects written bytes as a list of ByteBuffers: copied bytes go into blocks of blockSize bytes,
 * and by-reference writes join the list without a copy. Bytes written since the last flush stay in
 * the current block between blockStart and blockCount until flushBlock adds them to the list.
 * getBuffers, toByteArray and encrypt flush first, so they always see every byte in write order.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Growable output buffer: bytes are copied into blocks, and arrays written by reference are kept as
 * they are, so a response is a list of buffers rather than one array that is copied as it grows.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 8192;

	private int blockSize = DEFAULT_BLOCKSIZE;
	private List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	/**
	 * Bytes already in buffers, not counting the unflushed part of block.
	 */
	private int buffersSize = 0;
	private byte[] block = null;
	private int blockStart = 0;
	private int blockCount = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		// Any block size below 16 is raised to 16.
		this.blockSize = Math.max(blockSize, 16);
	}

	/**
	 * Ends the part of the current block written so far as a buffer of the list.
	 */
	private final void flushBlock()
	{
		if (blockCount > blockStart)
		{
			// The slice shares block; later writes go after blockCount in the same array, so
			// flushed buffers are not overwritten.
			buffers.add(ByteBuffer.wrap(block, blockStart, blockCount - blockStart).slice());
			buffersSize += blockCount - blockStart;
			// Moving blockStart stops the same bytes from being added twice.
			blockStart = blockCount;
		}
	}

	private final void ensureSpace(int len)
	{
		if (block == null || blockCount + len > block.length)
		{
			flushBlock();
			// A new block is at least len bytes, so the write that asked always fits.
			block = new byte[Math.max(blockSize, len)];
			blockStart = 0;
			blockCount = 0;
		}
	}

	@Override
	public void write(int b)
	{
		ensureSpace(1);
		block[blockCount++] = (byte)b;
	}

	@Override
	public void write(byte[] buf, int offset, int len)
	{
		if (len <= 0)
			return;
		// Asks for at most blockSize, so a large write fills the current block before a new one
		// starts; on a fresh stream with blockSize 8192, a 10000-byte write puts 8192 bytes in one
		// block and 1808 in the next.
		ensureSpace(Math.min(len, blockSize));
		int free = block.length - blockCount;
		if (len <= free)
		{
			System.arraycopy(buf, offset, block, blockCount, len);
			blockCount += len;
			return;
		}
		System.arraycopy(buf, offset, block, blockCount, free);
		blockCount += free;
		ensureSpace(len - free);
		System.arraycopy(buf, offset + free, block, blockCount, len - free);
		blockCount += len - free;
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, offset, len);
			return;
		}
		if (len <= 0)
			return;
		// Flushing first keeps copied bytes before the referenced array in the list.
		flushBlock();
		// The array is shared, not copied, so changes to it later show in the output.
		buffers.add(ByteBuffer.wrap(buf, offset, len).slice());
		buffersSize += len;
	}

	public int write(byte[] buf, int offset, int len, int fileOffset, int lengthOffset, int cts)
	{
		write(buf, offset, len);
		return len;
	}

	public int size()
	{
		return buffersSize + (blockCount - blockStart);
	}

	public void reset()
	{
		// buffers handed out by getBuffers() may share the current block: start a new one
		buffers.clear();
		buffersSize = 0;
		block = null;
		blockStart = 0;
		blockCount = 0;
	}

	public List<ByteBuffer> getBuffers()
	{
		flushBlock();
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(buffers.size());
		for (ByteBuffer buffer : buffers)
			ret.add(buffer.duplicate());
		return ret;
	}

	public byte[] toByteArray()
	{
		flushBlock();
		byte[] ret = new byte[buffersSize];
		int pos = 0;
		for (ByteBuffer buffer : buffers)
		{
			// Reading through a duplicate leaves the listed buffer's position unchanged.
			ByteBuffer dup = buffer.duplicate();
			int len = dup.remaining();
			dup.get(ret, pos, len);
			pos += len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	/**
	 * Encrypts the bytes in a copy of their own (arrays written by reference are left unchanged).
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		byte[] data = toByteArray();
		// skipFirstByte leaves byte 0 as written.
		int start = skipFirstByte ? 1 : 0;
		if (data.length > start)
			encrypt.encrypt(data, start, data.length - start);
		// After reset the stream holds only the encrypted copy, as one buffer.
		reset();
		if (data.length > 0)
		{
			buffers.add(ByteBuffer.wrap(data));
			buffersSize = data.length;
		}
	}
}
