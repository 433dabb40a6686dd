/*
 * Collects, for one rendition identifier, an ordered list of chunk spans, a sorted set of gaps and
 * a bitrate, and merges spans and gaps into one time-ordered sequence. Spans keep insertion order,
 * so callers must add them already sorted by start time. The merge also relies on the gap set
 * iterating in start-time order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of one stream store (rendition) of a multi-bitrate alignment: its runs of chunks on one time line
 * ({@link DvrChunkSpan}, in order) and the gaps ({@link DvrSpanGap}) found between and around them.
 */
public class DvrChunkSpans
{
	public String identifier;
	public List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * Because this is a TreeSet, order and duplicate handling come from DvrSpanGap's own
	 * comparison, and of two gaps that compare equal only the first added is kept.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Boxed so setBitrate may store null; getBitrate then reads 0.
	 */
	private Long bitrate = Long.valueOf(0);

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller alter this object; getGaps
	 * does the same.
	 */
	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public long getBitrate()
	{
		return bitrate == null ? 0 : bitrate.longValue();
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the spans and gaps together, in the order of their start times in the given time scale
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		// Two-way merge: for each span in list order, every gap starting strictly earlier is
		// emitted first, so a gap starting at the same time as a span comes after it. Example:
		// spans at 0 and 100 with gaps at 50 and 100 give span 0, gap 50, span 100, gap 100.
		List<Object> items = new ArrayList<Object>(spans.size() + gaps.size());
		Iterator<DvrSpanGap> gapIterator = gaps.iterator();
		DvrSpanGap gap = gapIterator.hasNext() ? gapIterator.next() : null;

		for (DvrChunkSpan span : spans)
		{
			long spanStart = getStartTime(span, timeScale);
			while (gap != null && gap.startTime < spanStart)
			{
				items.add(gap);
				gap = gapIterator.hasNext() ? gapIterator.next() : null;
			}
			items.add(span);
		}

		// Appends gaps that start after the last span, or all gaps when there are no spans.
		while (gap != null)
		{
			items.add(gap);
			gap = gapIterator.hasNext() ? gapIterator.next() : null;
		}
		return items;
	}

	/**
	 * Packet and UTC scales pick their timecodes; any other scale, null included, falls back to
	 * dvrTime.
	 */
	private static long getStartTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans{" + identifier + ", bitrate:" + bitrate + ", spans:" + spans.size() + ", gaps:" + gaps.size() + "}";
	}
}
