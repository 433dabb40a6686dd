/*
 * Holds audio, video and data sample numbers for IMediaReaderStreamPosition, where -1 marks a
 * track with no position. Values are set once through the constructor and only read afterwards.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP4 file: the current audio, video and data sample (-1: none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	@Override
	public boolean isValid()
	{
		// A position is valid when at least one track has a sample, so the no-argument
		// constructor, which leaves all three at -1, always gives an invalid position.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	@Override
	public String toString()
	{
		return "{H264StreamPosition: audio: " + audioSample + " video: " + videoSample + " data: " + dataSample + "}";
	}
}
