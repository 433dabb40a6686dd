/*
 * Holds the media caster stream items acquired for one user and gives them back once.
 * lockRepeaterStreams acquires an item for each name under the stream map's write lock and records
 * the non-null ones. unlockRepeaterStreams releases them under the same lock and clears the list.
 * The repeaterStreamsLocked flag, guarded by the list's monitor, makes both calls idempotent: a
 * second lock before an unlock, or an unlock without a lock, does nothing.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the repeater (media caster) streams that an HTTP session or player plays acquired
 * until it unlocks them, so that the media caster is not stopped under the session.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Also serves as the monitor that guards both this list and the flag.
	 */
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lock call and cleared by unlock, even when no item was acquired.
	 */
	private boolean repeaterStreamsLocked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamTypeStr)
	{
		// Wraps the single name in a list so both overloads share one path.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, packetizerName, repeaterName, streamTypeStr);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamTypeStr)
	{
		// Returns before the flag is touched, so after a call with null arguments the object stays
		// unlocked and a later call can still lock.
		if (appInstance == null || streamNames == null)
			return;

		synchronized(repeaterStreamItems)
		{
			if (repeaterStreamsLocked)
				return;
			// The flag is set before any acquire, so if an acquire throws partway, the items
			// already gathered stay recorded and a later unlock still releases them.
			repeaterStreamsLocked = true;

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			// The map's write lock is held across all acquires, so no other user of that lock sees
			// the map between them; finally releases it even when an acquire throws.
			lock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamName, packetizerName, repeaterName, streamTypeStr);
					// A null result is skipped, so the list can hold fewer items than names, and
					// unlock releases only what was acquired.
					if (mediaCasterStreamItem != null)
						repeaterStreamItems.add(mediaCasterStreamItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: ", e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreamItems)
		{
			if (!repeaterStreamsLocked)
				return;
			repeaterStreamsLocked = false;

			// Without an app instance, or with nothing recorded, the list is just cleared and no
			// release is made.
			if (appInstance == null || repeaterStreamItems.size() == 0)
			{
				repeaterStreamItems.clear();
				return;
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			// The releases run under the same write lock that the acquires used.
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
				{
					if (mediaCasterStreamItem != null)
						mediaCasterStreamMap.release(mediaCasterStreamItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: ", e);
			}
			finally
			{
				lock.writeLock().unlock();
				// Clearing in finally empties the list even when a release throws, so a later lock
				// starts fresh.
				repeaterStreamItems.clear();
			}
		}
	}
}
