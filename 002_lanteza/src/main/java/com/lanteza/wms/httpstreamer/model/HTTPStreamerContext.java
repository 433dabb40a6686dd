/*
 * Holds the vhost-wide HTTP streamer sessions, a GUID used to derive encryption keys, and an idle
 * hook that runs session timeout checks on the vhost handler thread pool. init registers the
 * object with the vhost idle workers and shutdown unregisters it. Between those calls, each onIdle
 * call may hand the single idle worker to the pool.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;

		public HTTPStreamerIdleWorker()
		{
		}

		@Override
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.substring("", 73 - 65), e);
			}

			synchronized (idleLock)
			{
				running = false;
			}
		}
	}

	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int minIdleIntervalMs = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
	
	@NoMBean
	public void doWatchdog()
	{
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}
	
	public HTTPStreamerContext(IVHost vhost)
	{
		this.vHost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized (guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized (guid)
		{
			return guid;
		}
	}
	
	public byte[] getEncKey(IApplicationInstance appInstance, String customKey)
	{
		byte[] key = null;
		// The first 16 bytes of the MD5 hash of the GUID, application name, instance name and
		// custom key form the key. Regenerating the GUID changes every key derived after that.
		byte[] hash = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + customKey);
		if (hash != null)
		{
			key = new byte[16];
			System.arraycopy(hash, 0, key, 0, key.length);
		}
		return key;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
 
	@Override
	public void onIdle(long currentTimeMillis)
	{
		// Calls within minIdleIntervalMs of the last started run return at once. Under idleLock,
		// the single worker is claimed only when it is not already running, so at most one timeout
		// check is queued at a time; the worker clears its flag when done.
		if (lastIdleTime!= -1 && (currentTimeMillis - lastIdleTime) < minIdleIntervalMs)
			return;

		boolean startIdleWorker = false;
		synchronized (idleLock)
		{
			if (!idleWorker.running)
			{
				idleWorker.running = true;
				idleWorker.idleTime = currentTimeMillis;
				startIdleWorker = true;
			}
		}

		if (startIdleWorker)
		{
			lastIdleTime = currentTimeMillis;
			vHost.getHandlerThreadPool().execute(idleWorker);
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
