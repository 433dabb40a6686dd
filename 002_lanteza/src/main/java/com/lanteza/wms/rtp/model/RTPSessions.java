/*
 * Keeps the sessions of one virtual host in a map keyed by session id, alongside a list of
 * listeners told when a session is created or destroyed. Ids come from the server-wide client id
 * generator and are handed back to it when a session is removed. Both collections are locked on
 * themselves for every access. The two-argument notify methods reach this class's listeners, then
 * the application instance, then its module functions.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	/**
	 * Guarded by synchronizing on the map itself; every read and write in this class does so.
	 */
	private Map<String, RTPSession> sessions = new HashMap<>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	
	public String getNextSessionId()
	{
		// The id is the generator's number turned into a string, which releaseSessionId later
		// parses back; for example 17 becomes "17".
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	public List<String> getSessionIds()
	{
		List<String> ids = new ArrayList<String>();
		synchronized(sessions)
		{
			ids.addAll(sessions.keySet());
		}
		return ids;
	}
	
	public void releaseSessionId(String id)
	{
		int intId = -1;
		// A null or non-numeric id makes parseInt throw, leaving intId at -1 so nothing is
		// released; "17" releases 17, while "abc" releases nothing.
		try{intId = Integer.parseInt(id);}catch(Exception ex) {}
		if (intId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(intId);
	}
	
	public RTPSession getSession(String id)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session= sessions.get(id);
		}
		return session;
	}

	public RTPSession removeSession(String id)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(id);
		}
		// Runs after the lock is released, and releases the id even when no session was mapped
		// under it.
		releaseSessionId(id);
		return session;
	}
	
	public RTPSession removeSession(RTPSession session)
	{
		RTPSession mappedSession = null;
		synchronized(sessions)
		{
			mappedSession= sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return mappedSession;
	}
	
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			// Binds every added session to this registry's virtual host; a session whose id is
			// already present replaces the earlier entry.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener) 
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	/**
	 * Each of the three targets has its own try block, so if one throws, the exception is logged
	 * and the later targets are still notified.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, com.lanteza.wms.rtp.model.RTPSession session)
	{
		try
		{
			notifySessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.substring("", 12 + 70), e);
		}
		try
		{
			appInstance.notifyRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.substring("", -7 - 12), e);
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.substring("", 59 * 53), e);
		}

}

	public void notifySessionDestroy(IApplicationInstance appInstance, com.lanteza.wms.rtp.model.RTPSession session)
	{
		try
		{
			// Runs in the same order as session creation, with each failure logged without
			// stopping the remaining targets.
			notifySessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.substring("", 503 / 104), e);
		}

		try
		{
			appInstance.notifyRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.regionMatches(-39 - 59, ""), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.substring("", 26 - 22), e);
		}
	}

	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listeners;
		synchronized(sessionListeners)
		{
			// Listeners are copied under the lock and called outside it, so a callback may add or
			// remove listeners without disturbing this loop; an exception from one listener skips
			// the rest.
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}		
		for (IRTPSessionNotify item : listeners)
		{
			item.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listeners;
		synchronized(sessionListeners)
		{
			// Copies the listeners for the same reason as on creation; an exception from one
			// listener ends the loop early.
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}		
		for (IRTPSessionNotify item : listeners)
		{
			item.onRTPSessionDestroy(session);
		}
	}
}
