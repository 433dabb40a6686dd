/*
 * Keeps repeater items keyed by repeater sequence, plus a map from each source chunk sequence to
 * the repeater sequence added with it, so that items can be dropped when the source chunks they
 * follow are purged. The sequence counter and both maps are used under one private lock in every
 * instance method. Callers take a sequence from getNextRepeaterSequence, store items with addItem,
 * read them in order with getRepeaterItems and drop old ones with purgeItems. The two static
 * helpers return the lowest index among ranges or entries whose type is 8 or 9.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;
	
	/**
	 * Next sequence that getNextRepeaterSequence hands out; it starts at 0.
	 */
	public long repeaterSeq = 0;

	// sequence -> holder
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	
	// source chunk sequence -> repeater sequence, so items can be purged based on chunks
	public TreeMap<Long,Long> chunkToRepeaterMap = new TreeMap<Long,Long>();
	
	private Object lock = new Object();
	
	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;
	
	/**
	 * Returns -1 when no items are held, otherwise the highest repeater sequence.
	 */
	public long getRepeaterLastSequence()
	{
		long lastSequence = -1;
		
		synchronized(lock)
		{
			if(!repeaterItems.isEmpty())
			{
				Long lastKey = repeaterItems.lastKey();
				lastSequence = lastKey==null?-1:lastKey;
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * Items are keyed by the holder's own sequence, so adding a holder with an existing sequence
	 * replaces the old one. A negative chunk sequence stores the item without a chunk mapping;
	 * such an item is removed only when a later purge reaches a mapped repeater sequence at or
	 * above its own.
	 */
	public void addItem(long sourceLastChunkSequence, DvrRepeaterHolder holder)
	{
		synchronized(lock)
		{
			long repeaterSequence = holder.getSequence();
			repeaterItems.put(repeaterSequence,	holder);
			
			if(sourceLastChunkSequence >= 0)
			{
				chunkToRepeaterMap.put(sourceLastChunkSequence,	repeaterSequence);
			}
		}
	}
	
	/**
	 * Example: with chunk map {3→10, 5→14, 8→20}, purgeItems(8) selects chunks 3 and 5, takes the
	 * repeater sequence 14 of the last one, removes repeater items 0 through 14 inclusive and the
	 * chunk entries 3 and 5, and keeps 8→20. A negative argument does nothing.
	 */
	public void purgeItems(long sourceChunkSequence)
	{
		if (sourceChunkSequence >= 0)
		{
			synchronized (lock)
			{
				TreeMap<Long, Long> repeaterIdsToPurge = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, sourceChunkSequence,false);
				if (!repeaterIdsToPurge.isEmpty())
				{
					Long lastRepeaterItemId = repeaterIdsToPurge.lastKey();
					Long lastSourceRepeaterSequence = chunkToRepeaterMap.get(lastRepeaterItemId);
					
					for (Long repeaterIdToRemove : TreeMapUtils.subMapCopy(repeaterItems, 0L, true, lastSourceRepeaterSequence,true).keySet())
						repeaterItems.remove(repeaterIdToRemove);
					
					for (Long chunkMapToRemove : repeaterIdsToPurge.keySet())
						chunkToRepeaterMap.remove(chunkMapToRemove);
				}
			}
		}
	}
	
	/**
	 * A negative seq appends every item; otherwise it appends items from seq upward, including seq
	 * itself, in ascending order. Items are appended to the caller's list, not copied out of it.
	 */
	public void getRepeaterItems(List<DvrRepeaterHolder> queue, long seq)
	{
		synchronized(lock)
		{
			if (seq < 0)
			{
				if (debug)
				{
					for(DvrRepeaterHolder vi : repeaterItems.values())
						log(String.format(Base64.regionMatches(50 - -22,""),loggingContext,vi));
				}

				queue.addAll(repeaterItems.values());
			}
			else
			{
				if (repeaterItems.size() > 0)
				{
					SortedMap<Long, DvrRepeaterHolder> repeaterSubMap = repeaterItems.tailMap(seq);
					for (Long repeaterSeq : repeaterSubMap.keySet())
					{
						DvrRepeaterHolder vi = repeaterItems.get(repeaterSeq);
						if (debug)
							log(String.format(JSON.substring("",3 + 76),loggingContext,repeaterSeq,vi));

						queue.add(vi);
					}
				}
			}
		}
	}
	
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}

	/**
	 * Returns the current value and then increments it, so the first call returns 0 and the next
	 * returns 1.
	 */
	public long getNextRepeaterSequence()
	{
		long sequence;
		synchronized(lock)
		{
			sequence = this.repeaterSeq;
			this.repeaterSeq++;
		}
		
		return sequence;
	}
	
	/**
	 * Returns -1 for a null or empty group, or when no range has type 8 or 9.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup rangeGroup)
	{
		if (rangeGroup == null || rangeGroup.isEmpty())
			return -1;
		
		long firstIndex = Long.MAX_VALUE;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			if (range.getType() != 8 && range.getType() != 9)
				continue;
			
			firstIndex = Math.min(firstIndex, range.getStartIndex());
		}
		
		return firstIndex == Long.MAX_VALUE?-1:firstIndex;
	}
	
	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return -1;
		
		long firstIndex = Long.MAX_VALUE;
		for (DvrManifestEntry entry : entries)
		{
			// Null entries are skipped, as are entries of any type other than 8 or 9.
			if (entry == null || (entry.getType() != 8 && entry.getType() != 9))
				continue;
			
			firstIndex = Math.min(firstIndex, entry.index);
		}
		
		return firstIndex == Long.MAX_VALUE?-1:firstIndex;
	}
	
	/**
	 * Writes to standard output when logToSysout is set, otherwise to the class logger at info
	 * level.
	 */
	private final void log(String str)
	{
		if (logToSysout)
			System.out.println(str);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(str);
	}
}
