/*
 * Clients registered before start wait in pendingClients and are spread over the workers when
 * start creates them; later clients are assigned at once. clientWorkers is keyed by identity and
 * records which worker holds each client, so unregister can remove it. All bookkeeping runs under
 * lock, while listener callbacks and thread starts run outside it on copied lists.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle workers of a vhost: a number of threads that call the registered clients (sessions,
 * packetizers, modules) periodically. Each client is given to the worker with the fewest clients.
 */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new IdentityHashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private Object lock = new Object();

	public void setWorkerCount(int workerCount)
	{
		// Values below 1 become 1, so assign always finds a worker once started.
		this.workerCount = Math.max(1, workerCount);
	}

	/**
	 * Milliseconds between the calls to a client.
	 */
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	/**
	 * Least milliseconds a worker sleeps between two rounds.
	 */
	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> started = new ArrayList<IdleWorkerUtil>();
		synchronized (lock)
		{
			// A second start while workers exist does nothing. Changed settings take effect only
			// after halt and a new start.
			if (!workers.isEmpty())
				return;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				workers.add(worker);
				started.add(worker);
			}
			for (IIdleNotify client : pendingClients)
				assign(client);
			pendingClients.clear();
		}

		// Listeners hear of each worker before its thread starts, outside lock, so a slow listener
		// does not hold up registration.
		for (IdleWorkerUtil worker : started)
		{
			notifyCreate(worker);
			worker.start();
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized (lock)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			// Assigned clients are not moved back to pendingClients, so a later start runs with no
			// clients until they register again.
			clientWorkers.clear();
		}

		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			notifyDestroy(worker);
		}
	}

	private final void assign(IIdleNotify client)
	{
		IdleWorkerUtil best = null;
		for (IdleWorkerUtil worker : workers)
		{
			// Strictly-less comparison sends ties to the earliest worker: with counts 3, 2, 2 the
			// second worker is picked.
			if (best == null || worker.getClientCount() < best.getClientCount())
				best = worker;
		}
		best.addClient(client);
		clientWorkers.put(client, best);
	}

	public void registerIdleClient(IIdleNotify client)
	{
		if (client == null)
			return;
		synchronized (lock)
		{
			// A second registration of a client is ignored, whether it is waiting or assigned.
			// pendingClients matches by equals, while clientWorkers matches by identity.
			if (clientWorkers.containsKey(client) || pendingClients.contains(client))
				return;
			if (workers.isEmpty())
				pendingClients.add(client);
			else
				assign(client);
		}
	}

	public void unregisterIdleClient(IIdleNotify client)
	{
		if (client == null)
			return;
		synchronized (lock)
		{
			pendingClients.remove(client);
			// Removes the client from whichever place holds it; an unknown client changes nothing.
			IdleWorkerUtil worker = clientWorkers.remove(client);
			if (worker != null)
				worker.removeClient(client);
		}
	}

	/**
	 * Adds a listener; it is told of the workers that already run too.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		List<IdleWorkerUtil> current = null;
		synchronized (lock)
		{
			listeners.add(listener);
			current = new ArrayList<IdleWorkerUtil>(workers);
		}
		// The new listener hears of existing workers on the caller's thread after lock is
		// released.
		for (IdleWorkerUtil worker : current)
			listener.onIdleWorkerCreate(worker);
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (lock)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyCreate(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> current = null;
		synchronized (lock)
		{
			current = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : current)
			listener.onIdleWorkerCreate(worker);
	}

	private final void notifyDestroy(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> current = null;
		synchronized (lock)
		{
			current = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : current)
			listener.onIdleWorkerDestroy(worker);
	}
}
