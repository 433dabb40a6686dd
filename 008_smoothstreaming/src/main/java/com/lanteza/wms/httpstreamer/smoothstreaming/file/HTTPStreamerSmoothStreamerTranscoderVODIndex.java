/*
 * Holds three public int figures for the manifest, all 0 until set: the audio bitrate and the
 * largest width and height.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * A Smooth Streaming session's transcoded VOD index: the bitrate of its (single) audio rendition and
 * the largest frame size of its video renditions, which the manifest reports. The renditions are the
 * session's HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex entries.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
