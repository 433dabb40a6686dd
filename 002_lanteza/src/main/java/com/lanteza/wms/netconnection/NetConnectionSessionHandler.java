/*
 * Adapts MINA session events for one INetConnection into calls to NetConnectionAdapter.service,
 * each with a fresh RtmpResponseMessage. A session is added to the connection's VHost when created
 * and removed when closed. The open event, each received message and each idle event are all
 * dispatched. messageReceived and sessionIdle use the in-handler counter and message queue of
 * RtmpSessionInfo under a lock on this handler, so only one thread runs the dispatch loop for a
 * session at a time while later events wait in the queue. A response marked closed, or a caught
 * exception, marks the session info closed and closes the session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter {

	/**
	 * The connection that every event is serviced against; its app instance's VHost tracks the
	 * sessions.
	 */
	private INetConnection connection = null;
	/**
	 * Read once here and passed to every RtmpResponseMessage built by this handler.
	 */
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection connection) {
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.regionMatches(48+103,""));
		this.vhostName = connection.getAppInstance().getVHost().getName();
	}
	
	/**
	 * Casts the stored attribute to RtmpSessionInfo; if no attribute is set, this returns null.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return ((RtmpSessionInfo)session.getAttribute(Base64.regionMatches(-47+121,"")));
	}
	
	@Override
	public void sessionCreated(IoSession session) {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.regionMatches(18 - -5,""));
		// Each new session gets its own RtmpSessionInfo and a reference to the connection as
		// attributes before the VHost learns of it.
		session.setAttribute(Base64.regionMatches(-31 - -29,""), new RtmpSessionInfo(false, Base64.regionMatches(-91+100,"")));
		session.setAttribute(Base64.regionMatches(-49 - -7,""), connection);
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
	}

	@Override
	public void sessionClosed(IoSession session) {
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);
		
		// The idle handler is optional; a null one is skipped here and in the other event methods.
		INetConnectionIdle idle = connection.getIdleHandler();
		if (idle != null)
			idle.onSessionClosed(connection, session);
	}

	@Override
	public void sessionOpened(IoSession session) {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.substring("",198/39));
		// Fallback address kept when the remote address is not an InetSocketAddress.
		String ipAddress = JSON.substring("",-26 - -3);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			ipAddress = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("","");
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(410/88,""));
		// Protocol 1 makes dispatchRequest write only the response body, not the whole response
		// object.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		// The open event is dispatched with a null request, so the adapter fills a response
		// without any client message.
		dispatchRequest(session, sessionInfo, null, response);
			
		INetConnectionIdle idle = connection.getIdleHandler();
		if (idle != null)
			idle.onSessionOpened(connection, session);
	}

	
	/**
	 * The cast requires every non-null message reaching here to be an RtmpRequestMessage.
	 */
	private final void handleMessage(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(-36-47,""));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		dispatchRequest(session, sessionInfo, (RtmpRequestMessage)message, response);
	}

	/**
	 * Lets the idle handler react first, then dispatches a type 3 request carrying the time since
	 * the last read. For example, a last read 4000 ms ago gives 4000.
	 */
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idle = connection.getIdleHandler();
		if (idle != null)
		{
			idle.onIdle(connection, session);
		}			

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(1019/239,""));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage idleRequest = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), connection.getProtocol(), false);
		idleRequest.setType(3);
		idleRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		dispatchRequest(session, sessionInfo, idleRequest, response);
	}


	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		Object message = null;
		
		// A thread that finds another already in the handler only queues the event; here the
		// queued entry is null, which the loop treats as an idle event.
		synchronized(this)
		{		
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		// Drains the queue in order after handling the current event. After an idle event, further
		// null entries are skipped, so a queue of [null, null, msg] handles msg next. After a
		// message, a dequeued null runs an idle pass.
		do {
			if (message == null)
				handleIdle(session);
			else
				handleMessage(session, message);
			
			synchronized(this)
			{
				boolean exit = (message == null);			
				if (!sessionInfo.isMessageQueueEmpty()) {
					message = sessionInfo.getFirstMessageQueue();
					while (message == null && exit && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue();
					if (message != null || !exit)
						continue;
					else 
						sessionInfo.decInHandler();
				} else {
					// The counter is released under the same lock as the queueing check, so a
					// message queued meanwhile is picked up by this loop instead of being left
					// waiting.
					sessionInfo.decInHandler();
				}
				break;
			}
		} while (true);
	}
	
 	/**
 	 * Uses the same serialization as sessionIdle but starts with the received message; a null
 	 * message is handled as an idle event.
 	 */
 	@Override
	public void messageReceived(IoSession session, Object message) {
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		synchronized(this)
		{		
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}

		do {
			if (message == null)
				handleIdle(session);
			else
				handleMessage(session, message);
			
			synchronized(this)
			{
				// Only when an idle pass just ran are consecutive null entries discarded;
				// otherwise a dequeued null starts another idle pass.
				boolean exit = (message == null);			
				if (!sessionInfo.isMessageQueueEmpty()) {
					message = sessionInfo.getFirstMessageQueue();
					while (message == null && exit && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue();
					if (message != null || !exit)
						continue;
					else 
						sessionInfo.decInHandler();
				} else {
					sessionInfo.decInHandler();
				}
				break;
			}
		} while (true);
	}

 	/**
 	 * Logs the cause at debug level, then marks the session info closed with client id -1 and
 	 * closes the session, the same steps dispatchRequest takes for a closing response.
 	 */
 	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {

 		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.regionMatches(33*19,"")+cause.toString());
 		
 		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(41*21,""));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}        

	/**
	 * Runs the adapter, writes any content, sends the VHost session-open notification once per
	 * session, and closes the session if the response says so.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
		
		NetConnectionAdapter.service(connection, request, response);
		
		int protocol = sessionInfo.getProtocol();
		if (response.getContentLength()>0)
		{
			// Protocols 1 and 4 get the raw body written. Any other protocol writes the response
			// object and blocks on join until the write finishes.
			if (protocol == 1 || protocol == 4)
			{
				session.write(response.getBody());
			}
			else
			{
				session.write(response).join();
			}
		}
		
		// The flag on the session's info makes the notification fire only on the first dispatch
		// for that session.
		if (!rtmpSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			rtmpSessionInfo.setDidNotifySessionOpen(true);
		}
		
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}

}
