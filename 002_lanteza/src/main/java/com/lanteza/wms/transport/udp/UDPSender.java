/*
 * handleMessage copies the slice. With no executor it sends at once on the caller's thread.
 * Otherwise it appends to messages and, when no drain is pending, submits this object as the
 * single drain task. run takes messages and clears scheduled under the same monitor, so at most
 * one run drains at a time, and a message added during draining is picked up by the run already
 * active.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends the datagrams of its connections on an executor, one at a time and in the order
 * they were handed over. The data is copied, so callers may reuse their buffers.
 */
public class UDPSender implements Runnable
{
	class SendMessage
	{
		IUDPSender sender = null;
		byte[] data = null;

		SendMessage(IUDPSender sender, byte[] data)
		{
			this.sender = sender;
			this.data = data;
		}
	}

	private Executor executor = null;
	private LinkedList<SendMessage> messages = new LinkedList<SendMessage>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] message, int offset, int length)
	{
		byte[] data = new byte[length];
		System.arraycopy(message, offset, data, 0, length);

		if (executor == null)
		{
			send(new SendMessage(sender, data));
			return;
		}

		synchronized(messages)
		{
			messages.add(new SendMessage(sender, data));
			if (scheduled)
				return;
			scheduled = true;
		}

		try
		{
			executor.execute(this);
		}
		catch(Exception e)
		{
			// If the executor refuses the task, every queued message is dropped, not only this
			// one, and scheduled is reset so a later message can submit again.
			synchronized(messages)
			{
				messages.clear();
				scheduled = false;
			}
			WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.handleMessage: " + e.toString());
		}
	}

	public void run()
	{
		while(true)
		{
			SendMessage sendMessage = null;
			synchronized(messages)
			{
				sendMessage = messages.poll();
				if (sendMessage == null)
				{
					scheduled = false;
					return;
				}
			}
			send(sendMessage);
		}
	}

	private final void send(SendMessage sendMessage)
	{
		try
		{
			sendMessage.sender.handleSendMessage(sendMessage.data, 0, sendMessage.data.length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: ", e);
		}
	}
}
