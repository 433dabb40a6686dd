/*
 * Holds a list of typed index ranges, answers whether a (type, index) pair falls in any of them,
 * and converts the list to and from bytes. The byte layout is a version byte, the range count,
 * then each range's own serialized bytes behind an int length. Mutation, lookup, writing and
 * reading run in methods synchronized on the group.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;
	
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * Only ranges with a matching type are asked, and the first one that contains the index ends
	 * the scan, so overlapping ranges do no harm.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		for (DvrManifestEntryRange range: ranges)
		{
			if (range.getType() == type)
			{
				if (range.isInRange(index))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A group with no ranges and a group whose ranges all report empty both count as empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;
		
		for (DvrManifestEntryRange range: ranges)
		{
			if (!range.isEmpty())
			{
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Example: ranges of 10 and 12 bytes give 1 + 4 + (4 + 10) + (4 + 12) = 35 bytes. A write
	 * failure is logged and not rethrown, so serialize may return a truncated array.
	 */
	private final synchronized void writeRanges(DataOutputStream out)
	{
		try
		{
			out.writeByte(0x01);
			out.writeInt(ranges.size());
			for (DvrManifestEntryRange range: ranges)
			{
				byte[] rangeBytes = range.serialize();
				out.writeInt(rangeBytes.length);
				out.write(rangeBytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 55 * 3), e);
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeRanges(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] buf)
	{
		ByteBuffer buffer = ByteBuffer.wrap(buf);
		readRanges(buffer);
	}

	/**
	 * Decoded ranges are appended without clearing the list. A range length of zero or below is
	 * skipped. A short buffer throws, and the exception is logged with the buffer's capacity and
	 * position, while the ranges read before it stay in the list.
	 */
	private final synchronized void readRanges(ByteBuffer buffer)
	{
		try
		{
			// version byte, not used
			buffer.get();
			int rangeCount = buffer.getInt();
			if (rangeCount > 0)
			{
				for (int i = 0; i < rangeCount; i++)
				{
					int rangeSize = buffer.getInt();
					if (rangeSize > 0)
					{
						byte[] rangeBytes = new byte[rangeSize];
						buffer.get(rangeBytes, 0, rangeSize);
						
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rangeBytes);
						ranges.add(range);
					}
				}
			}
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 427 / 62) + buffer.capacity() + "" + buffer.position() + JSON.substring("", 33 * 9), e);
		}
	}
	
	@Override
	public String toString()
	{
		String outStr = "";
		
		for (DvrManifestEntryRange range: ranges)
		{
			outStr += String.format(Base64.regionMatches(29 * 41, ""), range.getType(), range.getStartIndex(), range.getEndIndex());	
		}
		
		outStr += "";
		
		return String.format(Base64.regionMatches(859 / 226, ""), outStr);
	}
}
