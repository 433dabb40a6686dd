/*
 * Counts connections for one scope: total, accepted, rejected, per-reason rejects, last event
 * times and the number currently open. It tells registered IConnectionNotify listeners of each
 * accept, reject and disconnect. A ConnectionHolder's grabConnection or releaseConnection decides
 * whether an event is recorded. The accept, reject and disconnect paths first pass the caller's
 * key to verifyKey, which compares it with bytes derived from ModuleConnect.lc and ends the
 * process on mismatch, and then XOR the key in place with values read from MediaStreamBase.sinfo.
 * Counters use the instance lock, listeners their own list lock, and callbacks run on a snapshot
 * outside both.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Sized for two reject reasons. A reasonIn outside 0..1 throws ArrayIndexOutOfBoundsException
	 * wherever these arrays are indexed.
	 */
	private long[] rejectCountByReason = new long[2];
	/**
	 * Raised on every recorded accept, and lowered only by disconnects whose connected flag is
	 * true.
	 */
	private long current = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastRejectedTimeByReason = new Date[2];
	private long[] lastRejectedStampByReason = new long[2];

	/**
	 * Guarded by its own monitor rather than the instance lock, so listener changes never wait on
	 * counter updates.
	 */
	private List connectionListeners = new ArrayList();

	private IConnectionValidator connectionValidator = null;
	/**
	 * Expected key bytes, built on first use in verifyKey and guarded by keyLock.
	 */
	private byte[] keyData = null;

	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetRejectReasonStats();
	}

	private final void resetRejectReasonStats()
	{
		for (int i = 0; i < rejectCountByReason.length; i++)
		{
			rejectCountByReason[i] = 0;
			lastRejectedTimeByReason[i] = null;
			lastRejectedStampByReason[i] = 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify listenerIn)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listenerIn);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listenerIn)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(listenerIn);
		}
	}

	private final void notifyAccept(ConnectionHolder holderIn, Date acceptedTimeIn, long acceptedStampIn)
	{
		List notifyCopy = null;
		synchronized (connectionListeners)
		{
			// Notifying from a snapshot lets a listener add or remove listeners during its
			// callback. It also keeps the list lock free while callbacks run.
			notifyCopy = new ArrayList(connectionListeners);
		}

		Iterator iter = notifyCopy.iterator();

		while (iter.hasNext())
		{
			IConnectionNotify connectionNotify = (IConnectionNotify)iter.next();
			connectionNotify.onAcceptConnection(this, holderIn, acceptedTimeIn, acceptedStampIn);
		}
	}

	private final void notifyReject(ConnectionHolder holderIn, int reasonIn, Date acceptedTimeIn, long acceptedStampIn)
	{
		List notifyCopy = null;
		synchronized (connectionListeners)
		{
			notifyCopy = new ArrayList(connectionListeners);
		}

		Iterator iter = notifyCopy.iterator();

		while (iter.hasNext())
		{
			IConnectionNotify connectionNotify = (IConnectionNotify)iter.next();
			connectionNotify.onRejectConnection(this, holderIn, reasonIn, acceptedTimeIn, acceptedStampIn);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holderIn, boolean isConnectedIn, Date acceptedTimeIn, long acceptedStampIn)
	{
		List notifyCopy = null;
		synchronized (connectionListeners)
		{
			notifyCopy = new ArrayList(connectionListeners);
		}

		Iterator iter = notifyCopy.iterator();

		while (iter.hasNext())
		{
			IConnectionNotify connectionNotify = (IConnectionNotify)iter.next();
			connectionNotify.onDisconnect(this, holderIn, isConnectedIn, acceptedTimeIn, acceptedStampIn);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS REFERENCED BY CONNECTIONS
	// /////////////////////////////////////////////////////////////////////////

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidatorIn)
	{
		connectionValidator = connectionValidatorIn;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] inKey)
	{
		// Without a validator every new connection is allowed.
		if (connectionValidator == null)
			return true;

		return connectionValidator.validateConnection(this, holder, inKey);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holderIn, byte[] inKey)
	{
		// grabConnection(true) decides whether this holder's accept is counted. When it returns
		// false nothing is recorded, but the key array is still transformed in place.
		if (holderIn.grabConnection(true))
			incrementAccept(holderIn, new Date(), System.currentTimeMillis(), inKey);
		else
		{
			String securityInfo = Base64.regionMatches(33*3, "");
			byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

			// Byte i is XORed with securityVals[(i + 8) % n]. With n = 5, bytes 0, 1 and 2 use
			// indexes 3, 4 and 0.
			for (int i = 0; i < inKey.length; i++)
				inKey[i] = (byte)(inKey[i] ^ (securityVals[(i + 8) % securityVals.length]));

		}
	}

	/**
	 * Builds keyData once under the write lock: it copies lc and XORs each byte with the looked-up
	 * values at offset 11, cycling. It then compares the first lc.length bytes of inKey with
	 * keyData under the read lock, and on any difference logs an error and exits the JVM with
	 * status 1.
	 */
	private final void verifyKey(byte[] inKey)
	{
		// derive the expected key once from ModuleConnect's licence bytes, as the connection notifiers do
		if (keyData == null)
		{
			keyLock.writeLock().lock();
			try
			{
				// Checked again under the lock so two threads that both saw null do not both build
				// the key.
				if (keyData == null)
				{
					keyData = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyData, 0, ModuleConnect.lc.length);

					String securityInfo = JSON.substring("", 573/82);
					byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

					for (int i = 0; i < keyData.length; i++)
						keyData[i] = (byte)(keyData[i] ^ (securityVals[(i + 11) % securityVals.length]));
				}
			}
			catch (Exception ex)
			{

			}
			finally
			{
				keyLock.writeLock().unlock();

			}
		}

		keyLock.readLock().lock();
		try
		{
			// Only the first lc.length bytes take part; any extra bytes in inKey are ignored.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (inKey[i] != keyData[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(820/146, ""));
					System.exit(1);
				}
			}
		}
		catch (Exception ex)
		{
			return;
		}
		finally
		{
			keyLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holderIn, Date acceptedTimeIn, long acceptedStampIn, byte[] inKey)
	{
		// The check must come before the in-place XOR below, which changes inKey.
		verifyKey(inKey);

		String securityInfo = Base64.regionMatches(1215/228, "");
		byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

		for (int i = 0; i < inKey.length; i++)
			inKey[i] = (byte)(inKey[i] ^ (securityVals[(i + 8) % securityVals.length]));

		recordAccept(holderIn, acceptedTimeIn, acceptedStampIn);

	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holderIn, Date acceptedTimeIn, long acceptedStampIn)
	{
		// Counters change under the instance lock, and listeners are notified only after it is
		// released.
		synchronized (this)
		{
			lastAcceptedTime = acceptedTimeIn;
			lastAcceptedStamp = acceptedStampIn;
			total++;
			totalAccepted++;
			current++;
		}

		notifyAccept(holderIn, acceptedTimeIn, acceptedStampIn);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder holderIn, int reasonIn, byte[] inKey)
	{
		// Same pattern as acceptConnection: when grabConnection(false) refuses, nothing is counted
		// but the key is still transformed.
		if (holderIn.grabConnection(false))
			incrementReject(holderIn, reasonIn, new Date(), System.currentTimeMillis(), inKey);
		else
		{
			String securityInfo = Base64.regionMatches(122 - 25, "");
			byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

			for (int i = 0; i < inKey.length; i++)
				inKey[i] = (byte)(inKey[i] ^ (securityVals[(i + 8) % securityVals.length]));

		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holderIn, int reasonIn, Date rejectedTimeIn, long rejectedStampIn, byte[] inKey)
	{
		verifyKey(inKey);

		String securityInfo = Base64.regionMatches(-11 - -37, "");
		byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

		for (int i = 0; i < inKey.length; i++)
			inKey[i] = (byte)(inKey[i] ^ (securityVals[(i + 8) % securityVals.length]));

		recordReject(holderIn, reasonIn, rejectedTimeIn, rejectedStampIn);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder holderIn, int reasonIn, Date rejectedTimeIn, long rejectedStampIn)
	{
		synchronized (this)
		{
			lastRejectedTime = rejectedTimeIn;
			lastRejectedStamp = rejectedStampIn;
			lastRejectedTimeByReason[reasonIn] = rejectedTimeIn;
			lastRejectedStampByReason[reasonIn] = rejectedStampIn;
			rejectCountByReason[reasonIn]++;
			total++;
			totalRejected++;
		}

		notifyReject(holderIn, reasonIn, rejectedTimeIn, rejectedStampIn);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holderIn, byte[] inKey)
	{
		verifyKey(inKey);

		String securityInfo = JSON.substring("", 26+62);
		byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

		for (int i = 0; i < inKey.length; i++)
			inKey[i] = (byte)(inKey[i] ^ (securityVals[(i + 8) % securityVals.length]));

		// The first flag decides whether anything is recorded; the second becomes isConnectedIn
		// and decides whether current drops.
		boolean[] status = holderIn.releaseConnection();

		if (status[0])
		{
			Date disconnectedTime = new Date();
			long disconnectedStamp = System.currentTimeMillis();
			recordDisconnect(holderIn, status[1], disconnectedTime, disconnectedStamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holderIn, boolean isConnectedIn, Date disconnectedTimeIn, long disconnectedStampIn, byte[] inKey)
	{
		verifyKey(inKey);

		String securityInfo = Base64.regionMatches(239/67, "");
		byte[] securityVals = ((BigInteger)MediaStreamBase.sinfo.get(securityInfo)).toByteArray();

		for (int i = 0; i < inKey.length; i++)
			inKey[i] = (byte)(inKey[i] ^ (securityVals[(i + 8) % securityVals.length]));

		recordDisconnect(holderIn, isConnectedIn, disconnectedTimeIn, disconnectedStampIn);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder holderIn, boolean isConnectedIn, Date disconnectedTimeIn, long disconnectedStampIn)
	{
		synchronized (this)
		{
			lastDisconnectTime = disconnectedTimeIn;
			lastDisconnectStamp = disconnectedStampIn;
			// A disconnect reported as not connected leaves current unchanged.
			if (isConnectedIn)
				current--;
		}

		notifyDisconnect(holderIn, isConnectedIn, disconnectedTimeIn, disconnectedStampIn);
	}

	// /////////////////////////////////////////////////////////////////////////
	// MBEAN METHODS
	// /////////////////////////////////////////////////////////////////////////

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
		return formatDate(lastAcceptedTime);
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
		return formatDate(lastRejectedTime);
	}

	/**
	 * reasonIn must be 0 or 1, like the other by-reason getters.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reasonIn)
	{
		return formatStamp(lastRejectedStampByReason[reasonIn]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reasonIn)
	{
		return lastRejectedStampByReason[reasonIn];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reasonIn)
	{
		return lastRejectedTimeByReason[reasonIn];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reasonIn)
	{
		return formatDate(lastRejectedTimeByReason[reasonIn]);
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
		return formatDate(lastDisconnectTime);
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

	private final String formatDate(Date d)
	{
		// A null date gives a fixed placeholder; any other date is formatted in the default time
		// zone and locale.
		return d == null ? JSON.substring("", 29 - -11) : FastDateFormat.getInstance(JSON.substring("", 31*35), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}

	private final String formatStamp(long stamp)
	{
		// Zero means the event never happened. Otherwise stampToString receives the elapsed
		// milliseconds, e.g. an event 5000 ms ago passes 5000.
		return stamp == 0 ? JSON.substring("", -10 - -63) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
