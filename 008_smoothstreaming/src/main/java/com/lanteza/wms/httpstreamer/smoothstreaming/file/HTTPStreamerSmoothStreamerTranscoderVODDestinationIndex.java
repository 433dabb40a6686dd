/*
 * Describes one transcoded VOD rendition for the Smooth manifest. Its public fields are read and
 * written directly and start as false, zero or empty text. The bitrate and the destination are
 * private, each with a setter, and the bitrate stays 0 until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a transcoded VOD as the Smooth Streaming manifest lists it: its bitrate, whether it
 * is the audio or a (transcoded) video rendition, its frame size and, for transcoded video, the hex
 * CodecPrivateData (SPS and PPS with start codes).
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = "";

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
