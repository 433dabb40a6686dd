/*
 * Appends rows of first chunk, samples per chunk and sample description index, each four bytes
 * wide in a 12-byte row, and spills every 4096 rows (49152 bytes) through the base class. The
 * public append fields are plain values read and written through their accessors; nothing in this
 * class updates them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK=4096;
	public static final int BYTESPERROW=12;
	public static final String TYPESTR = "stsc";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	
	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}
	
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		// Values go at row offsets 0, 4 and 8; for example, the row at index 3 starts at byte 36
		// of the block.
		BufferUtils.longToByteArray(firstChunk, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, (currRow * bytesPerRow) + 4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, (currRow * bytesPerRow) + 8, 4);
		currRow++;

		count++;

		// After a spill, currRow restarts at 0 while count keeps the running total of rows.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.substring("~z|s", 29*49), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
