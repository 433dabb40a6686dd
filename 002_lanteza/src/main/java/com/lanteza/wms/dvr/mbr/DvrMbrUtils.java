/*
 * Static helpers that pick and read the time scale used to line up multi-bitrate DVR stores.
 * chooseAlignmentTimeScale falls back to UTC time when any store's time map has packet times that
 * fail to increase strictly. The earliest-store and earliest-entry lookups compare the first audio
 * and first video entries of each manifest on the chosen scale. Throughout, -1 means no usable
 * time, and null stores, manifests and entries are skipped instead of raising errors.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Given set of dvr stores, check to see if the packet values are increasing across all tracks.
	 * Returns UTC time if any store has non-increasing packet times, otherwise packet time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : stores)
		{
			// Null stores are skipped; one failing store is enough to switch to UTC, and later
			// stores cannot switch it back.
			if (store == null)
				continue;

			if (!arePacketTimesIncreasing(store))
			{
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}

	/**
	 * Find the store with the earliest start timecode
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		long earliestTc = -1;
		IDvrStreamStore earliestStore = null;
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;

			long startTc = DvrMbrUtils.getEarliestStartTime(timeScale, store);
			if (startTc == -1)
				continue;

			// The strict comparison keeps the first store in list order on a tie; stores with no
			// usable start time are ignored, and null is returned if none has one.
			if (earliestStore == null || startTc < earliestTc)
			{
				earliestStore = store;
				earliestTc = startTc;
			}
		}

		return earliestStore;
	}

	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry earliestEntry = getEarliestEntry(timeScale, store);
		if (earliestEntry == null)
			return -1;
		return getTimeForScale(timeScale, earliestEntry);

	}

	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;

		DvrManifestEntry earliestEntry = null;
		long earliestTc = -1;

		// Audio is checked first, so on equal times the strict comparison below keeps the audio
		// entry; an entry whose time is -1 on this scale is never chosen.
		if (manifest.hasAudio())
		{
			DvrManifestEntry entry = manifest.getFirstEntry(8);
			if (entry != null)
			{
				long v = getTimeForScale(timeScale, entry);
				if (v != -1)
				{
					earliestEntry = entry;
					earliestTc = v;
				}
			}
		}

		if (manifest.hasVideo())
		{
			DvrManifestEntry entry = manifest.getFirstEntry(9);
			if (entry != null)
			{
				long v = getTimeForScale(timeScale, entry);
				if (v != -1)
				{
					if (earliestEntry == null || v < earliestTc)
					{
						earliestEntry = entry;
					}
				}
			}
		}

		return earliestEntry;
	}

	public static long getTimeForScale(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (entry == null)
			return -1;

		// A null timeScale throws NullPointerException here, as switching on a null enum does in
		// Java.
		switch (timeScale)
		{
			case PACKET_TIME:
				return entry.getPacketStartTime();
			case UTC_TIME:
				return entry.getUtcStartTime();
			case DVR_TIME:
				return entry.getStartTimecode();
		}
		// Reached only for a scale that has no case above.
		return -1;
	}

	/**
	 * Test to see if the packet based times are increasing.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		IDvrTimeMap map = manifest.getTimeMap();
		return isTimeMapIncreasing(map);
	}

	/**
	 * Test if the packet based times in the given time map are increasing
	 */

	private static boolean isTimeMapIncreasing(IDvrTimeMap map)
	{
		if (map == null)
			return true;

		List<TimeMapRecord> arr = map.getTimeMap();
		if (CollectionUtils.isEmpty(arr))
			return true;

		// Fewer than two records cannot show a decrease, so they count as increasing, as do null
		// maps.
		if (arr.size() < 2)
			return true;

		long last = arr.get(0).packetTimecode;
		for (int i = 1, len = arr.size(); i < len; i++)
		{
			long curr = arr.get(i).packetTimecode;
			// Equal values also fail the test: packet times 0, 40, 40 return false at the third
			// record.
			if (curr <= last)
			{
				return false;
			}
			last = curr;
		}
		return true;
	}

}
