/*
 * Checks that request data handed to a Client waits in its queue: size 0 and no entry at first,
 * one after addRequestData, and the same buffer returned by getNextRequestData, which also removes
 * it.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.*;

import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class ClientTest
{
	@Test
	public void requestDataIsQueuedForTheClientWorker()
	{
		// a pool that is not started: the worker is handed to it but does not run
		VHost vhost = new VHost("clientQueueVHost")
		{
			@Override
			public ThreadPool getThreadPool()
			{
				// A new pool is made on every call.
				return new ThreadPool(this, "clientQueue");
			}
		};
		Client client = new Client(vhost, 1);
		assertEquals(0, client.getRequestDataSize());
		assertNull(client.getNextRequestData());
		ByteBuffer data = ByteBuffer.allocate(4);
		client.addRequestData(data, 4, 0, null);
		assertEquals(1, client.getRequestDataSize());
		assertSame(data, client.getNextRequestData().inBuffer);
		assertEquals(0, client.getRequestDataSize());
	}
}
