/*
 * Keeps one track's repeater holders in arrival order, guarded by a lock the caller supplies and
 * may share with other lists. Adding a holder stamps it with the next sequence number, so an edge
 * can ask for everything from the sequence it last saw. trim then drops a leading run of holders
 * once enough newer fragments exist.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The repeater steps of one track (8 audio, 9 video) of a live Smooth Streaming packetizer, numbered
 * in order, kept for live repeater edges: at least the minimum fragment count and the target duration
 * (milliseconds) of fragments.
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * Every method synchronizes on this object, so it must not be null.
	 */
	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Starts at 0, so the first holder is numbered 0 and the last sequence reads -1 while the list
	 * is empty.
	 */
	private long nextSequence = 0;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized(lock)
		{
			holder.setSequence(nextSequence++);
			items.add(holder);
		}
	}

	/**
	 * Adds the steps numbered sequence and on to destList.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> destList, long sequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getSequence() >= sequence)
					destList.add(holder);
			}
		}
	}

	/**
	 * The number of the newest step, or -1
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return nextSequence - 1;
		}
	}

	/**
	 * Drops the steps before the oldest fragment start that still has to be kept: the newest
	 * minFragmentCount fragments and those starting within targetDuration of latestStartTimecode (or of
	 * the newest fragment start).
	 */
	public void trim(int minFragmentCount, int targetDuration, long latestStartTimecode)
	{
		synchronized(lock)
		{
			TreeSet<Long> fragmentStarts = new TreeSet<Long>();
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
					fragmentStarts.add(new Long(holder.getStartTime()));
			}
			// Nothing is dropped while there are no more fragment starts than
			// max(minFragmentCount, 1), so at least one fragment always stays.
			if (fragmentStarts.size() <= Math.max(minFragmentCount, 1))
				return;

			long refTimecode = latestStartTimecode >= 0 ? latestStartTimecode : fragmentStarts.last().longValue();
			// Example: a targetDuration of 2000 ms gives 20,000,000, in the units that start times
			// are compared in.
			long keepDuration = targetDuration * 10000L;

			long keepFrom = fragmentStarts.last().longValue();
			int kept = 0;
			// Example, walking from the newest start: with starts 0, 20M, 40M and 60M,
			// minFragmentCount 2, keepDuration 20M and a reference of 60M, the walk keeps 60M and
			// 40M. 20M is 40M older than the reference, which ends the walk, so keepFrom is 40M.
			for (Long start : fragmentStarts.descendingSet())
			{
				if (kept >= minFragmentCount && (refTimecode - start.longValue()) > keepDuration)
					break;
				keepFrom = start.longValue();
				kept++;
			}

			int firstKeptIndex = -1;
			for (int i = 0; i < items.size(); i++)
			{
				SmoothStreamingRepeaterHolder holder = items.get(i);
				if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT && holder.getStartTime() == keepFrom)
				{
					firstKeptIndex = i;
					break;
				}
			}
			// Index 0 leaves nothing to drop before it, and -1 (no matching holder) leaves the
			// list unchanged.
			if (firstKeptIndex > 0)
				items.subList(0, firstKeptIndex).clear();
		}
	}
}
