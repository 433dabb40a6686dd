/*
 * Feeds a DvrCupertinoTSPacketizer one chunk of four video packets and then closes it. Its
 * ICupertinoEncryptor fake claims to be a chunk encryptor and records the fourth argument of each
 * encryptChunk call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.util.FakeInterfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

/**
 * DVR HLS chunks as DvrPlayerAdapterCupertino builds them: media packets added one by one, then the chunk closed
 * with replaceHolder(null, true).
 */
public class DvrCupertinoTSPacketizerTest
{
	static CupertinoPacketHolder video(int firstByte, long tc)
	{
		// The 4-byte length 6 matches the six bytes after it, so each sample holds one
		// length-prefixed unit.
		byte[] d = {(byte)firstByte, 1, 0, 0, 0, 0, 0, 0, 6, 0x65, (byte)0x88, 0x11, 0x22, 0x33, 0x44};
		AMFPacket p = new AMFPacket(9, 0, d.length);
		p.addData(d, 0, d.length);
		p.setTimecodes(tc, tc);
		// The low nibble of the first byte is passed as the codec: 7 for 0x17 and 0x27, 2 for
		// 0x22. tc * 90 is the time in 90 kHz ticks.
		return new CupertinoPacketHolder(p, 9, firstByte & 0x0f, false, tc, tc * 90);
	}

	@Test
	public void aChunkEncryptorIsFinalizedOnlyAtTheEndOfTheChunk()
	{
		List<Boolean> finals = new ArrayList<Boolean>();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("isChunkEncryptor", true);
		answers.put("encryptChunk", (Function<Object[], Object>)a -> { finals.add((Boolean)a[3]); return null; });
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.setEncryptor(FakeInterfaces.fake(ICupertinoEncryptor.class, answers));

		packetizer.addToChunk(video(0x17, 0), 3);
		packetizer.addToChunk(video(0x22, 40), 3); // not H.264: the packetizer makes no block of it
		packetizer.addToChunk(video(0x27, 80), 3);
		packetizer.addToChunk(video(0x22, 120), 3);
		packetizer.replaceHolder(null, true);

		// Exactly two calls: one not final while packets were added, then the final one from
		// replaceHolder.
		assertEquals(Arrays.asList(false, true), finals);
	}
}
