/*
 * Checks the PSI helpers used for MPEG-TS output: the CRC-32 used in PSI sections, and a PMT
 * packet for an audio-only program whose PCR is carried on the audio PID.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The PSI rules the HLS chunks (and the MPEG-TS RTP packetizer) rest on.
 */
public class TransportStreamUtilsTest
{
	@Test
	public void crc32IsTheMPEG2Check()
	{
		byte[] check = "123456789".getBytes();
		// 0x0376e6e7 is the standard check value of the MPEG-2 CRC-32 over "123456789".
		assertEquals(0x0376e6e7, TransportStreamUtils.crc32(check, 0, check.length));
	}

	@Test
	public void audioOnlyPMTCarriesThePCROnTheAudioPID()
	{
		byte[] ts = new byte[188];
		// Writes the PMT with continuity counter 3; the audio stream type comes from codec 10 and
		// is asserted below as 0x0f.
		TransportStreamUtils.fillPMT(ts, 0, 3, false, 256, 257, -1, -1, -1, TransportStreamUtils.audioCodecToStreamType(10));
		assertEquals(0x47, ts[0] & 0xff);
		assertEquals(0x13, ts[3] & 0xff); // payload only, continuity counter 3
		int sectionLength = ((ts[6] & 0x0f) << 8) | (ts[7] & 0xff);
		// A CRC run over the section from table_id (byte 5) through its own CRC gives 0. The + 3
		// covers table_id and the two length bytes.
		assertEquals(0, TransportStreamUtils.crc32(ts, 5, sectionLength + 3));
		assertEquals(257, ((ts[13] & 0x1f) << 8) | (ts[14] & 0xff)); // PCR_PID
		assertEquals(9 + 5 + 4, sectionLength); // fields after the length, one stream, CRC
		assertEquals(0x0f, ts[17] & 0xff);
		assertEquals(257, ((ts[18] & 0x1f) << 8) | (ts[19] & 0xff));
		assertEquals(0xff, ts[187] & 0xff); // stuffing
	}
}
