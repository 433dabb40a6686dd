/*
 * Records a video frame's IV and its subsamples, each a pair of clear and encrypted byte counts
 * kept in two parallel arrays that grow as pairs are added; the constructor sets the frame type to
 * 9.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameVideo extends CupertinoEncInfoFrameBase 
{
	public static final int INDEX_CLEAR							= 0;
	public static final int INDEX_ENCRYPTED						= 1;
	public static final int DEFAULT_MAXFRAMECOUNT				= 20;
	
	/**
	 * Row INDEX_CLEAR holds clear sizes and row INDEX_ENCRYPTED the encrypted sizes for the same
	 * subsample index; only the first subSampleCount slots are meaningful.
	 */
	private int subSamples[][] = new int[2][DEFAULT_MAXFRAMECOUNT];
	private long iv = 0;
	private int subSampleCount = 0;
	
	public CupertinoEncInfoFrameVideo()
	{
		this.frameType = 9;
	}
	
	private final void ensureCapacity(int minCapacity) 
	{
		// Grows only when the slot to be written is past the end, and then to one more than that
		// slot: with 20 slots full, adding the 21st calls this with 20 and makes both rows 21
		// long.
		if (minCapacity >= this.subSamples[INDEX_CLEAR].length) 
        {
            int len0[] = this.subSamples[INDEX_CLEAR];
            int len1[] = this.subSamples[INDEX_ENCRYPTED];

            int newSubSamples[][] = new int[2][minCapacity+1];
            System.arraycopy(len0, 0, newSubSamples[INDEX_CLEAR], 0, len0.length);
            System.arraycopy(len1, 0, newSubSamples[INDEX_ENCRYPTED], 0, len1.length);
            this.subSamples = newSubSamples;
        }
    }
	
	public void setIV(long iv)
	{
		this.iv = iv;
	}
	
	public long getIV()
	{
		return this.iv;
	}
	
	public int getSubSampleCount()
	{
		return this.subSampleCount;
	}
	
	public void addSubSample(int sizeClear, int sizeEncrypted)
	{
		// Capacity is checked for the slot at the current count before writing, so the count is
		// always the next free index.
		ensureCapacity(this.subSampleCount);
		
		this.subSamples[INDEX_CLEAR][this.subSampleCount] = sizeClear;
		this.subSamples[INDEX_ENCRYPTED][this.subSampleCount] = sizeEncrypted;
		
		this.subSampleCount++;
	}
	
	public int getSubSampleSizeClear(int subSampleIndex)
	{
		// Indices at or past the count give 0 instead of reading an unused slot.
		if (subSampleIndex < this.subSampleCount)
			return this.subSamples[INDEX_CLEAR][subSampleIndex];
		else
			return 0;
	}
	
	public int getSubSampleSizeEncrypted(int subSampleIndex)
	{
		if (subSampleIndex < this.subSampleCount)
			return this.subSamples[INDEX_ENCRYPTED][subSampleIndex];
		else
			return 0;
	}
	
}
