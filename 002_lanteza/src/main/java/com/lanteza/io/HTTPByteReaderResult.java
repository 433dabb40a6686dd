/*
 * HTTPByteReader.readDirect fills this in, with retries counting the failed tries before the one
 * that succeeded.
 */
package com.lanteza.io;

/**
 * Result of an HTTP request: the whole response (header and body) in buffer, the body starting
 * at headerLength.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
	public int status = 0;
	public int retries = 0;
}
