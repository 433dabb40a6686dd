/*
 * Writes and reads a three-byte marker followed by a version byte at a fixed place in a handshake
 * block, so each side can tell whether the other offers the package's protocol. setWOWZVersion
 * writes them. The client and server getters share one reader, which returns 0 for any block that
 * does not carry the marker.
 */
package com.lanteza.wms.protocol.wowz;

/**
 * The protocol of this package is offered in the RTMP handshake: a C1 (client) or S1 (server) block that
 * carries the marker below in its version field (bytes 4 to 6) offers that protocol in the version
 * given by byte 7. Blocks without the marker are plain RTMP (version 0).
 */
public class WOWZUtils
{
	public static final int MARKER_POS = 4;
	public static final byte[] MARKER = { (byte) 0xA5, (byte) 0x5A, (byte) 0x7E };

	/**
	 * Puts the marker and the version into a 1536 byte handshake block.
	 */
	public static void setWOWZVersion(byte[] block, int offset, int version)
	{
		// The block must reach offset+7. The version is cast to a byte, so 256 would be stored as
		// 0.
		System.arraycopy(MARKER, 0, block, offset + MARKER_POS, MARKER.length);
		block[offset + MARKER_POS + MARKER.length] = (byte) version;
	}

	private static int getWOWZVersion(byte[] block, int offset)
	{
		// A null block, or one too short to hold bytes offset+4 to offset+7, counts as plain RTMP.
		// For example, a 7-byte block at offset 0 gives 0.
		if (block == null || block.length < offset + MARKER_POS + MARKER.length + 1)
			return 0;
		for (int i = 0; i < MARKER.length; i++)
		{
			if (block[offset + MARKER_POS + i] != MARKER[i])
				return 0;
		}
		// Masking reads the version as 0 to 255 rather than as a signed byte.
		return block[offset + MARKER_POS + MARKER.length] & 0xFF;
	}

	/**
	 * The version of the protocol of this package a client offers in its C1 block (0: plain RTMP).
	 */
	public static int getWOWZClientVersion(byte[] c1, int offset)
	{
		return getWOWZVersion(c1, offset);
	}

	/**
	 * The version of the protocol of this package a server offers in its S1 block (0: plain RTMP).
	 */
	public static int getWOWZServerVersion(byte[] s1, int offset)
	{
		return getWOWZVersion(s1, offset);
	}
}
