/*
 * Callback contract for a ping; NetConnection.ping stores it with the ping id and start time.
 */
package com.lanteza.wms.netconnection;

/**
 * Receives the answer to a ping sent over a net connection (success false: timed out).
 */
public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long startTime, int pingId, boolean success);
}
