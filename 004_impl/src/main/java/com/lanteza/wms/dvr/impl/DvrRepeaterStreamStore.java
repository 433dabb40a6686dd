/*
 * Stream store for repeated streams that can be played but not recorded. The constructor fixes the
 * capability flags inherited from DvrStreamStoreBase, and the manifest is a DvrRepeaterManifest
 * built over this store. The storage, purge and artifact hooks do nothing. Recording requests
 * never change state; each one logs a warning naming the store's context string and returns false.
 * setIsLive lets callers change the liveness flag that the constructor clears.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	/**
	 * Dvr stream store for repeated streams; it can be played but never records.
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String contextStr)
	{
		// The base constructor runs first, so the flag assignments below override whatever values
		// it leaves in these inherited fields.
		super(streamManager, contextStr);
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	protected void initPurgeController()
	{
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry)
	{
		// Nothing is read from local storage; every manifest entry yields null.
		return null;
	}

	public void createManifest()
	{
		// The new manifest is stored in the inherited field before initialize is called on it.
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}

	protected void initializeStorageSystem()
	{
	}
	
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	public boolean startRecording()
	{
		boolean result = false;
		// Repeater stores cannot record, so the call is refused with a warning carrying the
		// store's context string, and false is returned.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 37 * 35), JSON.substring("", 78 + 108), getContextStr()));
		return result;
	}

	public boolean pauseRecording()
	{
		boolean result = false;
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-1 - -17, ""), Base64.regionMatches(-16 - 33, ""), getContextStr()));
		return result;
	}

	public boolean resumeRecording()
	{
		boolean result = false;
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(41 * 63, ""), JSON.substring("", -35 - -28), getContextStr()));
		return result;
	}

	@Override
	public boolean stopRecording()
	{
		boolean result = false;
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 582 / 93), Base64.regionMatches(47 - 23, ""), getContextStr()));
		return result;
	}

	/**
	 * Entries passed in for removal are ignored, and no storage is touched.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
	}
}
