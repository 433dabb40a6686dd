/*
 * A single shared 188-byte array, filled with 0xFF once in the static initializer and read as the
 * source of stuffing bytes.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * MPEG-TS stuffing bytes (0xFF, ISO/IEC 13818-1 2.4.3.5) for filling the adaptation field of a
 * 188 byte transport packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
