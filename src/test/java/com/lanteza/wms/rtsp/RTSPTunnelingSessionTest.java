/*
 * Sends base64-encoded interleaved data to an RTSP tunneling session in two POST reads and checks
 * that the handler on the GET side receives the decoded packet once, whole. The fake response
 * session answers getAttribute with the session info holding the channel-2 handler, and that is
 * where the tunnel delivers. The POST session is a fake with no answers.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.FakeInterfaces;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RTSPTunnelingSessionTest
{
	/**
	 * Each call uses a new request, whose content length is the string length; base64 text is
	 * ASCII, so characters equal bytes.
	 */
	private static void post(RTSPTunnelingSession tunnel, IoSession postSession, String encoded)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "v", 39, false);
		req.setBody(ByteBuffer.wrap(encoded.getBytes()));
		req.setContentLength(encoded.length());
		tunnel.handleMessage(postSession, req, new RtmpResponseMessage(""), false);
	}

	@Test
	public void encodedCharactersShorterThanAGroupWaitForTheRest()
	{
		final List<String> packets = new ArrayList<String>();
		final RtmpSessionInfo getInfo = new RtmpSessionInfo(false, "127.0.0.1");
		getInfo.addRTPInterleaveHandler(2, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress from, byte[] buffer, int offset, int length)
			{
				packets.add(new String(buffer, offset, length));
			}
		});
		IVHost vhost = FakeInterfaces.fake(IVHost.class, Collections.<String, Object>singletonMap("getName", "v"));
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "t1");
		// Every getAttribute call returns getInfo, whatever attribute is asked for.
		tunnel.setResponseSession(FakeInterfaces.fake(IoSession.class, Collections.<String, Object>singletonMap("getAttribute", getInfo)));
		IoSession postSession = FakeInterfaces.fake(IoSession.class, Collections.<String, Object>emptyMap());

		// "$", channel 2, length 4, then "\r\n\r\n", base64 encoded in two POST reads
		String encoded = java.util.Base64.getEncoder().encodeToString(new byte[] {'$', 2, 0, 4, '\r', '\n', '\r', '\n'});
		// Two characters are half a group, so no byte can be decoded until the rest arrives.
		post(tunnel, postSession, encoded.substring(0, 2));
		post(tunnel, postSession, encoded.substring(2));

		assertEquals(1, packets.size());
		// The packet comes out whole; it is not split at the boundary between the two reads.
		assertEquals("\r\n\r\n", packets.get(0));
	}
}
