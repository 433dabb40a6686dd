/*
 * A plain holder for one rendition. The public flags and strings are read and written directly by
 * other code. The destination and bitrate can only be set here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a transcoded VOD as the HLS master playlist lists it: its bitrate,
 * CODECS and RESOLUTION attributes and which rendition parameter its playlist URL carries.
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	/**
	 * Both strings start empty, not null.
	 */
	public String codecStr = "";
	public String resolutionStr = "";
	/**
	 * The three add*Param flags are independent; nothing here stops more than one from being true.
	 */
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;

	private TranscoderVODDestination transcoderVODDestination = null;
	private int bitrate = 0;

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
