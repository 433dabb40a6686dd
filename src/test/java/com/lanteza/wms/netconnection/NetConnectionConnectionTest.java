/*
 * Tests three parts of the RTMP connection code. A secure outgoing connection whose key store file
 * does not exist must fail rather than fall back to plain TCP, on the first try and again on the
 * second. A request that pushes the received byte count past the confirm threshold must get an
 * acknowledgement. A message queued while an idle event is being handled must be handled in the
 * same turn.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.FakeInterfaces;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class NetConnectionConnectionTest
{
	@Test
	public void secureConnectionWithUnusableKeyStoreIsNotMadeInPlainText() throws Exception
	{
		// Two worker threads serve connects for the anonymous VHost.
		final ThreadPool pool = new ThreadPool(null, "t1NetConnection.");
		pool.init(2);
		VHost vhost = new VHost("t1NetConnectionVHost")
		{
			@Override
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		};
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(new File("target", "t1-missing-keystore.jks").getAbsolutePath());
		sslConfig.setKeyStorePass("password");
		// A local listener on a free port, so plain TCP would connect; only the missing key store
		// can make connect fail.
		ServerSocket listener = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
		try
		{
			NetConnectionConnection connections = new NetConnectionConnection(vhost);
			// the second try must not find a cached connector without the SSL filter either
			for (int i = 0; i < 2; i++)
				assertNull(connections.connect(null, "127.0.0.1", listener.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter()));
		}
		finally
		{
			// Closing the listener and stopping the pool in finally keeps a failed assertion from
			// leaving threads or sockets behind.
			listener.close();
			pool.terminate();
		}
	}

	@Test
	public void passingTheConfirmThresholdSendsAnAcknowledgementOfTheBytesReceived()
	{
		NetConnection nc = new NetConnection(null, 1);
		// Handshake state 2 is what the other tests also use for an established connection.
		nc.setHandshake(2);
		// Counts the threshold as already received, so this one message passes it.
		nc.incrementTotalInBytes(NetConnection.CONFIRM_BYTESRECEIVED);
		// a set chunk size message (128)
		byte[] in = {2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, (byte)128};
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(in));
		request.setContentLength(in.length);
		RtmpResponseMessage response = new RtmpResponseMessage("t");
		NetConnectionAdapter.service(nc, request, response);
		// The acknowledgement reports every byte received, including this message's 16.
		int bytes = NetConnection.CONFIRM_BYTESRECEIVED + in.length;
		byte[] out = new byte[response.getContentLength()];
		response.getBody().get(out);
		// Same header with type 3 (acknowledgement) and the count big-endian; the top byte is
		// written as 0, so this holds while the count stays below 2^24.
		assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, 0, (byte)(bytes >> 16), (byte)(bytes >> 8), (byte)bytes}, out);
	}

	@Test
	public void aMessageQueuedAfterTwoIdlesIsHandledInTheSameTurn()
	{
		// The session-open notice is marked as done, so the idle handling goes straight to the
		// queue.
		final RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		info.setDidNotifySessionOpen(true);
		final IoSession session = FakeInterfaces.fake(IoSession.class, Collections.<String, Object>singletonMap("getAttribute", info));
		IVHost vhost = FakeInterfaces.fake(IVHost.class, Collections.<String, Object>singletonMap("getName", "v"));
		final NetConnectionSessionHandler[] handler = new NetConnectionSessionHandler[1];
		NetConnection nc = new NetConnection(FakeInterfaces.fake(IApplicationInstance.class, Collections.<String, Object>singletonMap("getVHost", vhost)), 1)
		{
			int calls = 0;

			// Called while the first idle is handled; the first call feeds in a second idle and a
			// message from inside it.
			public int getHandshake()
			{
				// while the first idle is handled, a second idle and then a message arrive
				if (calls++ == 0)
				{
					handler[0].sessionIdle(session, IdleStatus.BOTH_IDLE);
					handler[0].messageReceived(session, new RtmpRequestMessage(info, "v", 1, false));
				}
				return 2;
			}
		};
		handler[0] = new NetConnectionSessionHandler(nc);
		handler[0].sessionIdle(session, IdleStatus.BOTH_IDLE);
		// The queue must be empty once the outer sessionIdle returns, so the inner message was not
		// left waiting for another event.
		assertTrue(info.isMessageQueueEmpty());
	}
}
