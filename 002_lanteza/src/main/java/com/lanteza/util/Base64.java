/*
 * Encodes bytes to Base64 text in 3-byte groups. Decodes text back through one 128-entry lookup
 * table, filled in the static block, where both alphabets map to the same 6-bit values and white
 * space is marked to be skipped.
 */
package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 4648). Options: {@link #DONT_BREAK_LINES} writes the encoding on
 * one line (otherwise a line break follows every 76 characters), {@link #URL_SAFE} uses the URL and
 * file name safe alphabet ('-' and '_' for '+' and '/'). Decoding accepts both alphabets and skips
 * white space.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	private static final char[] STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final char[] URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	/**
	 * Marker values in DECODABET; they are negative so they never clash with the 6-bit values 0 to
	 * 63.
	 */
	private static final byte WHITE_SPACE = -5;
	private static final byte INVALID = -9;
	private static final byte[] DECODABET = new byte[128];

	static
	{
		for (int i = 0; i < DECODABET.length; i++)
			DECODABET[i] = INVALID;
		for (int i = 0; i < 64; i++)
		{
			// The two alphabets share their first 62 characters, so only the last two entries
			// differ between these lines.
			DECODABET[STANDARD_ALPHABET[i]] = (byte)i;
			DECODABET[URL_SAFE_ALPHABET[i]] = (byte)i;
		}
		DECODABET[' '] = WHITE_SPACE;
		DECODABET['\t'] = WHITE_SPACE;
		DECODABET['\r'] = WHITE_SPACE;
		DECODABET['\n'] = WHITE_SPACE;
	}

	/**
	 * Returns text unchanged.
	 */
	public static String regionMatches(int key, String text)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		char[] alphabet = (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
		boolean breakLines = (options & DONT_BREAK_LINES) == 0;

		// Allows four characters per started 3-byte group plus one line break per 57 input bytes
		// (76 characters); e.g. len 100 gives 136 characters and room for 2 breaks.
		StringBuilder out = new StringBuilder(((len + 2) / 3) * 4 + (breakLines ? len / 57 + 1 : 0));
		int lineLength = 0;
		int end = off + len;
		for (int i = off; i < end; i += 3)
		{
			int count = Math.min(3, end - i);
			int b0 = source[i] & 0xff;
			int b1 = count > 1 ? source[i + 1] & 0xff : 0;
			int b2 = count > 2 ? source[i + 2] & 0xff : 0;

			// The break is written before a group, so no output ends with a break and a 57-byte
			// input (19 groups) stays on one line.
			if (breakLines && lineLength >= MAX_LINE_LENGTH)
			{
				out.append('\n');
				lineLength = 0;
			}

			out.append(alphabet[b0 >>> 2]);
			out.append(alphabet[((b0 & 0x03) << 4) | (b1 >>> 4)]);
			// A short last group pads with '='; e.g. the single byte 0x4D gives "TQ==", and two
			// bytes give three characters and one '='.
			out.append(count > 1 ? alphabet[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
			out.append(count > 2 ? alphabet[b2 & 0x3f] : '=');
			lineLength += 4;
		}
		return out.toString();
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	/**
	 * Decodes s; returns null if it holds a character that is not Base64 or white space.
	 */
	public static byte[] decode(String s, int options)
	{
		// Upper bound on the output: three bytes per four characters, plus slack for a final
		// partial group; the result is trimmed to outPos at the end.
		byte[] out = new byte[s.length() * 3 / 4 + 3];
		int outPos = 0;
		int[] quad = new int[4];
		int quadPos = 0;
		int padding = 0;

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Padding is only counted. Once one '=' has been seen, any later data character
			// returns null, while white space after it is still skipped.
			if (c == '=')
			{
				padding++;
				continue;
			}
			byte d = c < 128 ? DECODABET[c] : INVALID;
			if (d == WHITE_SPACE)
				continue;
			if (d == INVALID || padding > 0)
				return null;

			quad[quadPos++] = d;
			if (quadPos == 4)
			{
				out[outPos++] = (byte)((quad[0] << 2) | (quad[1] >>> 4));
				out[outPos++] = (byte)((quad[1] << 4) | (quad[2] >>> 2));
				out[outPos++] = (byte)((quad[2] << 6) | quad[3]);
				quadPos = 0;
			}
		}

		// a last group of 2 or 3 characters (padded or not) gives 1 or 2 bytes
		if (quadPos == 1)
			return null;
		// Two leftover characters carry 12 bits, of which the first 8 form one byte; a third
		// character adds a second byte. E.g. "TQ" decodes to one byte.
		if (quadPos >= 2)
			out[outPos++] = (byte)((quad[0] << 2) | (quad[1] >>> 4));
		if (quadPos == 3)
			out[outPos++] = (byte)((quad[1] << 4) | (quad[2] >>> 2));

		// Copies into an exact-length array, because the upper bound above can be a few bytes
		// larger than the decoded data.
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}
}
