/*
 * Checks that AC3Utils decodes an E-AC-3 sync frame assembled bit by bit, builds the dec3 box from
 * the decoded frame, and reads a dec3 box back into channel fields.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * E-AC-3 bsi() and the dec3 box, against bits laid out by hand from ETSI TS 102 366 Annex E and F.
 */
public class AC3UtilsTest
{
	// dec3: data_rate 192, num_ind_sub 0 | fscod 0, bsid 16, reserved | asvc 0, bsmod 2, acmod 7, lfeon 1 | reserved, num_dep_sub 0, reserved
	private static final byte[] DEC3 = {0, 0, 0, 13, 'd', 'e', 'c', '3', 0x06, 0x00, 0x20, 0x2f, 0x00};

	/**
	 * Packs a string of '0' and '1' characters most significant bit first into a 16-byte array and
	 * leaves the rest zero. For example, "1" gives b[0] = 0x80. Strings longer than 128 characters
	 * do not fit.
	 */
	private static byte[] bits(String s)
	{
		byte[] b = new byte[16];
		for (int i = 0; i < s.length(); i++)
			b[i >> 3] |= (s.charAt(i) - '0') << (7 - (i & 7));
		return b;
	}

	@Test
	public void eac3SyncframeGivesSpecDec3()
	{
		// syncword, strmtyp 0, substreamid 0, frmsiz 383, fscod 0, numblkscod 3, acmod 7, lfeon 1, bsid 16, dialnorm, compre 0,
		// mixmdate 1, dmixmod, ltrt/loro c+sur levels, lfemixlevcode 0, pgmscle 0, extpgmscle 1, extpgmscl, mixdef 0,
		// frmmixcfginfoe 0, infomdate 1, bsmod 2
		byte[] frame = bits("0000101101110111" + "00" + "000" + "00101111111" + "00" + "11" + "111" + "1" + "10000" + "11111" + "0"
			+ "1" + "00" + "000000" + "000000" + "0" + "0" + "1" + "101010" + "00" + "0" + "1" + "010");
		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(frame, 0, frame.length);
		assertNotNull(ac3Frame);
		assertEquals(2, ac3Frame.bsmod);
		// The box built from the decoded frame must match the hand-built DEC3 byte for byte.
		assertArrayEquals(DEC3, AC3Utils.getCodecConfig(ac3Frame));
	}

	@Test
	public void specDec3IsRead()
	{
		AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(DEC3);
		assertEquals(2, ac3Frame.bsmod);
		assertEquals(7, ac3Frame.acmod);
		assertEquals(1, ac3Frame.lfeon);
		// acmod 7 is five full-range channels, and lfeon adds the LFE channel: 6.
		assertEquals(6, ac3Frame.channels);
	}
}
