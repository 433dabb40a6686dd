/*
 * Serializes EBML elements into a WebMWriterOutputStream as id, size, then data bytes. Value
 * writers encode integers as minimal big-endian bytes, doubles as 8 bytes and strings as UTF-8,
 * and use the shortest size encoding. Master elements use a fixed 8-byte size, so pushGroupStart
 * can reserve it and popGroupStart can fill it in once the children are written. generateUUID
 * draws random ids from one shared SecureRandom.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Writes EBML elements (RFC 8794) as Matroska/WebM uses them: the element id (with its length marker, as the ids are
 * numbered), the data size as a variable length integer, then the data.
 */
public class WebMWriterUtils
{
	public static final int GROUP_SIZE_LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		// Ids already carry their length marker, so only the count of significant bytes is needed.
		// 0x4286 is written as 0x42 0x86, and 0 as a single zero byte.
		int len = 1;
		while (len < 8 && (id >>> (len * 8)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((id >>> (i * 8)) & 0xff));
	}

	/**
	 * Writes size as an EBML variable length integer of len bytes.
	 */
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// The marker bit sits just above the 7*len value bits. For len 8 it is bit 56, so size 31
		// becomes 0x01 00 00 00 00 00 00 1F.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >>> (i * 8)) & 0xff));
	}

	/**
	 * Writes size as the shortest EBML variable length integer that holds it (all ones is reserved for unknown sizes).
	 */
	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// 126 fits in one byte as 0xFE. 127 would be all ones in one byte, so it takes two bytes:
		// 0x40 0x7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	private static void writeElement(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	private static byte[] unsignedToBytes(long value)
	{
		// Always at least one byte, so 0 is written as a single 0x00, and 300 becomes 0x01 0x2C.
		int len = 1;
		while (len < 8 && (value >>> (len * 8)) != 0)
			len++;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
			data[i] = (byte)((value >>> ((len - 1 - i) * 8)) & 0xff);
		return data;
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The int is treated as unsigned, so -1 is written as four 0xFF bytes.
		writeElement(out, id, unsignedToBytes(value & 0xffffffffL));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		writeElement(out, id, unsignedToBytes(value));
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		// Always 8 bytes, big-endian, whatever the value.
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++)
			data[i] = (byte)((bits >>> ((7 - i) * 8)) & 0xff);
		writeElement(out, id, data);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		writeElement(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeElement(out, id, value);
	}

	/**
	 * Writes the id and size of a master element whose children follow; size 0x00FFFFFFFFFFFFFF means unknown.
	 */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		// Unlike writeElement, this always uses the 8-byte size form.
		writeSize(out, size, GROUP_SIZE_LENGTH);
	}

	/**
	 * Starts a master element: its size is written by popGroupStart once its children are in.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// The placeholder size 0 reserves the 8 bytes that popGroupStart later returns to and
		// overwrites.
		int sizePosition = out.getPosition();
		writeSize(out, 0, GROUP_SIZE_LENGTH);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		// Call this once the cursor is at the end of the group's last child; the cursor is
		// restored afterwards. For example, with a one-byte id at 10, a size field at 11 to 18,
		// data from 19 and the end at 50, the size is 31.
		int endPosition = out.getPosition();
		out.setPosition(item.getSizePosition());
		writeSize(out, endPosition - item.getDataPosition(), GROUP_SIZE_LENGTH);
		out.setPosition(endPosition);
	}

	/**
	 * A random 8 byte id (TrackUID).
	 */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	/**
	 * A random id of len bytes (SegmentUID: 16); the first byte is never 0, so the id has its full length.
	 */
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// The SecureRandom bytes are used as drawn, except that a zero first byte is replaced by
		// 1.
		if (len > 0 && uuid[0] == 0)
			uuid[0] = 1;
		return uuid;
	}
}
