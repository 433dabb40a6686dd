/*
 * A plain result with public fields that the reader fills in and callers read directly.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * The answer to a HEAD or ranged GET: status, content length and last-modified time; for a GET the
 * response in buffer, its body starting at headerLength, and the range the server returned.
 */
public class MediaCacheHTTPByteReaderResult
{
	public long status = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
