/*
 * Keeps track of one virtual host's network sessions, each keyed by its session object and paired
 * with a holder that records a start time and, once the session is identified, its client,
 * protocol and idle handler. addSession stamps the start time. notifySessionOpen then sets it to
 * -1 and registers a protocol-specific idle handler with the vhost's idle workers, and
 * removeSession drops the entry and unregisters that handler. getUnidentifiedSessions reports
 * entries that got no handler in time. The statistics methods copy the key set under this object's
 * lock and query the MINA session counters outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	/**
	 * Source of the idle workers that handlers are registered with and unregistered from.
	 */
	private IVHost vhost = null;
	
	/**
	 * Every read or write of this map happens while holding this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessions = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The cast means only BaseIoSession instances are accepted; anything else throws
		// ClassCastException before the map changes. Adding the same session again replaces its
		// holder and its start time.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		sessions.put(session, sessionHolder);
	}

	/**
	 * Returns null rather than an empty list when nothing qualifies. A holder qualifies when it
	 * has no idle handler and its start time is -1 or older than the timeout. For example, a start
	 * of 10000, a current time of 15001 and a timeout of 5000 give 5001 > 5000, so it qualifies.
	 */
	public List<Object> getUnidentifiedSessions(int unidentifiedSessionTimeout)
	{
		List<Object> unidentifiedSessions = null;

		List<VHostSessionHolder> ss = new ArrayList<VHostSessionHolder>();
		synchronized(this)
		{
			ss.addAll(sessions.values());
		}

		long tcurr = System.currentTimeMillis();
		for(VHostSessionHolder session : ss)
		{
			if(session.idleNotify == null && (session.startTime < 0 || (tcurr-session.startTime) > unidentifiedSessionTimeout))
			{
				if(unidentifiedSessions == null)
        			unidentifiedSessions = new ArrayList<Object>();

				unidentifiedSessions.add(session.session);
			}
		}
		
		
		return unidentifiedSessions;
	}
	
	public synchronized void removeSession(Object session)
	{
		// Unregistering stops the idle workers from polling a session that is no longer tracked.
		VHostSessionHolder sessionHolder = sessions.remove(session);
		if(sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}
	
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		IIdleNotify idleNotify = null;
		VHostSessionHolder sessionHolder = sessions.get(session);
    	// Only the first identification counts; unknown or already identified sessions are left
    	// unchanged.
    	if (sessionHolder != null && sessionHolder.idleNotify == null)
    	{
    		// -1 marks the session as identified, but if no handler is chosen below,
    		// getUnidentifiedSessions reports it at once.
    		sessionHolder.startTime = -1;
			// Codes 3, 32 and 33 share one handler class, as do 4 and 1, and 34 and 38; any code
			// not listed leaves idleNotify null, so nothing is registered.
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
	    			idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 37:
	    			idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
	    			break;
				case 4:
				case 1:
	    			idleNotify = new VHostSessionIdleRTMP(sessionHolder);
	    			break;
				case 16:
	    			idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
	    			break;
				case 17:
	    			idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
	    			break;
				case 34:
				case 38:
	    			idleNotify = new VHostSessionIdleRTSP(sessionHolder);
	    			break;
				case 40:
	    			idleNotify = new VHostSessionIdleSIP(sessionHolder);
	    			break;
			}
			
    		// The three fields are set together under the holder's own monitor so code that
    		// synchronizes on the holder sees them as one update.
    		synchronized(sessionHolder)
			{
    			sessionHolder.client = (Client)client;
    			sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = idleNotify;
			}
    		
    		// Registration comes last, after the holder is fully filled in.
    		if(idleNotify != null)
    			vhost.getIdleWorkers().registerIdleClient(idleNotify);
    	}
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessions.keySet());
	}

	/**
	 * Returns 0 when there are no sessions; the per-session int counts are widened to long.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long max = 0;
		List<Object> sessionList = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				int bytes = session.getScheduledWriteBytes();
				if(bytes > max)
					max = bytes;
			}
		}
		return max;
	}
	
	/**
	 * Only counts above zero replace the running maximum, so when every session has 0 queued bytes
	 * the result is 0, and on a tie the first session found wins.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		long max = 0;

		int clientId = 0;
		List<Object> sessionList = null;
		IoSession maxSession = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				int bytes = session.getScheduledWriteBytes();
				if(bytes > max)
				{
					max = bytes;
					maxSession = session;
				}
			}
		}
		
		if(maxSession != null)
		{
			// A maximum session that lacks this attribute also yields client id 0.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)maxSession.getAttribute(JSON.substring("e~gFsdkpuuUsxp", -68 + 118));
			if(sessionInfo != null)
			{
				clientId = sessionInfo.getClientId();
			}
		}
		
		return clientId;
	}	

	/**
	 * Same scan as the write maximum, but over getMessageBytesWaiting.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long max = 0;
		List<Object> sessionList = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				long bytes = session.getMessageBytesWaiting();
				if(bytes > max)
					max = bytes;
			}
		}
		return max;
	}
	
	/**
	 * Counts sessions rather than bytes: queued request counts of 0, 2 and 5 give 2.
	 */
	public long getScheduledWriteSessions()
	{
		long bytes = 0;
		List<Object> sessionList = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				if(session.getScheduledWriteRequests() > 0)
					bytes++;
			}
		}
		return bytes;
	}
	
	/**
	 * Sums request counts across sessions: 0, 2 and 5 give 7.
	 */
	public long getScheduledWriteRequests()
	{
		long bytes = 0;
		List<Object> sessionList = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				bytes += session.getScheduledWriteRequests();
			}
		}
		return bytes;
	}
	
	public long getScheduledWriteBytes()
	{
		long bytes = 0;
		List<Object> sessionList = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				bytes += session.getScheduledWriteBytes();
			}
		}
		return bytes;
	}
	
	/**
	 * Sums the bytes waiting to be read across every session in the snapshot.
	 */
	public long getWaitingReadBytes()
	{
		long bytes = 0;
		List<Object> sessionList = null;
		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			Iterator<Object> it = sessionList.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession) it.next();
				bytes += session.getMessageBytesWaiting();
			}
		}
		return bytes;
	}
	
}
