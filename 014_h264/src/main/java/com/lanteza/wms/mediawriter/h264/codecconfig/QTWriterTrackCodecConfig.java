/*
 * Base sample description. It either wraps a whole sample entry to be copied out byte for byte,
 * or, in subclasses, builds the fields after the common header from typed values. parse checks the
 * common 16-byte header and returns where the subclass fields begin. equals and hashCode go by
 * exact class and the kept bytes, so descriptions of different classes never match.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * A sample description (sample entry of the stsd box, ISO/IEC 14496-12 8.5.2) of a track being written. A sample entry read from
 * an existing file that no subclass understands is kept as it is (pre-formatted) and written back unchanged.
 */
public class QTWriterTrackCodecConfig
{
	// size and type, 6 reserved bytes, data_reference_index
	public static final int SAMPLEENTRY_HEADER_SIZE = 16;

	private byte[] bytes = null;

	public QTWriterTrackCodecConfig()
	{
	}

	/**
	 * Keeps a whole sample entry (header included) to be written as it is.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	/**
	 * The bytes this sample description writes: the whole sample entry when pre-formatted.
	 */
	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Size of the bytes getBytes() returns.
	 */
	public int getSize()
	{
		return bytes == null ? 0 : bytes.length;
	}

	/**
	 * Reads the common part of a sample entry (header included); returns the offset of the fields that follow it, 0 when the
	 * buffer holds no complete sample entry.
	 */
	public int parse(byte[] buffer)
	{
		if (buffer == null || buffer.length < SAMPLEENTRY_HEADER_SIZE)
			return 0;

		// The box size in the first four bytes must cover at least the header and no more than the
		// buffer: a 100-byte buffer whose size field reads 120 yields 0.
		long size = BufferUtils.byteArrayToLong(buffer, 0, 4);
		if (size < SAMPLEENTRY_HEADER_SIZE || size > buffer.length)
			return 0;

		return SAMPLEENTRY_HEADER_SIZE;
	}

	@Override
	public boolean equals(Object it)
	{
		// Classes must match exactly, so a subclass never equals its base; Arrays.equals treats
		// two null arrays as equal, so two configs with no kept bytes pass this step.
		if (it == null || it.getClass() != getClass())
			return false;
		return Arrays.equals(bytes, ((QTWriterTrackCodecConfig)it).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
