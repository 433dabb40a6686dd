/*
 * Runs a background thread that calls the server's watchdog step, sleeps for interval milliseconds
 * and repeats until halt clears running. halt and the loop's check share this object's monitor, so
 * a stop takes effect after the current sleep, up to one interval later.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.regionMatches(15 - 22, ""));
		this.server = server;
		this.interval = interval;
	}
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 49 * 23));
		running = false;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(47 * 13, ""));
		// An interrupt is logged and the loop continues, skipping that pass's running check, so
		// only halt ends it; the cast requires server to be a Server, otherwise ClassCastException
		// ends the thread.
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 63 * 39) + server);
				if (server != null)
					((Server)server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 23 + 10) + interval);
				sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 29 * 57) + running);
				synchronized (this)
				{
					if (!running) break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.regionMatches(35 + 115, ""), e);
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(330 / 108, ""));
	}

}
