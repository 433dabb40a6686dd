/*
 * Carries one transcoded rendition's manifest values. Most are public fields that callers read and
 * write directly, starting at false or 0. The bitrate is private, behind a getter and setter, and
 * the TranscoderVODDestination it describes is handed in through its own setter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a transcoded VOD as the HDS manifest lists it: its total bitrate, whether it
 * carries (transcoded) audio and video, and the frame size, frame rate, H.264 profile and level
 * written into its metadata.
 */
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isAudioTranscode = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	/**
	 * Frame size in pixels; both stay 0 until a caller writes them.
	 */
	public int width = 0;
	public int height = 0;
	public double frameRate = 0.0;
	/**
	 * The profile and level are plain integers, copied into metadata as they stand.
	 */
	public int profile = 0;
	public int level = 0;

	private TranscoderVODDestination transcoderVODDestination = null;
	private int bitrate = 0;

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
