/*
 * Stores one four-byte size per sample and tracks whether every size matched the first. Callers
 * can then tell whether a single fixed size describes all samples.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK=4096;
	public static final int BYTESPERROW=4;
	public static final String TYPESTR = "stsz";
	
	private boolean allSameSize = true;
	/**
	 * The value -1 marks that no size has been added yet.
	 */
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// Returns false before any size is added, even though allSameSize starts as true.
		return (allSameSize && (fixedSize != -1));
	}

	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// The first size sets fixedSize; for example, sizes 100, 100, 120 leave fixedSize at 100
		// and clear allSameSize when 120 arrives.
		if(fixedSize == -1)
		{
			fixedSize = size;
		}
		else if(fixedSize != size)
			allSameSize = false;
		
		// Each size is stored even while all sizes match, so the table stays complete if a later
		// size differs.
		BufferUtils.longToByteArray(size, block, (currRow * bytesPerRow), bytesPerRow);
		currRow++;

		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.regionMatches(-35-56, "vrtr"), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean allSameSizeFlag)
	{
		this.allSameSize = allSameSizeFlag;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
