/*
 * Counts holds on one caster under a private lock. acquire, release, registerPlayer and
 * unregisterPlayer change the counts and call updateIdle, which starts an idle clock when both
 * counts reach zero. Calls to the caster and to the application instance are made after leaving
 * the lock, with the caster read inside it. Once valid is false no caster is created again, unless
 * setValid(true) is called. init must come before the first acquire; otherwise startMediaCaster
 * finds no definition and does nothing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One pulled stream of an application instance: holds its media caster, the locks taken on it
 * (acquire/release) and the players registered to it. The caster is created on the first acquire or
 * player and shut down by the watchdog once nothing has held it for the caster's keep-alive time.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private IMediaCaster mediaCaster = null;
	private int lockCount = 0;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Cleared by shutdown or a watchdog decision. This stops startMediaCaster and makes doWatchdog
	 * report the item as done.
	 */
	private boolean valid = true;
	/**
	 * Time in ms when the item became idle, or -1 while it is held or has players.
	 */
	private long idleStartTime = -1;
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private final IApplicationInstance getAppInstance()
	{
		// Null without a stream map, which also keeps startMediaCaster from creating a caster.
		return streamMap == null ? null : streamMap.getApplicationInstance();
	}

	// creates and starts the media caster if it does not run yet; called with lock held
	private final void startMediaCaster()
	{
		// Returns at once when a caster exists, so repeated acquires share one caster.
		if (mediaCaster != null || !valid)
			return;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || mediaCasterDef == null)
			return;

		// If the factory returns null, mediaCaster stays null and the next acquire or player tries
		// again.
		mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, appInstance, mediaCasterId, streamExt);
		if (mediaCaster != null && appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterCreate(mediaCaster);
	}

	// called with lock held
	private final void updateIdle()
	{
		// The clock starts at the first moment with no lock and no player, and later idle calls
		// leave it alone. Example: a release at t=1000 with keep-alive 5000 makes the watchdog
		// shut the item down from t=6000 on.
		if (lockCount > 0 || players.size() > 0)
			idleStartTime = -1;
		else if (idleStartTime < 0)
			idleStartTime = System.currentTimeMillis();
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
			startMediaCaster();
			updateIdle();
		}
	}

	public void release()
	{
		synchronized(lock)
		{
			// Extra releases are ignored, so the count never drops below zero.
			if (lockCount > 0)
				lockCount--;
			updateIdle();
		}
	}

	/**
	 * Starts the media caster without holding it: the watchdog stops it again after the
	 * keep-alive time unless a player or lock comes.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			// lockCount is not changed, so with no players the item is idle at once and the
			// keep-alive clock starts.
			startMediaCaster();
			updateIdle();
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			// Duplicates are kept out of the list, but the caster's registerPlayer is still called
			// each time.
			if (!players.contains(player))
				players.add(player);
			startMediaCaster();
			updateIdle();
			caster = mediaCaster;
		}

		// Outside the lock. Without a caster the player is only recorded.
		if (caster != null)
		{
			caster.registerPlayer(player);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		boolean removed = false;
		synchronized(lock)
		{
			removed = players.remove(player);
			updateIdle();
			caster = mediaCaster;
		}

		// Only a player that was in the list is passed on, so unregistering twice reaches the
		// caster once.
		if (removed && caster != null)
		{
			caster.unregisterPlayer(player);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	public void reset()
	{
		// getMediaCaster reads the caster under the lock, and the reset runs outside it.
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean isTerminate)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			// Clearing valid and detaching the caster together under the lock stops a concurrent
			// startMediaCaster from creating a new caster. A second shutdown then finds null and
			// does nothing.
			valid = false;
			caster = mediaCaster;
			mediaCaster = null;
		}

		if (caster != null)
		{
			try
			{
				// A failing caster shutdown is logged, and the destroy notification is still sent.
				caster.shutdown(isTerminate);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown["+mediaCasterId+"]: ", e);
			}

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterDestroy(caster);
		}
	}

	/**
	 * Runs the media caster's watchdog, and shuts the item down once it has been idle (no lock, no
	 * player) longer than the caster's keep-alive time.
	 *
	 * @return true if the item is done and should be removed from its map
	 */
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		boolean doShutdown = false;
		synchronized(lock)
		{
			// An item that is already invalid is reported as done without running the caster's
			// watchdog.
			if (!valid)
				return true;

			caster = mediaCaster;
			if (idleStartTime >= 0)
			{
				// A missing definition gives keep-alive 0, and a null caster shuts down
				// regardless, so either one ends an idle item on the next watchdog call.
				long keepAliveTime = mediaCasterDef == null ? 0 : mediaCasterDef.getKeepAliveTime();
				if (caster == null || (System.currentTimeMillis() - idleStartTime) >= keepAliveTime)
				{
					doShutdown = true;
					// Cleared inside the lock so that no acquire can start a caster between this
					// decision and the shutdown below.
					valid = false;
				}
			}
		}

		if (!doShutdown && caster != null)
		{
			try
			{
				// A caster watchdog that returns true shuts the item down too. One that throws
				// leaves the item running.
				doShutdown = caster.doWatchdog();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.doWatchdog["+mediaCasterId+"]: ", e);
			}
		}

		// Runs after leaving the lock, so the caster's shutdown and the notification do not run
		// while it is held.
		if (doShutdown)
			shutdown(false);

		return doShutdown;
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		// Setting true after a shutdown lets the next acquire or player create a new caster.
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
}
