/*
 * Holds one finished live fragment as SmoothStreamingFragments stores it: the byte list it hands
 * out, the start timecode it is keyed by, and the stop timecode and duration it reports for the
 * track's span.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

/**
 * A complete live Smooth Streaming fragment: its bytes (header, then the samples), its start, stop and
 * duration (100ns units) and the media info of its track.
 */
public class SmoothStreamingFragment
{
	/**
	 * The first part must be the header (the moof, then the 8 byte mdat header); getFragmentBytes
	 * cuts that part down to answer FragmentInfo requests.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	private long startTimecode = 0;
	/**
	 * SmoothStreamingFragments takes the newest fragment's stop as the end of the track's span.
	 */
	private long stopTimecode = 0;
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
