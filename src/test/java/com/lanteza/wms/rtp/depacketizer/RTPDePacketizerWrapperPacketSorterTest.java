/*
 * Checks that the packet-sorting wrapper passes each of three in-order packets to the depacketizer
 * it wraps exactly once and in order, even though the wrapped call throws on the second. The
 * wrapped depacketizer is a fake whose handleRTPPacket records each sequence number it sees.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.FakeInterfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void packetsAreHandedOnOnceWhenTheDePacketizerThrowsOnOne() throws Exception
	{
		List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("handleRTPPacket", (Function<Object[], Object>)args -> {
			// args[2] is the packet array, and byte 3 is the low byte of the RTP sequence number,
			// so packets 1 to 3 record 1 to 3.
			int seq = ((byte[])args[2])[3];
			handled.add(seq);
			if (seq == 2)
				throw new IllegalStateException("bad packet");
			return null;
		});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(FakeInterfaces.fake(IRTPDePacketizer.class, answers));
		RTPTrack track = new RTPTrack("trackID=1");
		for (int seq = 1; seq <= 3; seq++)
		{
			byte[] packet = {(byte)0x80, 96, 0, (byte)seq, 0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44, 1, 2};
			sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		}
		// Gives the sorter time to hand on the packets it holds before shutdown.
		Thread.sleep(1500);
		sorter.shutdown(track);
		assertEquals(3, handled.size());
		// An exact match rules out packet 2 being handed on again after its exception, and rules
		// out reordering.
		assertEquals(List.of(1, 2, 3), new ArrayList<Integer>(handled));
	}
}
