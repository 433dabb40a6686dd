package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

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
}
