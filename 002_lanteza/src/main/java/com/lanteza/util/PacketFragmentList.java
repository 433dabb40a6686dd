/*
 * Collects byte ranges in order and keeps their total length as they are added, so the whole can
 * be sized or flattened without walking the list. Start time and duration are only stored for the
 * caller. Fragments are held by reference, so the list shares the arrays they point into.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of byte ranges that together make one piece of data (a fragment, a frame, an HTTP
 * body), with the start time and duration of the media it holds.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Summed from getLen() only at add time, so a fragment's length must not change after it is
	 * added; toByteArray allocates exactly this many bytes.
	 */
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * The list of fragments itself, for a caller that walks it while the list is not being added to.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total number of bytes of the fragments.
	 */
	public int size()
	{
		return size;
	}

	/**
	 * The bytes of all fragments in one new array.
	 */
	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * The bytes of all fragments in one array; unless forceCopy, a single fragment that is a whole
	 * array is returned without copying.
	 */
	public byte[] toByteArray(boolean forceCopy)
	{
		if (!forceCopy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			byte[] buffer = fragment.getBuffer();
			// Only a fragment that covers a whole array is returned as is; a fragment of bytes 4
			// to 9 of a 10-byte array is copied to a new 6-byte array. An array returned as is
			// stays shared with the fragment.
			if (buffer != null && fragment.getOffset() == 0 && fragment.getLen() == buffer.length)
				return buffer;
		}

		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
