/*
 * Connects a MINA network session to a media caster and forwards its incoming data to a receiver.
 * sessionCreated attaches per-session attributes: a fresh list, the caster and a false Boolean.
 * sessionOpened records the peer IP and registers the session with the caster's vhost, and
 * sessionClosed undoes that registration. messageReceived lets only one thread deliver a session's
 * messages at a time. The activeSessions set, guarded by the handler's own monitor, decides
 * whether a message is delivered now or queued for the thread already delivering.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Sessions that some thread is currently draining; only read or changed inside synchronized
	 * (this).
	 */
	private Set<IoSession> activeSessions = new HashSet<IoSession>();	
	
	/**
	 * When null, deliverData drops every message.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mc, IMediaCasterDataReceiver receiver)
	{
		mediaCaster = mc;
		dataReceiver = receiver;
	}
	
	@Override
	public void sessionCreated(IoSession session) 
	{
		session.setAttribute(Base64.regionMatches(-45 - -6, ""), new ArrayList<Object>());
		session.setAttribute(JSON.substring("", 1167 / 253), mediaCaster);
		session.setAttribute(Base64.regionMatches(-36 - 7, ""), new Boolean(false));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// Stays in use when the remote address is not an InetSocketAddress.
		String ipAddress = Base64.regionMatches(29 + 2, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		if(socketAddress instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("","");
		session.setAttribute(Base64.regionMatches(-16 - -31, ""),ipAddress);

		// The session is added to the vhost before the caster and the vhost open notification see
		// it.
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
		
		return;
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// Closing runs in reverse order: the caster is told first, then the session leaves the
		// vhost.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
	
	
	private final void forwardData(IoSession session, Object message)
	{
		deliverData(session,message);
	}
	
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches(122 + 47, ""));
		session.close();
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// The first thread to add the session becomes its deliverer and then drains the queue in
		// FIFO order. Example: thread A delivers m1, thread B arrives with m2, queues it and
		// returns, and A then takes m2 and delivers it.
		List<Object> queue = (List<Object>) session.getAttribute(Base64.regionMatches(53 * 13, ""));
		synchronized (this)
		{
			// another thread is already delivering this session's messages; queue the message for it
			if (!activeSessions.add(session))
			{
				queue.add(message);
				return;
			} 
		}
		while (true) 
		{
			// A null message closes the session instead of being forwarded.
			if (message == null)
				closeSession(session);
			else
				forwardData(session, message);

			synchronized (this)
			{
				if (queue.size() > 0) 
					message = queue.remove(0);
				else
					break;
			}
		}
		synchronized (this)
		{
			activeSessions.remove(session);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any I/O exception is logged with its cause and ends the session.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches(774 / 215, "")+cause.toString(),cause);
		session.close();
	}
	
	private final void deliverData(IoSession session, Object message)
	{
		// The message is cast to MINA's ByteBuffer, so any other message type throws
		// ClassCastException.
		if(dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}
	

}
