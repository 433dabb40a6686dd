/*
 * Drives SIPRequestAdapter with hand-built bytes. One test calls decodeMessage directly across two
 * reads, and the other goes through service while a request is pending. Each test registers a
 * channel-2 handler that records every packet as a string.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Job 28: the framing of a SIP connection's bytes: interleaved RTP packets ('$', channel, 16-bit
 * length) go to the channel's handler, and a packet cut between two reads waits for the rest.
 */
public class SIPRequestAdapterTest
{
	/**
	 * Each call wraps the bytes in a new request. The session info is what carries leftover bytes
	 * from one call to the next.
	 */
	private static void receive(RtmpSessionInfo info, byte[] bytes)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(info, "t1SIPVHost", 40, false);
		req.setBody(ByteBuffer.wrap(bytes));
		SIPRequestAdapter.decodeMessage(null, req, new RtmpResponseMessage(""));
	}

	@Test
	public void interleavedPacketsReachTheirChannelAndCutPacketsWaitForTheRest()
	{
		final List<String> packets = new ArrayList<String>();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.addRTPInterleaveHandler(2, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress from, byte[] buffer, int offset, int length)
			{
				packets.add(new String(buffer, offset, length));
			}
		});

		// "abc" is complete and delivered. The second header announces 2 bytes, but only 'd'
		// follows, so 'd' is kept as leftover.
		receive(info, new byte[] {'$', 2, 0, 3, 'a', 'b', 'c', '$', 2, 0, 2, 'd'});
		assertEquals(1, packets.size());
		assertEquals("abc", packets.get(0));
		assertTrue(info.isLeftover());

		// 'e' completes "de". The channel-5 packet is complete, but with no handler it only has to
		// be consumed, which leaves nothing over.
		receive(info, new byte[] {'e', '$', 5, 0, 1, 'x'}); // no handler on channel 5
		assertEquals(2, packets.size());
		assertEquals("de", packets.get(1));
		assertFalse(info.isLeftover());
	}

	@Test
	public void dataArrivingWhileARequestWaitsIsDecodedOnceWhenTheRequestCompletes()
	{
		final List<String> packets = new ArrayList<String>();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.addRTPInterleaveHandler(2, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress from, byte[] buffer, int offset, int length)
			{
				packets.add(new String(buffer, offset, length));
			}
		});
		RtmpRequestMessage pending = new RtmpRequestMessage(info, "t1SIPVHost", 40, false);
		pending.setBody(ByteBuffer.wrap(new byte[] {'X'}));
		info.setPendingRequest(pending); // its retry completes (no vhost, so nothing waits)

		RtmpRequestMessage req = new RtmpRequestMessage(info, "t1SIPVHost", 40, false);
		req.setBody(ByteBuffer.wrap(new byte[] {'$', 2, 0, 3, 'a', 'b', 'c'}));
		// Unlike decodeMessage, service first deals with the pending request before decoding this
		// body.
		SIPRequestAdapter.service(null, req, new RtmpResponseMessage(""));

		// One packet shows the new body was decoded once, not again during the retry.
		assertEquals(1, packets.size());
		assertFalse(info.isLeftover());
		assertFalse(info.isPendingRequest());
	}
}
