/*
 * Each UDPMessage bundles its handler with the address and the payload, so one runner can serve
 * several handlers. The queue and the scheduled flag together keep at most one run() per runner
 * active on the executor. Handler exceptions are caught per message, so one failing message never
 * stops the queue.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their message handlers on an executor, one at a time and
 * in the order they arrived (a runner is a serial queue over a shared thread pool).
 */
public class UDPRunner implements Runnable
{
	class UDPMessage
	{
		SocketAddress remoteAddress = null;
		IUDPMessageHandler messageHandler = null;
		Object message = null;

		UDPMessage(SocketAddress remoteAddress, IUDPMessageHandler messageHandler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.messageHandler = messageHandler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<UDPMessage> messages = new LinkedList<UDPMessage>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler messageHandler, Object message)
	{
		if (messageHandler == null)
			return;

		// The executor is read once into a local, so a concurrent setExecutor cannot change it
		// between the null check and execute. With no executor, the message is handled at once on
		// the caller's thread.
		Executor exec = executor;
		if (exec == null)
		{
			dispatch(new UDPMessage(remoteAddress, messageHandler, message));
			return;
		}

		synchronized(messages)
		{
			messages.add(new UDPMessage(remoteAddress, messageHandler, message));
			// A run() that is already scheduled or running picks this message up. Only the first
			// message after an idle period submits the runner.
			if (scheduled)
				return;
			scheduled = true;
		}

		try
		{
			exec.execute(this);
		}
		catch(Exception e)
		{
			// If the executor refuses the task, every queued message is dropped and the flag is
			// reset, so the next message tries again.
			synchronized(messages)
			{
				messages.clear();
				scheduled = false;
			}
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
		}
	}

	public void run()
	{
		while(true)
		{
			UDPMessage udpMessage = null;
			synchronized(messages)
			{
				udpMessage = messages.poll();
				if (udpMessage == null)
				{
					// The flag is cleared under the same lock as the empty check. A message added
					// after that point therefore always schedules a new run.
					scheduled = false;
					return;
				}
			}
			dispatch(udpMessage);
		}
	}

	private final void dispatch(UDPMessage udpMessage)
	{
		try
		{
			udpMessage.messageHandler.handleMessage(udpMessage.remoteAddress, udpMessage.message);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: ", e);
		}
	}
}
