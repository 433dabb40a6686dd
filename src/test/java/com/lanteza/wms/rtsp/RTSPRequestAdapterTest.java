/*
 * Checks that service, when called while a request is pending, lets that request's retry finish.
 * It must then decode the newly arrived interleaved packet exactly once and leave neither leftover
 * bytes nor a pending request.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPRequestAdapterTest
{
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
		RtmpRequestMessage pending = new RtmpRequestMessage(info, "t1RTSPVHost", 34, false);
		pending.setBody(ByteBuffer.wrap(new byte[] {'X'}));
		info.setPendingRequest(pending); // its retry completes (no vhost, so nothing waits)

		RtmpRequestMessage req = new RtmpRequestMessage(info, "t1RTSPVHost", 34, false);
		// '$', channel 2, a 16-bit length of 3, then "abc": one complete packet with nothing left
		// over.
		req.setBody(ByteBuffer.wrap(new byte[] {'$', 2, 0, 3, 'a', 'b', 'c'}));
		RTSPRequestAdapter.service(null, req, new RtmpResponseMessage(""));

		// Exactly one packet; decoding the body both during the retry and afterwards would give
		// two.
		assertEquals(1, packets.size());
		assertFalse(info.isLeftover());
		assertFalse(info.isPendingRequest());
	}
}
