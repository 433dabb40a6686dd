/*
 * Listeners get the host port and the map for its acceptor, once when it is bound and once when it
 * is dropped.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

/**
 * Told when a vhost binds or drops the acceptor of a host port. The map holds the acceptor and its
 * IoHandler, as VHost.addAcceptor stores them.
 */
public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map acceptorMap);
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorMap);
}
