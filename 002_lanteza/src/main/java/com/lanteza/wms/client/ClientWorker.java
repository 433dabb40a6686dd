/*
 * Drains a client's queued RequestData one item at a time, with RequestProcessData parsing each
 * item into functions and RequestProcessFunctions then running them. When the queue is found
 * empty, running and the thread reference are cleared within the same lock that took the item, so
 * there is no window in which data is queued while a worker that is about to exit still looks
 * busy.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes the RTMP bytes received from a client: splits them into messages and handles
 * the messages. Run as a task, it works through the client's queued request data.
 */
public class ClientWorker implements Runnable
{
	private IVHost vhost = null;
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	/**
	 * Processes bytes received from a client (after the handshake).
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, length, functions);
		// The client is touched after parsing and again after its functions have run.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				synchronized (this)
				{
					// the client queues data and checks isRunning under this lock
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						thread = null;
						running = false;
						return;
					}
				}
				// Processing holds the client's request lock, so it cannot interleave with other
				// code that takes the same lock for this client.
				synchronized (client.getRequestLock())
				{
					processNextReq(vhost, client, requestData.inBuffer, 0, requestData.numBytes);
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends the run in the same way as an empty queue: no further items are
			// taken, and running is cleared so that a new run can be started.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: ", e);
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
