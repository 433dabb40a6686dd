package com.lanteza.wms.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StreamUtilsTest
{
	@Test
	public void timecodePastTwentyFourBitsIsSentAsExtendedTimestamp()
	{
		AMFPacket packet = new AMFPacket(9, 0, 2);
		packet.addData(new byte[]{0x17, 0x01}, 0, 2);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IMediaStream stream = FakeInterfaces.fake(IMediaStream.class, Collections.<String, Object>emptyMap());

		StreamUtils.packetOutput(os, stream, packet, 0x1234567L, new AMFObj(6), new byte[12], 128);

		byte[] out = os.toByteArray();
		// type 0 header on chunk stream 6: timestamp field 0xffffff, then the 4-byte extended timestamp after the 11 header bytes
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xff, (byte)0xff}, Arrays.copyOfRange(out, 1, 4));
		assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67}, Arrays.copyOfRange(out, 12, 16));
	}
}
