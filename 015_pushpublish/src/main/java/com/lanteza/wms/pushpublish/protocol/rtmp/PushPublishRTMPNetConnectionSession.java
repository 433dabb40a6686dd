/*
 * A plain holder with public fields and accessors. The socket session may be null at construction
 * and set later, and the list of streams to publish starts empty. The class takes no lock of its
 * own.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One connection of an RTMP push publisher to its destination: the net connection, its socket
 * session once connected, the stream created on it for publishing and the streams being published.
 * Guarded by the publisher's lock.
 */
public class PushPublishRTMPNetConnectionSession
{
	public INetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	/**
	 * Public and mutable, so callers add and remove streams directly; this class never replaces
	 * the list.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Replaces the socket session, for example once a connection made with a null session is
	 * established.
	 */
	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
