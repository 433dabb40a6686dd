/*
 * Pairs a manifest entry type with an IndexRange of entry indexes and stores both as a fixed
 * 13-byte record. serialize writes version 1, the type, and the start and end indexes. deserialize
 * reads the same four fields and replaces the type and the range. The remaining methods pass range
 * questions on to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange 
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	/**
	 * -1 marks an entry range whose type has not been set.
	 */
	private int			type  = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}

	DvrManifestEntryRange(int type)
	{
		// Both ends are -1 here.
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int rangeStart, int rangeEnd)
	{
		this.type = type;
		// An end below the start is raised to the start, so (5, 3) becomes 5 to 5.
		if (rangeEnd < rangeStart)
			rangeEnd = rangeStart;
		range = new IndexRange(rangeStart, rangeEnd);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}
	
	public void setRange(IndexRange range)
	{
		// Stores the given object itself, so later changes to it affect this range; the
		// end-below-start correction is not applied here.
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	private final void writeRange(DataOutputStream dout)
	{
		try
		{
			dout.writeByte(1);
			dout.writeInt(type);
			dout.writeInt(range.getStartIndex());
			dout.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 71 + 51), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		writeRange(new DataOutputStream(baout));
		return baout.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		readRange(ByteBuffer.wrap(data));
	}
	
	private final void readRange(ByteBuffer buff)
	{
		try
		{
			// The version byte is skipped; writeRange always writes 1.
			buff.get();
			// type is assigned before the indexes are read, so a short buffer can leave a new type
			// paired with the old range.
			type = buff.getInt();
			int start = buff.getInt();
			int end = buff.getInt();
			// Decoded indexes are used as stored, without the end-below-start correction the
			// public constructor applies.
			range = new IndexRange(start, end);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(423 / 108, "") + buff.capacity() + "" + buff.position() + Base64.regionMatches(1315 / 228, ""), e);
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		String ret = String.format(Base64.regionMatches(103 + 28, ""),
				Base64.regionMatches(3 * 11, ""), type, range.getStartIndex(), range.getEndIndex());
		return ret;
	}
}
