/*
 * Keeps one track's live fragments in a TreeMap sorted by start timecode, so the oldest and newest
 * sit at the ends and nearest matches come from floor and ceiling entries. Fragments arrive
 * through addFragment and leave through trim or clear. Readers ask for the span, the newest start,
 * the latest media info, the manifest time lists and the fragment bytes. Every map access holds
 * the one lock object, which getLock also exposes. Durations set in milliseconds are compared with
 * 100ns timecodes by multiplying by 10000.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The live fragments of one track (8 audio, 9 video, 18 data) of a Smooth Streaming packetizer, keyed
 * by start timecode (100ns units). The list keeps the buffer target duration (milliseconds) and at
 * least the minimum fragment count; the manifest lists the fragments of its window.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private String contextStr = "";

	/**
	 * Milliseconds; trim multiplies by 10000 to compare with timecodes.
	 */
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	/**
	 * trim never goes below this count, and never below one fragment even when the count is zero.
	 */
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with the same start timecode replaces the one already stored.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	/**
	 * Drops the oldest fragments while the ones after them still cover the buffer target duration up to
	 * latestStartTimecode (or this track's newest fragment) and at least the minimum count remains.
	 */
	public void trim(long latestStartTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;

			// A negative value means measure from this track's own newest fragment; any
			// non-negative value, such as another track's newest start, is used as given.
			long refTimecode = latestStartTimecode >= 0 ? latestStartTimecode : fragments.lastKey().longValue();
			// Example: 10000 ms gives 100,000,000 in 100ns units.
			long bufferDuration = smoothBufferTargetDuration * 10000L;
			while (fragments.size() > Math.max(smoothBufferMinFragmentCount, 1))
			{
				// The oldest fragment is dropped only when the next one still starts at least
				// bufferDuration before the reference. Example: 2 s fragments at 0, 2e7 up to
				// 12e7, reference 12e7, 10 s target: 12e7 - 2e7 = 10e7 is not below 10e7, so 0
				// goes; then 12e7 - 4e7 = 8e7 is below, so the loop stops.
				Long secondKey = fragments.higherKey(fragments.firstKey());
				if (secondKey == null || (refTimecode - secondKey.longValue()) < bufferDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	/**
	 * The time the fragments span, from the start of the first to the stop of the last (100ns units)
	 */
	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Measures to the stop of the last fragment, not its start, so a single fragment
			// yields its own length.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	/**
	 * The start timecode of the newest fragment, or -1
	 */
	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	/**
	 * The audio media info of the newest fragment that has one
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// Walks from newest to oldest so the most recent info wins; fragments without info are
			// passed over.
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoAudio() != null)
					return fragment.getMediaInfoAudio();
			}
			return null;
		}
	}

	/**
	 * The video media info of the newest fragment that has one
	 */
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoVideo() != null)
					return fragment.getMediaInfoVideo();
			}
			return null;
		}
	}

	/**
	 * The start of the first fragment, the stop of the last, and the time the last minFragmentCount
	 * fragments span; null if there are no fragments.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long[] ret = new long[3];
			ret[0] = fragments.firstKey().longValue();
			ret[1] = fragments.lastEntry().getValue().getStopTimecode();

			// skip is the number of oldest fragments to pass so that the last minFragmentCount
			// remain. A count of zero or less counts as one; a count above the size gives skip 0,
			// which is the whole span. Example: starts 0, 20, 40, 60, 80, last stop 100,
			// minFragmentCount 2: skip is 3, minStart is 60 and ret[2] is 40.
			int skip = Math.max(fragments.size() - Math.max(minFragmentCount, 1), 0);
			long minStart = ret[0];
			int index = 0;
			for (Long key : fragments.keySet())
			{
				if (index++ == skip)
				{
					minStart = key.longValue();
					break;
				}
			}
			ret[2] = ret[1] - minStart;
			return ret;
		}
	}

	/**
	 * The start and stop timecodes of the fragments that start in the window [startTimecode, stopTimecode),
	 * or of the newest minFragmentCount fragments if the window holds fewer.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			// Copied to a list so the fallback below can pick fragments by position.
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			for (SmoothStreamingFragment fragment : all)
			{
				long start = fragment.getStartTimecode();
				// A negative startTimecode selects every fragment. The window is half open, so a
				// fragment starting exactly at stopTimecode is left out.
				if (startTimecode < 0 || (start >= startTimecode && start < stopTimecode))
					ret.add(new long[]{start, fragment.getStopTimecode()});
			}

			// Falls back only when more fragments exist than the window gave, and then replaces
			// the window's picks with the newest ones. Example: six fragments, one in the window,
			// minFragmentCount 3: the result is the last three.
			if (ret.size() < minFragmentCount && all.size() > ret.size())
			{
				ret.clear();
				for (int i = Math.max(all.size() - minFragmentCount, 0); i < all.size(); i++)
				{
					SmoothStreamingFragment fragment = all.get(i);
					ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
				}
			}
		}
		return ret;
	}

	/**
	 * The bytes of the fragment that starts at timecode, or null. For a FragmentInfo request (info) only
	 * the fragment's moof box: its header without the trailing 8 byte mdat box header.
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean info)
	{
		return getFragmentBytes(timecode, info, 0);
	}

	/**
	 * As getFragmentBytes(timecode, info), also taking the fragment whose start is nearest to timecode
	 * within tolerance milliseconds (key frames of renditions need not line up exactly).
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean info, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			// An exact start match always wins before tolerance is considered.
			fragment = fragments.get(new Long(timecode));
			if (fragment == null && tolerance > 0)
			{
				// Example: tolerance 20 ms gives 200,000. With starts 1,000,000 and 1,400,000 and
				// a request for 1,150,000, the floor is 150,000 away and the ceiling 250,000, so
				// the floor fragment is used.
				long maxDiff = tolerance * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(new Long(timecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(new Long(timecode));
				long floorDiff = floor == null ? Long.MAX_VALUE : timecode - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - timecode;
				// A tie goes to the earlier fragment; a missing side counts as infinitely far
				// away.
				if (floorDiff <= ceilingDiff && floorDiff <= maxDiff)
					fragment = floor.getValue();
				else if (ceilingDiff < floorDiff && ceilingDiff <= maxDiff)
					fragment = ceiling.getValue();
			}
		}

		// Only the lookup holds the lock; the bytes are assembled afterwards from the fragment
		// found.
		if (fragment == null)
			return null;

		PacketFragmentList ret = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		if (info)
		{
			if (parts.size() > 0)
			{
				IPacketFragment header = parts.get(0);
				// Dropping the last 8 bytes leaves just the moof; a header of 8 bytes or less
				// contributes nothing.
				if (header.getLen() > 8)
					ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
			}
		}
		else
			ret.addPacketFragments(fragment.getFragmentList());

		// Start and duration are copied onto the list so the caller gets the fragment's timing
		// with its bytes.
		ret.setStartTime(fragment.getStartTimecode());
		ret.setDuration(fragment.getDuration());

		// An empty result is reported as null, the same as a missing fragment: for example, an
		// info request whose header has no moof bytes, or a fragment with no parts.
		return ret.getFragments().isEmpty() ? null : ret;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
