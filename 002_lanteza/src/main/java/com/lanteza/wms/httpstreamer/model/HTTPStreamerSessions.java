/*
 * Keeps three maps under one lock object: sessions by id, and both directions of the origin-id
 * mapping, which are always added and removed together. Sessions enter through addSession and
 * leave through removeSession, which also gives the id back. checkTimeout, called directly or
 * through doWatchdog, finds timed-out sessions in a snapshot. It then removes, notifies and shuts
 * each one down outside the lock. Callers that already hold getLock() pass isLocked to getSession
 * so it reads without synchronizing again.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer sessions of a vhost, by session id. Session ids are numbers taken from the
 * server's client id generator (so they never clash with RTMP/RTSP client ids) and given back
 * when the session goes. For HTTP origin mode an edge's origin id string maps to one session id.
 */
public class HTTPStreamerSessions
{
	/**
	 * In milliseconds: doWatchdog runs a check only when the last one was at least this long ago.
	 */
	public static final long WATCHDOG_INTERVAL = 10000;

	private IVHost vhost = null;
	/**
	 * Guards all three maps; getLock exposes it so callers can group several calls under it.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIdToSessionId = new HashMap<String, String>();
	private Map<String, String> sessionIdToHTTPOriginId = new HashMap<String, String>();
	/**
	 * Holds -1 until the first checkTimeout, so the first doWatchdog call always runs a check.
	 */
	private long lastCheckTimeout = -1;

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public Object getLock()
	{
		return lock;
	}

	private RandomIdGenerator getIdGenerator()
	{
		return Server.getInstance().getClientIdGenerator();
	}

	/**
	 * A new session id: the suggested one if it is a number not in use, else a fresh one.
	 */
	public String getNextSessionId(String sessionIdOpt)
	{
		int id = -1;
		if (sessionIdOpt != null)
		{
			try
			{
				// Only a positive integer hint is tried. A hint of 42 is reused if no session
				// holds it and the generator grants it, while abc, 0 or -3 fall through to a fresh
				// id.
				int hint = Integer.parseInt(sessionIdOpt);
				if (hint > 0)
				{
					// The in-use test and the claim run under the lock, so two callers cannot take
					// the same hinted id through this path.
					synchronized(lock)
					{
						if (!sessions.containsKey(sessionIdOpt))
							id = getIdGenerator().tryToGetId(hint);
					}
				}
			}
			catch (NumberFormatException e)
			{
				// not one of ours: allocate a new id
			}
		}
		// Covers every failed hint alike: none given, not a number, already in use, or a
		// non-positive answer from tryToGetId.
		if (id <= 0)
			id = getIdGenerator().getNextId();
		return String.valueOf(id);
	}

	/**
	 * The session id that stands for an edge's origin id string, allocated the first time.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized(lock)
		{
			// Look-up and allocation share one lock, so an origin id always maps to a single
			// session id, and both direction maps are filled together.
			String sessionId = httpOriginIdToSessionId.get(httpOriginId);
			if (sessionId == null)
			{
				sessionId = getNextSessionId(null);
				httpOriginIdToSessionId.put(httpOriginId, sessionId);
				sessionIdToHTTPOriginId.put(sessionId, httpOriginId);
			}
			return sessionId;
		}
	}

	/**
	 * @param sessionId the session id (may be null)
	 * @param isLocked true if the caller already holds getLock()
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean isLocked)
	{
		if (sessionId == null)
			return null;
		// Skips synchronization on the caller's word that it already holds the lock.
		if (isLocked)
			return sessions.get(sessionId);
		synchronized(lock)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			// Keyed by the session's own id; a second session with the same id replaces the first
			// in the map.
			sessions.put(httpSession.getSessionId(), httpSession);
		}
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		String sessionId = httpSession.getSessionId();
		IHTTPStreamerSession removed = null;
		synchronized(lock)
		{
			removed = sessions.get(sessionId);
			// Removes only if the map still holds this very instance, so a stale session object
			// cannot remove a newer session that took its id; null tells the caller nothing was
			// removed.
			if (removed != httpSession)
				return null;
			sessions.remove(sessionId);
			// The origin mapping is dropped with the session, so a later request with that origin
			// id gets a new session id.
			String httpOriginId = sessionIdToHTTPOriginId.remove(sessionId);
			if (httpOriginId != null)
				httpOriginIdToSessionId.remove(httpOriginId);
		}
		try
		{
			// The id is given back outside the lock; a non-numeric id makes parseInt throw, the
			// exception is ignored, and nothing is released.
			getIdGenerator().releaseId(Integer.parseInt(sessionId));
		}
		catch (Exception e)
		{
		}
		return removed;
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized(lock)
		{
			// The copy is taken under the lock, so callers may iterate over it while sessions are
			// added or removed.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("HTTPStreamerSessions.notifySessionCreate: " + httpSession.getSessionId());
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		IApplicationInstance appInstance = httpSession.getAppInstance();
		// Sessions without an app instance get no destroy notifications.
		if (appInstance == null)
			return;

		// Each listener runs in its own try block, so a failure in one still lets the next run.
		// The order is the app instance, then the module functions, then the session itself if it
		// implements IHTTPSessionNotify.
		try
		{
			appInstance.notifyHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy[notifyHTTPSessionDestroy]: ", e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy[onHTTPSessionDestroy]: ", e);
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy[IHTTPSessionNotify]: ", e);
			}
		}
	}

	/**
	 * Shuts down and removes the sessions that have timed out (or been marked not active) at the given time.
	 */
	public void checkTimeout(long currentTime)
	{
		// Records the wall-clock time, not the currentTime passed in; doWatchdog measures its
		// interval from this value.
		lastCheckTimeout = System.currentTimeMillis();

		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		// Tests timeouts on a snapshot and acts in a second pass, so no lock is held while
		// sessions shut down.
		for (IHTTPStreamerSession httpSession : getSessions())
		{
			if (httpSession.isTimeout(currentTime))
				timedOut.add(httpSession);
		}

		for (IHTTPStreamerSession httpSession : timedOut)
			shutdownSession(httpSession);
	}

	private void shutdownSession(IHTTPStreamerSession httpSession)
	{
		// Returns early if another caller already removed this session, so concurrent checks shut
		// each session down at most once through this path.
		if (removeSession(httpSession) == null)
			return;

		try
		{
			boolean wasValidated = httpSession.isValidated();
			// Only validated sessions trigger destroy notifications; unvalidated ones are shut
			// down without them.
			if (wasValidated)
				notifySessionDestroy(httpSession);

			// shutdownLocked runs before shutdown, and an exception from either is logged and ends
			// this session's shutdown there.
			httpSession.shutdownLocked();
			httpSession.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession[" + httpSession.getSessionId() + "]: ", e);
		}
	}

	/**
	 * Backstop for the idle worker: if no timeout check ran for a while, run one now.
	 */
	public void doWatchdog()
	{
		long currentTime = System.currentTimeMillis();
		// Example: with the last check at 1000 ms, a call at 8000 ms finds 7000 below 10000 and
		// returns, while a call at 11000 ms finds exactly 10000 and runs a check.
		if (lastCheckTimeout >= 0 && (currentTime - lastCheckTimeout) < WATCHDOG_INTERVAL)
			return;
		checkTimeout(currentTime);
	}
}
