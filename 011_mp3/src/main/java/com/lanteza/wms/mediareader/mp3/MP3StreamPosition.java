/*
 * Marks a place in an MP3 file by frame offset and first sample number; a position counts as valid
 * only once it has a file offset.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP3 file: the file position of a frame and the number of the first audio sample it holds.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * -1 means no position yet; the no-argument constructor leaves it, so isValid returns false
	 * until a setter or the other constructor gives an offset.
	 */
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	@Override
	public boolean isValid()
	{
		return filePos >= 0;
	}
}
