/*
 * Keeps a stream store inside its DVR window. init binds the store and reads its window. Each
 * setCurrentDvrTime call then rereads the window and, when a purge is due, asks the manifest for
 * the entries to purge. It hands those entries to the stream manager, or to the store itself when
 * there is no manager. The fields carry the throttle state between calls, so a time that goes
 * backward does nothing until it passes nextPurgeTime again.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Purges the entries of a stream store that fall out of its DVR window. The store reports its current DVR time after
 * each chunk; at most once per {@link #PURGE_INTERVAL} of DVR time the entries ending before (current time - window)
 * are purged through the stream manager, so that the DVR repeater edges purge them too.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	/**
	 * In the same milliseconds as DVR time, since the window in seconds is scaled by 1000 before
	 * it is subtracted; 10000 thus spaces purges ten seconds of DVR time apart.
	 */
	public static final long PURGE_INTERVAL = 10000L;

	protected IDvrStreamStore streamStore = null;
	protected int dvrWindowSize = 0;						// seconds, 0 for no window
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = -1;			// current DVR time when the last purge ran
	protected long lastPurgeTime = 0;						// DVR time the last purge removed entries before
	protected long nextPurgeTime = 0;						// current DVR time at which the next purge runs

	@Override
	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		if (streamStore != null)
			this.dvrWindowSize = streamStore.getDvrStorageWindowSeconds();
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	@Override
	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;

		// Reread on every call so a change to the store's window takes effect at the next due
		// purge.
		if (streamStore != null)
			dvrWindowSize = streamStore.getDvrStorageWindowSeconds();

		// No purge runs with no window (zero or negative) or before the due time; the first call
		// with a non-negative time always passes, because nextPurgeTime starts at 0.
		if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime)
			return;

		// Example: a 30 second window at DVR time 100000 gives purgeTime 70000.
		long purgeTime = currentDvrTime - (dvrWindowSize * 1000L);
		// Skipped when the cut-off has not moved past the last one, but the throttle below still
		// advances.
		if (purgeTime > lastPurgeTime)
			purge(purgeTime);

		lastDvrTimePurgeOccurred = currentDvrTime;
		nextPurgeTime = currentDvrTime + PURGE_INTERVAL;
	}

	/**
	 * Purges the entries ending before purgeTime.
	 */
	protected void purge(long purgeTime)
	{
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeTime);
		// Set before the empty check, so a cut-off that removes nothing still counts as done and
		// is not asked for again.
		lastPurgeTime = purgeTime;
		if (rangeGroup == null || rangeGroup.isEmpty())
			return;

		try
		{
			// Failures are only logged, and lastPurgeTime stays advanced, so the same cut-off is
			// not retried.
			IDvrStreamManager dvrManager = streamStore.getDvrManager();
			if (dvrManager != null)
				dvrManager.purgeManifestEntries(streamStore.getStreamName(), rangeGroup);
			else
				streamStore.purgeEntries(rangeGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerBase.purge[" + streamStore.getContextStr() + "]: " + rangeGroup + ": " + e.toString(), e);
		}
	}
}
