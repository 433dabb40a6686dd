/*
 * Carries the outcome of one seek from a reader back to its caller. setResults records the general
 * position, timecode, type and flags in one call, while the video position and video timecode are
 * set separately.
 */
package com.lanteza.wms.stream;

/**
 * Result of a media reader's seek: the position found and its timecode, and, where the file has video,
 * the position and timecode of the video key frame found.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	/**
	 * Null until setResults is called; videoStreamPos likewise stays null until setVideoStreamPos
	 * is called.
	 */
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultType = 0;
	private int resultFlags = 0;

	/**
	 * @param searchTimecode the timecode sought, in milliseconds
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		// Seeds both result timecodes with the sought one, so a result left unset reads back as an
		// exact hit: seeking 5000 gives 5000 for both until a reader stores another value, e.g.
		// 4800.
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
		this.resultVideoTimecode = searchTimecode;
	}

	/**
	 * Sets the position found, its timecode and the reader's kind of result.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	/**
	 * Changes only searchTimecode; the result timecodes keep whatever they held.
	 */
	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
