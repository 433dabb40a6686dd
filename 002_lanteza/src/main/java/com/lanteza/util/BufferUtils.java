/*
 * Converts between numbers and bytes. Every integer read goes through byteArrayToLong and every
 * write through the private longToByteArray, both of which take the byte order as a flag. The
 * other methods turn bytes into strings (one char per byte, a named charset, or lower-case hex)
 * and back.
 */
package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Conversions between numbers, strings and bytes. Numbers are big-endian (network order) unless a
 * littleEndian flag says otherwise.
 */
public class BufferUtils
{
	/**
	 * Letters and digits, for random strings.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads all of buf; for arrays longer than 4, the int cast keeps only the last 4 bytes.
		return (int)byteArrayToLong(buf, 0, buf.length, false);
	}

	/**
	 * The 4-byte value at offset.
	 */
	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	/**
	 * The unsigned value of len bytes (at most 8) at offset.
	 */
	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Little endian reads from the last byte back, so the first byte read always ends up
			// most significant; e.g. bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian.
			int b = buf[littleEndian ? offset + len - 1 - i : offset + i] & 0xff;
			// With more than 8 bytes the earliest ones are shifted out of the long, so only the
			// last 8 read count.
			value = (value << 8) | b;
		}
		return value;
	}

	/**
	 * The 2-byte value at offset.
	 */
	public static short byteArrayToShort(byte[] buf, int offset)
	{
		// The cast wraps values above 0x7FFF negative; e.g. FF FE gives -2.
		return (short)byteArrayToLong(buf, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	/**
	 * Reads a 2-byte unsigned value from the buffer's position.
	 */
	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer's position by 2 and masks off the sign, so FF FE gives 65534; the
		// buffer's own byte order applies.
		return buffer.getShort() & 0xffff;
	}

	/**
	 * The bytes as ISO-8859-1 characters (one per byte).
	 */
	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(buf[offset + i] & 0xff);
		return new String(chars);
	}

	/**
	 * The bytes in the given character set (ISO-8859-1 if it is unknown).
	 */
	public static String byteArrayToString(byte[] buf, int offset, int len, String charsetName)
	{
		try
		{
			return new String(buf, offset, len, charsetName);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown charset name falls back to one char per byte instead of failing.
			return byteArrayToString(buf, offset, len);
		}
	}

	/**
	 * The 4 bytes of value.
	 */
	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	/**
	 * The low len bytes of value.
	 */
	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		// Masking to an unsigned long stops a negative int from filling extra bytes with sign bits
		// when len is over 4; e.g. -1 with len 6 gives 00 00 FF FF FF FF.
		longToByteArray(value & 0xffffffffL, buf, 0, len, false);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value & 0xffffffffL, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value & 0xffffffffL, buf, offset, len, littleEndian);
	}

	/**
	 * The 8 bytes of value.
	 */
	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	/**
	 * The low len bytes of value.
	 */
	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i holds bits 8i to 8i+7. Big-endian puts it at the end of the range, so len 2
			// of 0x1234 writes 12 34; a len under 8 drops the high bytes.
			byte b = (byte)((value >>> (8 * i)) & 0xff);
			buf[littleEndian ? offset + i : offset + len - 1 - i] = b;
		}
	}

	/**
	 * Lower-case hex of the bytes.
	 */
	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			chars[i * 2] = HEXDIGITS[b >>> 4];
			chars[i * 2 + 1] = HEXDIGITS[b & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * The bytes of a hex string (either case); a last odd digit is ignored.
	 */
	public static byte[] decodeHexString(String hex)
	{
		// Two hex digits per byte; e.g. a length of 5 makes a 2-byte array and leaves the fifth
		// digit unread.
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a character that is not a hex digit, which is
			// reported here instead of producing a wrong byte.
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("not a hex string: " + hex);
			buf[i] = (byte)((hi << 4) | lo);
		}
		return buf;
	}

	/**
	 * True if buf begins with the bytes of prefix.
	 */
	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null on either side never matches, while an empty prefix matches any non-null buf.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}
}
