/*
 * Keeps connection statistics: totals of accepted and rejected connections, a live count, and the
 * time of the last accept, reject and disconnect, each stored both as a Date and as a millisecond
 * stamp. The three update methods change these fields inside a block synchronized on the instance.
 * Every getter is synchronized on the same monitor, so a reader never sees a half-applied update.
 * Rejections are also tracked per reason code in three parallel two-element arrays, and the String
 * getters pass stored values through formatTime and formatStamp.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reason code; all three per-reason arrays have length 2, so reason must be 0 or 1.
	 */
	private long rejectCountsByReason[] = new long[2];
	/**
	 * Live count: it rises on each accept and falls only on disconnects of accepted connections,
	 * so rejections never change it.
	 */
	private long current = 0;
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date rejectTimesByReason[] = new Date[2];
	private long rejectStampsByReason[] = new long[2];
	
	public ConnectionCounterSimple()
	{
		super();
		reset();
	}

	/**
	 * Loops over rejectCountsByReason's length to clear all three per-reason arrays, which relies
	 * on the three having the same length.
	 */
	private final void reset()
	{
		for(int i=0;i<rejectCountsByReason.length;i++)
		{
			rejectCountsByReason[i] = 0;
			rejectTimesByReason[i] = null;
			rejectStampsByReason[i] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder,Date currentTime,long currentStamp)
	{
		synchronized(this)
		{
			lastAcceptedTime = currentTime;
			lastAcceptedStamp = currentStamp;
			// total counts both outcomes: after 2 accepts and 1 reject, total is 3, totalAccepted
			// 2, totalRejected 1 and current 2.
			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder,int reason,Date currentTime,long currentStamp)
	{
		synchronized(this)
		{
			lastRejectedTime = currentTime;
			lastRejectedStamp = currentStamp;
			// A reason outside 0..1 throws ArrayIndexOutOfBoundsException here, after the
			// last-rejected fields above are overwritten but before any counter moves.
			rejectTimesByReason[reason] = currentTime;
			rejectStampsByReason[reason] = currentStamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder,boolean wasAccepted,Date currentTime,long currentStamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = currentTime;
			lastDisconnectStamp = currentStamp;
			// A rejected connection never incremented current, so decrementing for it would push
			// the live count below the real number of connections.
			if (wasAccepted)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(rejectStampsByReason[reason]);
	}
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectStampsByReason[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectTimesByReason[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(rejectTimesByReason[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatTime(Date time)
	{
		// A null Date means no such event has happened yet; a fixed string from JSON.substring is
		// returned instead of a formatted date.
		if (time == null)
			return JSON.substring("", 27 * 19);
		return FastDateFormat.getInstance(JSON.substring("", 51 * 27), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
	}
	
	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened; otherwise the elapsed milliseconds are
		// formatted, so a stamp taken 5000 ms ago passes 5000 to stampToString.
		if (stamp == 0)
			return Base64.regionMatches(27 * 9, "");
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
