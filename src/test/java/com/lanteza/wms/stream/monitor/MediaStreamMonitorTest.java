/*
 * Checks that MediaStreamMonitor stays healthy when its stream is replaced by one whose packet
 * seqs restart lower: 1 to 10 after 100 to 109. The stream timeout is set to 1, and the test
 * pauses 20 ms between the two checks. A seq comparison that treated the lower numbers as no
 * progress would report a timeout here.
 */
package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamMonitorTest
{
	static class Source extends MediaStreamLive
	{
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();

		Source(long firstSeq, int count)
		{
			for (int i = 0; i < count; i++)
			{
				// Every packet is type 8 with the two data bytes 0xaf, 1. Timecodes are 40 apart,
				// and seqs are consecutive from firstSeq.
				AMFPacket packet = new AMFPacket(8, 1, 2);
				packet.addData(new byte[]{(byte)0xaf, 1}, 0, 2);
				packet.setTimecodes(i * 40, i * 40);
				packet.setSeq(firstSeq + i);
				packets.add(packet);
			}
		}

		@Override
		public List<AMFPacket> getPlayPackets() { return packets; }
	}

	/** a new stream whose packet seqs start below the old lastSeq is evaluated, not taken for a stall */
	@Test
	public void newStreamWithLowerSeqsIsNotATimeout() throws Exception
	{
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.setStreamMonitorStreamTimeout(1);
		monitor.init(new Source(100, 10));
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		Thread.sleep(20);
		monitor.setStream(new Source(1, 10));
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
	}
}
