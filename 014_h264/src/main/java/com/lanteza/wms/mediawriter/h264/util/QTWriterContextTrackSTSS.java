/*
 * Lists sync sample numbers, one four-byte row each, and spills every 4096 rows through the base
 * class as addSyncSample fills the block.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK=4096;
	public static final int BYTESPERROW=4;
	public static final String TYPESTR = "stss";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}
	
	public void addSyncSample(long syncSample)
	{
		BufferUtils.longToByteArray(syncSample, block, (currRow * bytesPerRow), bytesPerRow);
		currRow++;

		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.substring("vrt{", 35*23), currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
