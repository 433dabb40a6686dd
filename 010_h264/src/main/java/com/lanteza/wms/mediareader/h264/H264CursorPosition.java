/*
 * Snapshot of a cursor: a sample number and an end flag for each of the audio, video and data
 * tracks, plus a direction value. The fields and the constructor are package-private, so only code
 * in this package builds or reads one.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * A saved position of an H264Cursor: the sample of each track and which tracks were set to their end.
 */
public class H264CursorPosition
{
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = false;
	boolean videoAtEnd = false;
	boolean dataAtEnd = false;
	int direction = 1;

	H264CursorPosition(long audioSample, long videoSample, long dataSample, boolean audioAtEnd, boolean videoAtEnd, boolean dataAtEnd, int direction)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
		this.audioAtEnd = audioAtEnd;
		this.videoAtEnd = videoAtEnd;
		this.dataAtEnd = dataAtEnd;
		this.direction = direction;
	}
}
