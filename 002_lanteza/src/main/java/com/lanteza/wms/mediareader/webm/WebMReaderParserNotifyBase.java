package com.lanteza.wms.mediareader.webm;

/**
 * Receives what WebMReaderParser reads. The methods do nothing here: a listener overrides those it needs.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * A track entry: its number, uid, type (the raw TrackType data), default duration (ns), language, codec id and codec private data.
	 */
	public void onTrack(long trackNumber, long trackUid, byte[] trackType, long trackDuration, String language, String codecId, byte[] codecPrivate)
	{
	}

	/**
	 * The video settings of a track entry.
	 */
	public void onTrackVideo(long trackNumber, long trackUid, long pixelWidth, long pixelHeight, long[] colorSpace, double frameRate, boolean interlaced)
	{
	}

	/**
	 * The audio settings of a track entry.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
