/*
 * Keeps the largest rendition width and height as two public fields, both 0 until callers write
 * them. It holds no reference to the renditions themselves.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * An HDS session's transcoded VOD index: the largest frame size of its renditions, which the
 * manifest reports as the stream's width and height. The renditions are the session's
 * HTTPStreamerSanJoseTranscoderVODDestinationIndex entries.
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;
}
