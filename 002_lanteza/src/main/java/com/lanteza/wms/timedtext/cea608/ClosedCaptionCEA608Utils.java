/*
 * Builds, at class load, the preamble address code tables and a reverse map from Unicode
 * characters to CEA-608 codes, and offers parity helpers and conversions in both directions.
 * Decoding looks a byte or pair up in the basic, special or extended character tables. Encoding
 * looks the character up in the reverse map and falls back to an accent-free basic letter or a
 * space. The reverse map keeps the first code found, so a character with a basic code never gets a
 * two-byte code. Parity is computed separately; the code tables and the encoded bytes carry none.
 */
package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * CEA-608 codes and characters.
 *
 * Codes are two bytes without parity, first byte in the high byte. Arrays of control codes
 * are indexed by captioning channel: 0 = CC1 (field 1, data channel 1), 1 = CC2 (field 1,
 * data channel 2), 2 = CC3 (field 2, data channel 1), 3 = CC4 (field 2, data channel 2); the
 * attribute codes, which are the same in both fields, by data channel (0 or 1).
 */
public class ClosedCaptionCEA608Utils
{
	/** ATSC A/53 header of user_data_registered_itu_t_t35: country code 0xB5, provider 0x0031, user identifier "GA94". */
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20, 0x1520, 0x1D20};	// resume caption loading
	public static final short[] CONTROLCODES_BS  = {0x1421, 0x1C21, 0x1521, 0x1D21};	// backspace
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C, 0x152C, 0x1D2C};	// erase displayed memory
	public static final short[] CONTROLCODES_CR  = {0x142D, 0x1C2D, 0x152D, 0x1D2D};	// carriage return
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E, 0x152E, 0x1D2E};	// erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F, 0x152F, 0x1D2F};	// end of caption (flip memories)

	// background attribute codes: white, green, blue, cyan, red, yellow, magenta, black; opaque / semi-transparent
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT  = {0x172D, 0x1F2D};	// background transparent
	public static final short[] CONTROLCODES_FA  = {0x172E, 0x1F2E};	// foreground black
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};	// foreground black underline

	/** First byte (in the high byte) of the preamble address code of rows 1 to 15, by captioning channel. */
	public static final short[][] COL0_HIBYTE = new short[4][15];
	/** Second byte of the column 0 preamble address code of rows 1 to 15, by color (0 white, 1 green, 2 blue, 3 cyan, 4 red, 5 yellow, 6 magenta, 7 white italics). */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	/**
	 * First byte and base second byte for each row, rows 1 to 15 in order, which the static block
	 * combines with channel and color.
	 */
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] PAC_ROW_LOWBASE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	/** The basic character set where it differs from ASCII. */
	private static final Map<Integer, Character> BASIC_SPECIAL = new HashMap<Integer, Character>();
	/** Special characters (0x11/0x19, 0x30-0x3F). */
	private static final char[] SPECIAL_CHARS = {
		'\u00AE', '\u00B0', '\u00BD', '\u00BF', '\u2122', '\u00A2', '\u00A3', '\u266A',
		'\u00E0', '\u00A0', '\u00E8', '\u00E2', '\u00EA', '\u00EE', '\u00F4', '\u00FB'};
	/** Extended Spanish, French and miscellaneous characters (0x12/0x1A, 0x20-0x3F). */
	private static final char[] EXTENDED_CHARS_12 = {
		'\u00C1', '\u00C9', '\u00D3', '\u00DA', '\u00DC', '\u00FC', '\u2018', '\u00A1',
		'*', '\u2019', '\u2014', '\u00A9', '\u2120', '\u2022', '\u201C', '\u201D',
		'\u00C0', '\u00C2', '\u00C7', '\u00C8', '\u00CA', '\u00CB', '\u00EB', '\u00CE',
		'\u00CF', '\u00EF', '\u00D4', '\u00D9', '\u00F9', '\u00DB', '\u00AB', '\u00BB'};
	/** Extended Portuguese, German and Danish characters (0x13/0x1B, 0x20-0x3F). */
	private static final char[] EXTENDED_CHARS_13 = {
		'\u00C3', '\u00E3', '\u00CD', '\u00CC', '\u00EC', '\u00D2', '\u00F2', '\u00D5',
		'\u00F5', '{', '}', '\\', '^', '_', '|', '~',
		'\u00C4', '\u00E4', '\u00D6', '\u00F6', '\u00DF', '\u00A5', '\u00A4', '\u00A6',
		'\u00C5', '\u00E5', '\u00D8', '\u00F8', '\u250C', '\u2510', '\u2514', '\u2518'};

	/** Unicode character -> CEA-608 bytes (1 byte basic, 2 bytes special, 2 bytes extended without the fallback). */
	private static final Map<Character, int[]> ENCODE_MAP = new HashMap<Character, int[]>();

	static
	{
		for (int ch = 0; ch < 4; ch++)
		{
			for (int r = 0; r < 15; r++)
				COL0_HIBYTE[ch][r] = (short)((PAC_ROW_HIBYTE[r] | ((ch & 1) << 3)) << 8);
		}
		for (int color = 0; color < 8; color++)
		{
			for (int r = 0; r < 15; r++)
				COL0_LOWBYTE[color][r] = (short)(PAC_ROW_LOWBASE[r] | (color << 1));
		}

		BASIC_SPECIAL.put(0x2A, '\u00E1');
		BASIC_SPECIAL.put(0x5C, '\u00E9');
		BASIC_SPECIAL.put(0x5E, '\u00ED');
		BASIC_SPECIAL.put(0x5F, '\u00F3');
		BASIC_SPECIAL.put(0x60, '\u00FA');
		BASIC_SPECIAL.put(0x7B, '\u00E7');
		BASIC_SPECIAL.put(0x7C, '\u00F7');
		BASIC_SPECIAL.put(0x7D, '\u00D1');
		BASIC_SPECIAL.put(0x7E, '\u00F1');
		BASIC_SPECIAL.put(0x7F, '\u2588');

		// Basic codes go in first, so special or extended entries for the same character are
		// skipped below. A basic code listed in BASIC_SPECIAL maps its listed character, not the
		// ASCII one.
		for (int code = 0x20; code <= 0x7F; code++)
		{
			Character c = cea608CharToCharUTF8((short)code);
			if (c != null)
				ENCODE_MAP.put(c, new int[]{code});
		}
		for (int i = 0; i < SPECIAL_CHARS.length; i++)
		{
			if (!ENCODE_MAP.containsKey(SPECIAL_CHARS[i]))
				ENCODE_MAP.put(SPECIAL_CHARS[i], new int[]{0x11, 0x30 + i});
		}
		for (int i = 0; i < EXTENDED_CHARS_12.length; i++)
		{
			if (!ENCODE_MAP.containsKey(EXTENDED_CHARS_12[i]))
				ENCODE_MAP.put(EXTENDED_CHARS_12[i], new int[]{0x12, 0x20 + i});
		}
		for (int i = 0; i < EXTENDED_CHARS_13.length; i++)
		{
			if (!ENCODE_MAP.containsKey(EXTENDED_CHARS_13[i]))
				ENCODE_MAP.put(EXTENDED_CHARS_13[i], new int[]{0x13, 0x20 + i});
		}
	}

	/**
	 * The byte with its top bit set so that it has odd parity.
	 */
	public static byte calcParity(byte b)
	{
		int v = b & 0x7f;
		// For example, 0x41 has two bits set and becomes 0xC1, while 0x43 has three and stays
		// 0x43.
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	/**
	 * True where both bytes of the command have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		// For example, 0x9420 passes, as 0x94 has three bits set and 0x20 has one.
		return (Integer.bitCount((command >> 8) & 0xff) % 2 == 1) && (Integer.bitCount(command & 0xff) % 2 == 1);
	}

	/**
	 * The character of a basic character set code (0x20-0x7F), null for other codes.
	 */
	public static Character cea608CharToCharUTF8(short b)
	{
		// The parity bit is dropped first, so 0xDC reads as 0x5C; codes below 0x20 give null.
		int code = b & 0x7f;
		if (code < 0x20)
			return null;
		Character c = BASIC_SPECIAL.get(code);
		return c != null ? c : Character.valueOf((char)code);
	}

	/**
	 * The character of a special (0x11/0x19 0x30-0x3F) or extended (0x12/0x13/0x1A/0x1B 0x20-0x3F) character code, parity bits ignored; null for other codes.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x77 also clears the channel bit 0x08, so second-channel codes 0x19, 0x1A
		// and 0x1B read as 0x11, 0x12 and 0x13.
		int hi = ((command >> 8) & 0x7f) & 0x77;
		int lo = command & 0x7f;
		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3F)
			return SPECIAL_CHARS[lo - 0x30];
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3F)
			return EXTENDED_CHARS_12[lo - 0x20];
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3F)
			return EXTENDED_CHARS_13[lo - 0x20];
		return null;
	}

	/**
	 * Encodes the character at str[pos] for a captioning channel (0-3): one byte for a basic character,
	 * two (a control pair) for a special character, three for an extended character (a basic character
	 * for decoders without the extended set, then the pair that replaces it). A character that the
	 * vhost's conversion context maps is encoded as its replacement; one that CEA-608 lacks as its
	 * base letter or, failing that, a space.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String str, int pos, String charSet, int captioningChannel)
	{
		if (str == null || pos < 0 || pos >= str.length())
			return new byte[0];

		Character c = str.charAt(pos);
		if (context != null)
			c = context.mapCharacter(c);

		// Only the channel's low bit is used, so CC1 and CC3 add 0 and CC2 and CC4 add 0x08 to the
		// first byte of a pair.
		int channelBit = (captioningChannel & 1) << 3;
		int[] code = ENCODE_MAP.get(c);
		// A character with no code is replaced by its accent-free letter, or by a space when there
		// is none; an unmapped symbol such as '€' encodes as 0x20.
		if (code == null)
		{
			char fallback = fallbackCharacter(c);
			code = ENCODE_MAP.get(fallback);
			if (code == null)
				code = new int[]{0x20};
		}

		if (code.length == 1)
			return new byte[]{(byte)code[0]};
		// Special characters get no leading basic character; for example, '®' on CC2 gives {0x19,
		// 0x30}.
		if (code[0] == 0x11)
			return new byte[]{(byte)(code[0] | channelBit), (byte)code[1]};

		// Extended characters lead with a basic character: 'Á' on CC1 gives {0x41, 0x12, 0x20},
		// while '«', which has no base letter, leads with a space.
		int[] fallbackCode = ENCODE_MAP.get(fallbackCharacter(c));
		byte fallbackByte = (byte)((fallbackCode != null && fallbackCode.length == 1) ? fallbackCode[0] : 0x20);
		return new byte[]{fallbackByte, (byte)(code[0] | channelBit), (byte)code[1]};
	}

	/**
	 * A basic character to stand for c: its letter without accents where that is one, otherwise a space.
	 */
	private static char fallbackCharacter(char c)
	{
		// Canonical decomposition splits an accented letter into its base letter and combining
		// marks, so 'Ü' gives 'U'.
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		if (base.length() > 0)
		{
			char b = base.charAt(0);
			// A character that decomposes to itself, or to a letter outside the basic set, falls
			// back to a space.
			if (b != c && b >= 0x20 && b < 0x7F)
			{
				int[] code = ENCODE_MAP.get(b);
				if (code != null && code.length == 1)
					return b;
			}
		}
		return ' ';
	}
}
