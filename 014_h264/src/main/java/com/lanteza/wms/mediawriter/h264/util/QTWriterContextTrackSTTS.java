/*
 * Run-length encodes sample durations into 8-byte rows holding a sample count and a duration, and
 * spills full blocks through the base class. addDuration extends or closes runs, and flush writes
 * the open run as a final row.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK=4096;
	public static final int BYTESPERROW=8;
	public static final String TYPESTR = "stts";
	
	private boolean first = true;
	private long duration = 0;
	private long sampleCount = 0;
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	@Override
	public void flush()
	{
		// Writes a row with no guard, so if addDuration was never called the row holds count 0 and
		// duration 0.
		BufferUtils.longToByteArray(sampleCount, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(duration, block, (currRow * bytesPerRow) + 4, 4);
		currRow++;
		
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.regionMatches(99-89, "y\u007fx~"), currRow * bytesPerRow);
			currRow = 0;
		}
		
		// Makes the next addDuration open a fresh run instead of extending the one just written.
		first = true;
	}
	
	public void addDuration(long aDuration)
	{
		// For example, durations 10, 10, 10, 20 write the row (3, 10) when 20 arrives and open the
		// run (1, 20).
		if (first)
		{
			duration = aDuration;
			sampleCount = 1;
			first = false;
		}
		else if (aDuration != duration)
		{
			BufferUtils.longToByteArray(sampleCount, block, (currRow * bytesPerRow) + 0, 4);
			BufferUtils.longToByteArray(duration, block, (currRow * bytesPerRow) + 4, 4);
			currRow++;
			
			count++;
			
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, Base64.regionMatches(-13-16, "0015"), currRow * bytesPerRow);
				currRow = 0;
			}
			
			duration = aDuration;
			sampleCount = 1;
		}
		else
			sampleCount++;
	}
}
