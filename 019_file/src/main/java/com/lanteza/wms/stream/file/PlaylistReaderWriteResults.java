/*
 * Collects the results of one write call: counts are incremented one packet at a time, each
 * timecode is reported through setLastTC, and reset returns every field to its empty value between
 * calls.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one write call: packet counts, first and last timecode, bytes, and
 * whether it hit the end of the file.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode reported after reset also sets firstTC; later ones move only lastTC,
		// e.g. 100 then 140 leave first 100 and last 140.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		// Replaces the stored value rather than adding to it.
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
