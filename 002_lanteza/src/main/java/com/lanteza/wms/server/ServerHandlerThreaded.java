/*
 * Routes MINA session events to a ServerHandler, either directly on the calling I/O thread or
 * through a per-session ServerHandlerThreadedSession queue that runs them on the shared Executor.
 * Creation and opening always go straight to the handler, because the per-session object's
 * protocol starts at 0, which is not threaded. For close, message, idle and exception events, the
 * per-session object's isThreaded() decides the path. messageReceived refreshes that protocol from
 * the session's RtmpSessionInfo attribute before it decides.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{	
	public static final String MESSAGEQUEUE = "SHThreaded";
	private ServerHandler handler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;
		this.executor = executor;		
	}
	
	/**
	 * Reads the per-session object back from a session attribute. Callers dereference the result
	 * without a null check, so it must already be set when close, message, idle or exception
	 * events arrive.
	 */
	final private ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession)session.getAttribute(Base64.regionMatches(41*19, "XDYf}upvvp"));		
	}
	
	/**
	 * The session argument is not used. Only the fields that fit eventType are non-null: the
	 * message for 4, the idle status for 5 and the throwable for 6.
	 */
	final private void dispatchEvent(ServerHandlerThreadedSession shts, IoSession session, int eventType, Object messageObject, IdleStatus idleStatus, Throwable throwable)
	{
		shts.addEvent(eventType, messageObject, idleStatus, throwable);	
	}
	
	public void sessionCreated(IoSession session)
	{
		// Each session gets its own queue object that shares this handler's ServerHandler and
		// Executor.
		ServerHandlerThreadedSession shts = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(Base64.regionMatches(61*61, "ZB_d\u007fknttv"), shts);		
		handler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);		
	}

	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession shts = getThreadedSession(session);			
		if (shts.isThreaded())
			dispatchEvent(shts, session, 3, null, null, null);
		else
			handler.sessionClosed(session);;		
	}

	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession shts = getThreadedSession(session);			
		// The protocol is copied on every message, so a session can move onto the executor once
		// its RtmpSessionInfo attribute shows a threaded protocol. For example, protocol 4 makes
		// later events of this session queue as event 4 instead of running inline.
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.substring("rkt[lyxeb`F~w}",729/127));
		if (rtmpSession!=null)
			shts.setProtocol(rtmpSession.getProtocol());
		
		if (shts.isThreaded())
			dispatchEvent(shts, session, 4, message, null, null);	
		else
			handler.messageReceived(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession shts = getThreadedSession(session);			
		if (shts.isThreaded())
			dispatchEvent(shts, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);;
	}

	public void exceptionCaught(IoSession session, Throwable throwable)
	{
		ServerHandlerThreadedSession shts = getThreadedSession(session);			
		if (shts.isThreaded())
			dispatchEvent(shts, session, 6, null, null, throwable);
		else
			handler.exceptionCaught(session, throwable);;
	}
	
	public ServerHandler getServerHandler()
	{
		return handler;
	}
}
