/*
 * A plain mutable record with public fields and no locking; holders set and read the fields
 * directly.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * One session of a vhost as VHostSessionMap keeps it: the session, its vhost, the time it was
 * added (-1 once it is identified), and, once its protocol is known, the client, the protocol code
 * and the idle watcher that serves it.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	/**
	 * Starts at -1 too, so -1 alone cannot tell a fresh holder from an identified one.
	 */
	public long startTime = -1;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
