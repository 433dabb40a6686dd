/*
 * Carries one built segment to the response. The type and index are fixed at construction, while
 * timing and the fill flag are set afterwards. The fragment list starts empty and is filled
 * through getFragments.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One MPEG-DASH segment (or initialization segment, index -1): its type (0 muxed media, 1 video,
 * 2 audio), its ISO-BMFF bytes as a fragment list, its start and duration in its timescale, and
 * when it was made.
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = -1;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * 1000 by default, so timecode and duration count milliseconds until set;
	 * HTTPStreamerSessionMPEGDash also treats a timescale of zero or less as 1000.
	 */
	private long timescale = 1000;
	private long timecode = 0;
	private long duration = 0;
	private Date creationDate = new Date();
	/**
	 * Starts true, so code filling the segment has to set it false when filling fails.
	 */
	private boolean fillSuccessful = true;

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
