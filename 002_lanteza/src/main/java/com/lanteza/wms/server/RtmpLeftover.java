/*
 * The public fields hold the buffer and the unread slice, len bytes starting at offset. Nothing
 * here copies or checks them.
 */
package com.lanteza.wms.server;

/**
 * Bytes of a request that arrived before the rest of it: kept on the session until the next read
 * completes the request.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
