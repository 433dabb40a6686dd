/*
 * add records a ping under its id, and either handleResult or checkPingTimeout later removes it
 * and calls its callback once. The map is touched only while holding this object's lock, but
 * callbacks and client updates run after the lock is released, so a callback may call back into
 * this object without blocking here.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings sent to a client and not answered yet, by ping id. Times are milliseconds since
 * the client connected.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long pingTime = 0;
		int pingId = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PendingPing> pending = new HashMap<Integer, PendingPing>();

	public synchronized void add(long pingTime, int pingId, IModulePingResult result)
	{
		PendingPing ping = new PendingPing();
		ping.pingTime = pingTime;
		ping.pingId = pingId;
		ping.result = result;
		// A ping with an id that is already pending replaces the earlier one, and the earlier
		// callback is never called.
		pending.put(Integer.valueOf(pingId), ping);
	}

	/**
	 * The ping with this id was answered (success) or timed out: removes it, records the round
	 * trip time of an answer and tells its result.
	 */
	public void handleResult(Client client, int pingId, boolean success)
	{
		PendingPing ping = null;
		synchronized (this)
		{
			ping = pending.remove(Integer.valueOf(pingId));
		}
		if (ping == null)
			return;

		// Now minus connect time gives milliseconds since connect, and subtracting the ping's time
		// leaves the round trip: sent at 1000 and answered at 1250 ms after connect gives 250.
		if (success)
			client.setPingRoundTripTime(System.currentTimeMillis() - client.getConnectTime() - ping.pingTime);

		if (ping.result != null)
			ping.result.onResult(client, ping.pingTime, pingId, success);
	}

	/**
	 * Times out the pings older than the client's ping timeout.
	 */
	public void checkPingTimeout(Client client, long currentTime)
	{
		// Ids are collected first and handled after the lock is released, because handleResult
		// removes entries from the same map.
		List<Integer> timedOut = new ArrayList<Integer>();
		long timeout = client.getPingTimeout();
		synchronized (this)
		{
			if (pending.isEmpty())
				return;
			for (PendingPing ping : pending.values())
			{
				// currentTime must count from connect, as pingTime does. A ping is timed out only
				// when strictly older than the timeout: with a timeout of 5000, a ping at 1000
				// times out from currentTime 6001.
				if (currentTime - ping.pingTime > timeout)
					timedOut.add(Integer.valueOf(ping.pingId));
			}
		}
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
