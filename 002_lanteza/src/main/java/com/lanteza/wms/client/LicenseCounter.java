/*
 * Counts connections with the same statistics fields as a plain counter, but checks a license key
 * on each recording path and notifies registered listeners after each change. Callers start with
 * acceptConnection or rejectConnection, which ask the LicenseHolder to grab a connection, and end
 * with disconnect or decrement. Each recording path first runs verifyLicense on the given key,
 * then XORs the key array in place with a key looked up in MediaStreamBase.sinfo. It then updates
 * the statistics under the instance monitor and notifies listeners outside that monitor. The
 * expected license bytes are derived once and shared under licenseLock, and an optional
 * ILicenseValidator decides whether a new connection is allowed.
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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountsByReason[] = new long[2];
	private long current = 0;
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date rejectTimesByReason[] = new Date[2];
	private long rejectStampsByReason[] = new long[2];

	/**
	 * When null, validateNewConnection allows every connection.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor, separate from the counter's, so registering a listener never
	 * waits for a statistics update.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();

	/**
	 * Filled lazily by verifyLicense as a copy of ModuleConnect.lc XORed with a key from sinfo;
	 * written under licenseLock's write lock and read under its read lock.
	 */
	private byte[] expectedLicense = null;
	private WMSReentrantReadWriteLock licenseLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		reset();
	}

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
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder,byte licenseKey[])
	{
		// With no validator set, every new connection is allowed; otherwise the validator's answer
		// is returned unchanged.
		if (licenseValidator==null)
			return true;
		return licenseValidator.validateLicense(this, licenseHolder, licenseKey);
	}
	
	@NoMBean
	public void acceptConnection(final LicenseHolder holder, byte[] licenseKey)
	{
		// grabConnection(true) decides whether this holder may be counted; only then is the accept
		// verified, recorded and broadcast.
		boolean success = holder.grabConnection(true);
		if (success)
			incrementAccept(holder,new Date(),System.currentTimeMillis(),licenseKey);
		else
		{
			// When the holder refuses, the key is still XORed in place but not verified, and no
			// statistics change, so the caller's array is altered on both paths.
			byte skey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(47 * 23, ""))).toByteArray();
			// Key byte i is combined with skey byte (i+8) mod the skey length: with a 4-byte key
			// and a 3-byte skey, bytes 0..3 use skey indexes 2, 0, 1, 2.
			for(int i=0;i<licenseKey.length;i++)
				licenseKey[i] ^= skey[(i+8) % skey.length];
		}
	}
	
	// Lazily derives the expected key once, then terminates the process if the given key does not match it.
	private final void verifyLicense(byte licenseKey[])
	{
		// Double-checked initialization: the unlocked null test skips the write lock after the
		// first derivation, and the second test inside the lock keeps two racing threads from
		// deriving the bytes twice.
		if (expectedLicense == null)
		{
			licenseLock.writeLock().lock();
			try
			{
				if (expectedLicense == null) {
					expectedLicense = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedLicense, 0, ModuleConnect.lc.length);
					byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 10 + 3))).toByteArray();
					// Same XOR scheme as the callers, but offset by 11 instead of 8, so byte 0
					// uses skey[11 % skey.length].
					for (int i = 0; i < expectedLicense.length; i++)
						expectedLicense[i] ^= skey[(i + 11) % skey.length];
				}
			}
			catch(Exception e){}
			finally{licenseLock.writeLock().unlock();}
		}

		licenseLock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes are compared, so extra bytes in
			// licenseKey are ignored; a mismatch logs both bytes and ends the JVM with status 1.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (licenseKey[i] != expectedLicense[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 21 * 11)+licenseKey[i]+""+expectedLicense[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{licenseLock.readLock().unlock();}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder holder,Date currentTime,long currentStamp,byte licenseKey[])
	{
		// Verification must come before the XOR below, because the XOR rewrites the caller's array
		// and the check compares the bytes as they were passed in.
		verifyLicense(licenseKey);
		byte skey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(41 + 17, ""))).toByteArray();
		for(int i=0;i<licenseKey.length;i++)
			licenseKey[i] ^= skey[(i+8) % skey.length];

		recordAccept(holder,currentTime,currentStamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder holder,Date currentTime,long currentStamp)
	{
		// Counters change under the instance monitor, but notifyAccept runs after the block exits,
		// so listeners are called without holding it.
		synchronized(this)
		{
			lastAcceptedTime = currentTime;
			lastAcceptedStamp = currentStamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(holder,currentTime,currentStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder holder,int reason,byte licenseKey[])
	{
		boolean success = holder.grabConnection(false);
		// As with accepts, a refused grab only XORs the key; no verification, counting or
		// notification happens.
		if (success)
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(),licenseKey);
		else
		{
			byte skey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 42 - -60))).toByteArray();
			for(int i=0;i<licenseKey.length;i++)
				licenseKey[i] ^= skey[(i+8) % skey.length];
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder holder,int reason,Date currentTime,long currentStamp,byte licenseKey[])
	{
		verifyLicense(licenseKey);

		byte skey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 16 + 69))).toByteArray();
		for(int i=0;i<licenseKey.length;i++)
			licenseKey[i] ^= skey[(i+8) % skey.length];
		recordReject(holder, reason, currentTime, currentStamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder holder,int reason,Date currentTime,long currentStamp)
	{
		synchronized(this)
		{
			lastRejectedTime = currentTime;
			lastRejectedStamp = currentStamp;
			// reason must be 0 or 1, the length of the per-reason arrays; other values throw after
			// the last-rejected fields are set but before counters and listeners.
			rejectTimesByReason[reason] = currentTime;
			rejectStampsByReason[reason] = currentStamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}
		notifyReject(holder,reason,currentTime,currentStamp);
	}

	@NoMBean
    public void disconnect(LicenseHolder holder,byte licenseKey[])
    {
    	verifyLicense(licenseKey);
    	byte skey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(492 / 85, ""))).toByteArray();
    	for(int i=0;i<licenseKey.length;i++)
    		licenseKey[i] ^= skey[(i+8) % skey.length];
    	
    	// rel[0] reports whether the holder actually released a connection, and rel[1] is passed
    	// on as wasAccepted; when rel[0] is false nothing is recorded or notified.
    	boolean[] rel = holder.releaseConnection();
    	if (rel[0])
    	{
    		Date currentTime = new Date();
    		long currentStamp = System.currentTimeMillis();
			recordDisconnect(holder, rel[1], currentTime, currentStamp);
    	}
    }
	
	@NoMBean
	public void decrement(LicenseHolder holder,boolean wasAccepted,Date currentTime,long currentStamp,byte licenseKey[])
	{
		// Unlike disconnect, this path records the event whatever the holder's state, using the
		// caller's time, stamp and wasAccepted.
		verifyLicense(licenseKey);
        byte skey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 22 + 36))).toByteArray();
        for(int i=0;i<licenseKey.length;i++)
            licenseKey[i] ^= skey[(i+8) % skey.length];
        
		recordDisconnect(holder, wasAccepted, currentTime, currentStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder holder,boolean wasAccepted,Date currentTime,long currentStamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = currentTime;
			lastDisconnectStamp = currentStamp;
			// Only accepted connections were added to current, so only they are subtracted.
			if (wasAccepted)
				current--;
		}
		notifyDisconnect(holder,wasAccepted,currentTime,currentStamp);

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
		// A null Date means no such event has happened yet and yields a fixed string instead of a
		// formatted date.
		if (time == null)
			return Base64.regionMatches(5 * 13, "");
		return FastDateFormat.getInstance(JSON.substring("", -64 - 23), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
	}
	
	private final String formatStamp(long stamp)
	{
		// A zero stamp means no such event yet; otherwise the time since the stamp is formatted,
		// so a stamp taken 5000 ms ago passes 5000.
		if (stamp == 0)
			return Base64.regionMatches(-10 - -13, "");
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType() {
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	private final void notifyAccept(LicenseHolder holder,Date currentTime,long currentStamp)
	{
		List<ILicenseNotify> _licenseListeners = null;
		synchronized (licenseListeners)
		{
			// The snapshot is copied under the list's lock and iterated outside it, so a listener
			// can add or remove listeners during its callback without a
			// ConcurrentModificationException.
			_licenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify listener : _licenseListeners)
		{
			listener.onAcceptLicense(this,holder,currentTime,currentStamp);
		}
	}

	private final void notifyReject(LicenseHolder holder,int reason,Date currentTime,long currentStamp)
	{
		List<ILicenseNotify> _licenseListeners = null;
		synchronized (licenseListeners)
		{
			// Same snapshot pattern as notifyAccept, so reject listeners also run without the list
			// lock held.
			_licenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify listener : _licenseListeners)
		{
			listener.onRejectLicense(this,holder,reason,currentTime,currentStamp);
		}
	}
	
	private final void notifyDisconnect(LicenseHolder holder,boolean wasAccepted,Date currentTime,long currentStamp)
	{
		List<ILicenseNotify> _licenseListeners = null;
		synchronized (licenseListeners)
		{
			// Same snapshot pattern, so disconnect listeners run holding neither the list lock nor
			// the counter's monitor.
			_licenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify listener : _licenseListeners)
		{
			listener.onDisconnect(this,holder,wasAccepted,currentTime,currentStamp);
		}
	}

}
