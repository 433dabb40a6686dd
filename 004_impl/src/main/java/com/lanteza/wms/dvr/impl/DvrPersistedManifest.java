/*
 * A subclass of DvrManifestBase that adds persistence at two points: after base initialization,
 * and after a purge that removed anything.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

/**
 * The manifest of a recordable stream store: every entry added is written through the store's manifest persister,
 * and the main manifest (the store's state) on creation, on refresh and after a purge.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	private static final Class<DvrPersistedManifest> logClass = DvrPersistedManifest.class;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store, persister);
		// A null persister is allowed; the warning is the only sign of it, and initialize then
		// skips writing the main manifest.
		if (persister == null)
			WMSLoggerFactory.getLogger(logClass).warn("DvrPersistedManifest[" + contextStr + "]: no manifest persister, the manifest is kept in memory only");
	}

	/**
	 * Creates the channels and writes the main manifest unless one exists already.
	 */
	@Override
	public void initialize()
	{
		// Runs after super.initialize so the channels exist before the main manifest is written.
		super.initialize();
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = super.purgeEntries(rangeGroup);
		// Refreshes only when entries were actually removed, so a purge that matches nothing
		// leaves the manifest as it was.
		if (!removed.isEmpty())
			refreshManifest();
		return removed;
	}
}
