/*
 * Limits for one write call: they are set before the call, video frames are checked against them
 * with testVideoFrame, and reset clears everything except the chunk size.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one write call of a file player: up to which timecode, which
 * video frames (a mask of key 1, inter 2, disposable 4 frames), whether audio goes out, in which
 * chunk size.
 */
public class PlaylistWriteControl
{
	/**
	 * 1 | 2 | 4, so key, inter and disposable frames all pass.
	 */
	private static final int VIDEOFILTER_ALL = 7;

	/**
	 * Default 128; reset does not restore it.
	 */
	private int chunkSize = 128;
	private long maxTC = 0;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	/**
	 * Clears what one write call set; the chunk size stays.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	/**
	 * @param firstByte the first byte of an FLV video tag (frame type in the upper bits)
	 * @return true if the video filter lets that frame type through
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Only bits 4 and 5 are used, giving a frame type from 0 to 3: 0x17 gives 1 and tests
		// filter bit 0, 0x27 gives 2 and bit 1, 0x37 gives 3 and bit 2.
		int frameType = (firstByte & 0x30) >> 4;
		// Frame type 0 maps to no filter bit, so it is rejected whatever the filter holds.
		if (frameType < 1)
			return false;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
