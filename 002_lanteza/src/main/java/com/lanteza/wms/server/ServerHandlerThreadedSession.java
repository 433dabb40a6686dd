/*
 * Serializes one session's ServerHandler callbacks onto an Executor. addEvent appends to a locked
 * queue and submits this object only when no run is pending. run then drains the queue in order
 * and releases the scheduled flag once the queue is empty. Because the flag is cleared and set
 * under the same lock, at most one drain per session is active, and its callbacks keep their
 * arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from the moment this object is handed to the executor until run finds the queue empty.
	 * Guarded by lock.
	 */
	private boolean scheduled	= false;
	private Object lock = new Object();
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public boolean isThreaded()
	{
		// protocols whose events are handled on the executor
		return protocol == 1 || protocol == 4 || protocol == 16 || protocol == 17;
	}

	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler  = handler;
		this.executor = executor;
	}
	
	/**
	 * Idle events are coalesced. An idle event arriving while the newest queued event is also idle
	 * is dropped. For example, a queue of [4, 5] stays [4, 5] when another 5 comes in.
	 */
	public void addEvent(int eventCode, Object messageObject, IdleStatus idleStatus, Throwable throwable)
	{
		synchronized(lock)
		{
			boolean doAddEvent = true;
			
			// If the last queued event is already a session idle event, skip the new idle event
			if (eventCode == 5 && events.size() > 0)
			{
				if (events.getLast().getType() == 5)
					doAddEvent = false;
			}
						
			if(doAddEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventCode, messageObject, idleStatus, throwable);
				events.add(event);
	
				// This avoids submitting a second runner while one is pending or draining.
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}			
			}
		}
	}
		
	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			synchronized(lock)
			{
				// The handler is called outside the lock, so addEvent is not blocked during a slow
				// callback. When the queue is empty, the flag is cleared in the same critical
				// section, so an event added right afterwards schedules a fresh run.
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					return;
				}
			}
			try
			{
				switch(event.getType())
				{
				case 1:
					handler.sessionCreated(session);
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				case 3:
					handler.sessionClosed(session);
					break;
				case 4:
					handler.messageReceived(session, event.getMessage());
					break;
				case 5:
					handler.sessionIdle(session, event.getStatus());
					break;
				case 6:
					handler.exceptionCaught(session, event.getCause());
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(JSON.substring("Vcu~lxCmcjcucF{fpws}}I~onwp.o06*\u007ff", 31*59) + e.toString());
			}			
		}				
	}
}
