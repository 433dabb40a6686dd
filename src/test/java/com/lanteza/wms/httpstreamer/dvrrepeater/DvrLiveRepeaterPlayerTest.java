package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DvrLiveRepeaterPlayerTest
{
	@Test
	public void timecodePastTwentyFourBitsIsSentAsExtendedTimestamp()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		new DvrLiveRepeaterPlayer().packetOutput(os, new byte[0], 0, 0, new byte[]{0x17, 0x01}, 0, 2, 0x1234567L, 9, new AMFObj(6), new byte[16], 128);

		byte[] out = os.toByteArray();
		// type 0 header on chunk stream 6: timestamp field 0xffffff, then the 4-byte extended timestamp after the 11 header bytes
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xff, (byte)0xff}, Arrays.copyOfRange(out, 1, 4));
		assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67}, Arrays.copyOfRange(out, 12, 16));
	}
}
