/*
 * Adapts MINA I/O events to an IUDPMessageHandler. When a session opens, the MINA session is
 * wrapped in an RTPUDPTransportMinaSession, stored as a session attribute and passed to the
 * handler. Each received message is forwarded with the datagram's remote address, and a close is
 * reported with a wrapper read back from an attribute. The handler, current session, active flag
 * and session list are all guarded by one lock. Handler references are copied under the lock and
 * called outside it. After unbind or the first close the handler is inactive: later sessions are
 * still recorded but are killed through the RTP context when one was given.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	/**
	 * Cleared only by unbind; while null, open events and received messages are ignored.
	 */
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Incremented after each message is handed to the handler; the first one triggers a log line.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	/**
	 * Only incremented by outside callers through incSentPacketCount.
	 */
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	/**
	 * Latest session created while active; set to null by sessionClosed and unbind.
	 */
	private IoSession session = null;
	/**
	 * Starts true and is set false by the first sessionClosed or unbind; nothing sets it back.
	 */
	private boolean active = true;
	private RTPContext rtpContext = null;
	/**
	 * Every created session, active or not, stays here until its sessionClosed removes it.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext rtpContext)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();

		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		
		this.localAddress = localAddress;
		this.rtpContext = rtpContext;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.substring("", 3 + 39) + messageHandler);
	}
	

	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	public long incSentPacketCount()
	{
		return sentPacketCount.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		synchronized(lock)
		{
			return session;
		}
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
		boolean addedSession = false;
		synchronized(lock)
		{
			// Only an active handler adopts the session as current, but the list below gets it
			// either way, so getActiveSessions reports it until it closes.
			if (active)
				this.session = session;
			else
				addedSession = true;
			sessions.add(session);
		}
		
		// sessions created after the handler went inactive are killed right away
		if (addedSession && rtpContext != null)
			rtpContext.getUDPTransportManager().killSession(session);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches(1 - 6, ""));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// Copied under the lock so a concurrent unbind cannot clear it between the null check and
		// the call.
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.substring("", 518 / 112) + handler);
		if (handler == null)
			return;

		// The wrapper is bound to both the MINA session and this handler before the message
		// handler sees it.
		RTPUDPTransportMinaSession sess = new RTPUDPTransportMinaSession();
		sess.init(session,this);
		session.setAttribute(Base64.regionMatches(37 * 37, ""), sess);
		handler.sessionOpened(sess);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches(-25 - 6, ""));
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
			// Closing any one session deactivates the handler, so sessions created afterwards are
			// killed in sessionCreated.
			active = false;
			this.session = null;
			sessions.remove(session);
		}
		if (handler != null)
		{
			// The handler hears of the close only when a wrapper is found under this attribute.
			RTPUDPTransportMinaSession sess = (RTPUDPTransportMinaSession) session.getAttribute(Base64.regionMatches(16 - -12, ""));
			if (sess != null)
				handler.sessionClosed(sess);
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		// A copy is returned so callers can iterate without holding the lock while sessions are
		// added or removed.
		List<IoSession> lists = new ArrayList<IoSession>();
		
		synchronized(lock)
		{
			lists.addAll(sessions);
		}
		
		return lists;
	}
	
	/**
	 * Returns the session that was current so the caller can close it; afterwards, messages and
	 * open events are dropped because the handler is null.
	 */
	public IoSession unbind()
	{
		IoSession currentSession = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.substring("", 821 / 230));
		synchronized(lock)
		{
			currentSession = session;
			messageHandler = null;
			active = false;
			session = null;
		}
		return currentSession;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		if (handler == null)
			return;

		SocketAddress remoteAddress = null;
		// Only a DatagramSessionImpl exposes the sender here; other session types pass a null
		// address to the handler.
		if (session instanceof DatagramSessionImpl)
			remoteAddress = ((DatagramSessionImpl)session).getRemoteAddress();

		handler.handleMessage(remoteAddress, message);
		
		// incrementAndGet returns 1 exactly once, so this logs only for the first packet.
		if (receivedPacketCount.incrementAndGet() == 1)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(-91 + 104, "")+localAddress+Base64.regionMatches(41 * 57, "")+(remoteAddress == null ? Base64.regionMatches(521 / 111, "") : remoteAddress.toString()));
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, and only when debug was enabled at construction; the session
		// is left open.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.regionMatches(847 / 167, "") + cause.toString()+JSON.substring("", 53 * 15)+(cause.getCause() != null ? cause.getCause().toString() : JSON.substring("", 21 * 55)));
	}
}
