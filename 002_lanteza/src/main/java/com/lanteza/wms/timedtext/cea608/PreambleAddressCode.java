/*
 * Decodes a two-byte CEA-608 command into a holder of row, column, channel, color, underline and
 * italics. getPreambleAddressCode rejects bytes outside the PAC ranges, finds the row through
 * getRow from the first byte and bit 0x20 of the second, then reads the attribute bits of the
 * second byte.
 */
package com.lanteza.wms.timedtext.cea608;

/**
 * A CEA-608 preamble address code (PAC): the row (1-15) and column where the following
 * characters go, with their color, underline and italics.
 */
public class PreambleAddressCode
{
	public static final long COLOR_WHITE = 0xffffffffL;
	public static final long[] COLORS = {
		0xffffffffL,	// white
		0xff00ff00L,	// green
		0xff0000ffL,	// blue
		0xff00ffffL,	// cyan
		0xffff0000L,	// red
		0xffffff00L,	// yellow
		0xffff00ffL,	// magenta
		0xffffffffL		// white italics
	};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = COLOR_WHITE;
	public boolean underline = false;
	public boolean italics = false;

	public PreambleAddressCode()
	{
	}

	/**
	 * The row of a PAC from its first byte (without channel bit) and bit 0x20 of its second, 0 where it names none.
	 */
	private static int getRow(int hi, int lo)
	{
		// the column 0 codes of channel 1 and white name each row's first byte and second byte range
		for (int r = 0; r < 15; r++)
		{
			// The table value holds the first byte above its low 8 bits. Only bit 0x20 of the
			// second byte is compared, so two rows can share one first byte.
			if ((ClosedCaptionCEA608Utils.COL0_HIBYTE[0][r] >> 8) == hi && (ClosedCaptionCEA608Utils.COL0_LOWBYTE[0][r] & 0x20) == (lo & 0x20))
				return r + 1;
		}
		return 0;
	}

	/**
	 * The PAC that a command carries, or null where it isn't one.
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command cmd)
	{
		int hi = cmd.getHighByteNoParity() & 0x7f;
		int lo = cmd.getLowByteNoParity() & 0x7f;

		if (hi < 0x10 || hi > 0x1f || lo < 0x40 || lo > 0x7f)
			return null;

		// Masking with 0x17 clears bit 0x08, which selects the channel below, so both channels map
		// onto the same rows.
		int row = getRow(hi & 0x17, lo);
		if (row == 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((hi & 0x08) >> 3);
		pac.row = row;

		// Bit 0 of the low five bits is underline. Below 0x10, bits 1-3 pick a color at column 0,
		// and index 7 means white italics. From 0x10 on, they pick an indent of four columns each,
		// in white: attr 0x14 gives ((0x14 & 0x0e) >> 1) * 4 = column 8.
		int attr = lo & 0x1f;
		pac.underline = (attr & 0x01) != 0;
		if (attr < 0x10)
		{
			int colorIndex = (attr & 0x0e) >> 1;
			pac.color = COLORS[colorIndex];
			pac.italics = colorIndex == 7;
			pac.column = 0;
		}
		else
		{
			pac.color = COLOR_WHITE;
			pac.column = ((attr & 0x0e) >> 1) * 4;
		}
		return pac;
	}

	@Override
	public String toString()
	{
		return String.format("{PAC: channel: %d row: %d column: %d color: %08x underline: %b italics: %b}", channel, row, column, color, underline, italics);
	}
}
