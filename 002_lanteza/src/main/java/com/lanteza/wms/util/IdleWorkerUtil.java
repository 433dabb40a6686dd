/*
 * IdleWorkersUtil adds and removes clients while run iterates over them. The copy-on-write list
 * lets this happen without locking, and each round sees a snapshot. halt clears the volatile
 * running flag and interrupts the sleep, so the thread ends after the client call in progress.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One idle worker of a vhost: a thread that calls onIdle(currentTime) of each of its clients every
 * poll interval (ms), waiting at least the minimum wait time between rounds.
 */
public class IdleWorkerUtil extends Thread
{
	private int index = 0;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IIdleNotify> clients = new CopyOnWriteArrayList<IIdleNotify>();
	private volatile boolean running = true;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
		setDaemon(true);
		setName("IdleWorker-" + index);
	}

	public int getIndex()
	{
		return index;
	}

	void addClient(IIdleNotify client)
	{
		clients.add(client);
	}

	boolean removeClient(IIdleNotify client)
	{
		return clients.remove(client);
	}

	int getClientCount()
	{
		return clients.size();
	}

	void halt()
	{
		running = false;
		interrupt();
	}

	@Override
	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			for (IIdleNotify client : clients)
			{
				// Checked before each client so that halt cuts a round short.
				if (!running)
					break;
				try
				{
					client.onIdle(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run[" + index + "]: ", e);
				}
			}

			// Sleeps for the rest of the poll interval, but never less than minimumWaitTime. With
			// pollFreq 100 and minimumWaitTime 5, a 30 ms round sleeps 70 ms, and a round of 98 ms
			// or longer sleeps 5 ms.
			long wait = Math.max(minimumWaitTime, pollFreq - (System.currentTimeMillis() - start));
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
