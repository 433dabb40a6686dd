/*
 * Encodes and decodes AMF3 variable-length integers and reads AMF3 strings, adding each new
 * non-empty inline string to the context's table so later references resolve.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the AMF3 encoding: the variable length 29 bit integer (U29) and strings
 * with their reference table.
 */
public class AMF3Utils
{
	/**
	 * Reads an unsigned 29 bit integer (1 to 4 bytes; the first three carry 7 bits each
	 * and a continuation flag, the fourth 8 bits).
	 */
	public static int deserializeInt(ByteBuffer bytes)
	{
		int value = 0;
		// Bytes 0x81 0x00 give (1 << 7) | 0 = 128; a fourth byte, if reached, contributes all 8 of
		// its bits.
		for (int i = 0; i < 3; i++)
		{
			int b = bytes.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (bytes.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Masking keeps 29 bits, so -1 is written as 0x1FFFFFFF, four 0xFF bytes. Values from
		// 0x200000 up take the four-byte form, whose last byte carries 8 bits.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
		{
			out.write(value);
		}
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	/**
	 * Reads a string: either a reference into the context's string table or an inline
	 * UTF-8 string, which (unless empty) is added to the table.
	 */
	public static String deserializeString(ByteBuffer bytes, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(bytes);
		// A low bit of 0 means a reference: header 0x04 reads table entry 2.
		if ((header & 0x01) == 0)
			return context.getString(header >> 1);

		int len = header >> 1;
		// Empty strings are never added to the table, so they take up no reference index.
		if (len == 0)
			return "";

		byte[] buf = new byte[len];
		bytes.get(buf);
		String value = new String(buf, StandardCharsets.UTF_8);
		context.addString(value);
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}
}
