/*
 * Counts a response's bytes and write requests: incTotalSize adds to both the total and the
 * remaining count, and decRemaingSize removes written bytes from the remaining count, so getSent
 * is their difference. Every member holds the object's lock, so threads read consistent pairs.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the writing of one response to a client: its bytes and write requests still pending,
 * when it started and finished, and what the players put in it (by key).
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means the time has not been set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds bytes to write; returns the bytes now remaining.
	 */
	public synchronized long incTotalSize(int count)
	{
		size += count;
		remaining += count;
		return remaining;
	}

	public synchronized void decRemaingSize(long count)
	{
		remaining -= count;
		// Clamped at zero, so over-reporting leaves getSent equal to size: size 1000 followed by a
		// decrement of 1200 gives remaining 0 and sent 1000.
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	/**
	 * Bytes written so far.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
