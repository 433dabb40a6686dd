package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.junit.Test;

public class NetConnectionConnectionTest
{
	@Test
	public void secureConnectionWithUnusableKeyStoreIsNotMadeInPlainText() throws Exception
	{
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
			listener.close();
			pool.terminate();
		}
	}

	@Test
	public void passingTheConfirmThresholdSendsAnAcknowledgementOfTheBytesReceived()
	{
		NetConnection nc = new NetConnection(null, 1);
		nc.setHandshake(2);
		nc.incrementTotalInBytes(NetConnection.CONFIRM_BYTESRECEIVED);
		// a set chunk size message (128)
		byte[] in = {2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, (byte)128};
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(in));
		request.setContentLength(in.length);
		RtmpResponseMessage response = new RtmpResponseMessage("t");
		NetConnectionAdapter.service(nc, request, response);
		int bytes = NetConnection.CONFIRM_BYTESRECEIVED + in.length;
		byte[] out = new byte[response.getContentLength()];
		response.getBody().get(out);
		assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, 0, (byte)(bytes >> 16), (byte)(bytes >> 8), (byte)bytes}, out);
	}
}
