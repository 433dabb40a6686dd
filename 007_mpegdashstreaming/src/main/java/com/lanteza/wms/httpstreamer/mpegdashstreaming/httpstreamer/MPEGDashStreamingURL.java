/*
 * Adds nothing to DirectStreamingURL: the constructor hands the URL and the file-name flag
 * straight to it, so any change to that parsing changes DASH URLs too.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/**
 * An MPEG-DASH request path split into application, application instance, stream name and query
 * string, the last path entry being the manifest or segment file name. The path is split as the
 * direct streamer splits its URLs.
 */
public class MPEGDashStreamingURL extends DirectStreamingURL
{
	public MPEGDashStreamingURL(String url, boolean includeLastEntryAsFileName)
	{
		super(url, includeLastEntryAsFileName);
	}
}
