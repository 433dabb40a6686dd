package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	/**
	 * Create an empty time map
	 */
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}
   
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;

	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		List<TimeMapRecord> timeMap = new ArrayList<TimeMapRecord>();	
		synchronized (this)
		{
			try
			{		
				for (DvrManifestEntry entry : getRecordedIndexMap().values()) {
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;
						TimeMapRecord timeMapRecord = tme.getTimeMapping();
						timeMap.add(timeMapRecord);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(-59 - 29,""), JSON.substring("", 1033 / 233),contextStr, type), e);
			}
		}
		return timeMap;		
	}
	
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();	
		synchronized (this)
		{
			try
			{		
				for (DvrManifestEntry entry : getRecordedIndexMap().values()) {
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;
						timeMap.add(tme);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 122 / 31),Base64.regionMatches(438 / 73,""), contextStr), e);
			}
		}
		return timeMap;		
	}

	/**
	 * Returns the time map entries starting at startTime.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime)
	{
		List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();	
		synchronized (this)
		{
			try
			{		
				for (DvrManifestEntry entry : getRecordedTimeMapTail(startTime, true).values()) {
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;
						timeMap.add(tme);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 82 - 45),JSON.substring("", 15 - 51), contextStr,type,startTime, e.getMessage()), e);
			}
		}
		return timeMap;		
	}
	
	/**
	 * Returns the time map entries from startTime (inclusive) to endTime (exclusive).
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime, long endTime)
	{
		List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();	
		synchronized (this)
		{
			try
			{		
				for (DvrManifestEntry entry : getRecordedTimeSubMap(startTime, true, endTime, false).values()) {
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;
						timeMap.add(tme);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 649 / 128),JSON.substring("", -43 - -1), contextStr,type,startTime, endTime, e.getMessage()), e);
			}
		}
		return timeMap;		
	}

	@Override
	public long utcToDvr(long utc)
	{
		long dvr = -1;
		long utcc = mapUTCToClosestUTC(utc);
		TimeMapRecord tm = getTimeMappingByUtc(utcc);
		if (tm != null)
		{
			// add the offset to the time map entry starting dvr time.
			long offset = utcc - tm.utcTimecode;
			long dvrStart = tm.dvrTime;
			dvr = dvrStart + offset;		
		}
		return dvr;
	}
	
	public long mapUTCToClosestUTC(long utc)
	{
		long rc = utc;
		TimeMapRecord cTm = null;
		
		List<DvrManifestEntry> entries = getRecordedEntries();
		
		// if the utc time isn't in the map, then find the closest match.  the closest match
		// might be from the previous 'current' time map entry OR it might be from the next 'current' entry OR it might be be equal to  
		// the next entry's utc time if we're still waiting to record its first range
		for (DvrManifestEntry entry : entries) 
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;
				TimeMapRecord nTm = tme.getTimeMapping();
				
				long previousEndUTC = -1;
				if (cTm == null)
				{
					// if the time is less than the first entry, then use it as the closest match
					if (utc <= nTm.getUtcTimecode())
					{
						rc = nTm.getUtcTimecode();
						break;
					}
				}
				else
				{
					previousEndUTC = cTm.utcTimecode + (nTm.getDvrTime() - cTm.getDvrTime());
					
					// incoming time mapped to dvr, so return original time
					if (utc >= cTm.utcTimecode && utc <= previousEndUTC)
					{
						rc = utc;
						break;
					}
					// incoming time is less so use the previous clock (which might be a projection of the previous 'current' time
					else if (utc <= nTm.getUtcTimecode())
					{
						if (utc - previousEndUTC < nTm.getUtcTimecode() - utc)
						{
							rc = previousEndUTC;
						}
						else
						{
							rc = nTm.getUtcTimecode();
						}
						break;
					}
				}
				cTm = nTm;
			}
		}
		return rc;
	}

	@Override
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(time);

		return Long.valueOf(time);
	}

	@Override
	public long ptToDvr(long pt)
	{
		long dvr = -1;

		TimeMapRecord tm = getTimeMappingByPacketTime(pt);
		if (tm != null)
		{
			long offset = pt - tm.packetTimecode;
			long dvrStart = tm.dvrTime;
			dvr = dvrStart + offset;
		}
		return dvr;
	}

	@Override
	public long dvrToUtc(long dvr)
	{
		long utc = -1;

		TimeMapRecord tm = getTimeMappingByDvrTime(dvr);
		if (tm != null)
		{
			long offset = dvr - tm.dvrTime;
			long utcStart = tm.utcTimecode;
			utc = utcStart + offset;
		}
		return utc;
	}

	@Override
	public boolean containsTime(long inTime, IDvrConstants.DvrTimeScale timeScale)
	{
		TimeMapRecord record = getTimeMapping(inTime, timeScale);
		return record != null;
	}

	@Override
	public long dvrToPt(long dvr)
	{
		long pt = -1;

		TimeMapRecord tm = getTimeMappingByDvrTime(dvr);
		if (tm != null)
		{
			long offset = dvr - tm.dvrTime;
			long utcStart = tm.packetTimecode;
			pt = utcStart + offset;
		}
		return pt;
	}	
	
	protected TimeMapRecord getTimeMappingByDvrTime(long dvr)
	{
		DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvr, true);
		if (tme == null)
			return null;

		return tme.getTimeMapping();
	}

	protected TimeMapRecord getTimeMapping(long inTime, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(inTime);
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(inTime);
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(inTime);

		return null;
	}

	protected TimeMapRecord getTimeMappingByPacketTime(long pt)
	{
		TimeMapRecord retObj = null;

		TimeMapRecord cTm = null;

		List<DvrManifestEntry> entries = getRecordedEntries();		
		Collections.reverse(entries);
		
		// if the time isn't on the map, then find the closest match, which might be from the previous 'current' time
		// map entry or it might be from the next 'current' entry
		for (DvrManifestEntry entry : entries) 
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;		
				TimeMapRecord nTm = tme.getTimeMapping();
				if (cTm == null)
				{
					if (nTm.getPacketTimecode() <= pt)
					{
						retObj = nTm;
						break;
					}
				}
				else
				{
					long previousEndPT;
					long timeRange = cTm.getDvrTime() - nTm.getDvrTime();
					previousEndPT = nTm.getPacketTimecode() + timeRange;
					
					if (pt >= nTm.getPacketTimecode() && pt <= previousEndPT)
					{
						retObj = nTm;
						break;
					}				
				}
				cTm = nTm;
			}
		}
		return retObj;
	}

	protected TimeMapRecord getTimeMappingByUtc(long utc)
	{
		TimeMapRecord retObj = null;

		List<DvrManifestEntry> entries = getRecordedEntries();		
		// find the last entry whose utc start is at or before the given time
		for (DvrManifestEntry entry : entries) 
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)entry;		
				TimeMapRecord nTm = tme.getTimeMapping();
				if (utc >= nTm.getUtcTimecode())
				{
					retObj = nTm;
				}
				else
				{
					break;
				}
			}
		}
		return retObj;
	}	
}
