/*
 * Reads and writes length-prefixed byte fields; writeBytes(null) writes a zero length, which
 * readBytes turns back into null.
 */
package com.lanteza.wms.httpstreamer.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The byte fields of a live repeater step's header block (as the HLS and Smooth Streaming repeater
 * holders send them): an int length, then that many bytes; a length of 0 stands for none.
 */
public class LiveRepeaterHolderUtils
{
	/**
	 * @return the bytes of the field, or null for none
	 * @throws EOFException when the length runs past the header block
	 */
	public static byte[] readBytes(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		// Zero and negative lengths both read as null, so an empty array written here comes back
		// as null rather than an empty array.
		if (len <= 0)
			return null;
		// Comparing with available() stops a corrupt length, such as 1000000 with only a few bytes
		// left, from allocating that much.
		if (len > in.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}

	public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException
	{
		if (bytes == null)
			out.writeInt(0);
		else
		{
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}
}
