/*
 * Contract for the code that writes a net connection's published media into the given stream.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media a net connection publishes; returns the number of bytes written.
 */
public interface INetConnectionPublisher
{
	public int play(INetConnection netConnection, OutputStream out, long[] writeStats);
}
