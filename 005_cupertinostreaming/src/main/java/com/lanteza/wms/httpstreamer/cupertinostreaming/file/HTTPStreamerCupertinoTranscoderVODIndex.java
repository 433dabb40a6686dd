package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * Marks an HLS session's transcoded VOD as indexed; its renditions are the session's
 * HTTPStreamerCupertinoTranscoderVODDestinationIndex entries.
 */
public class HTTPStreamerCupertinoTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
}
