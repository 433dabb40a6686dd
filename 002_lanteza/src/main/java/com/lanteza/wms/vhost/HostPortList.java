/*
 * Null entries are ignored. getHostPorts returns a copy taken under the lock, so callers can
 * iterate it while others add.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports a vhost listens on, in the order its configuration lists them.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		if (hostPort != null)
			hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}
}
