/*
 * An inclusive range of int indices in which -1,-1 marks empty. The two-argument constructor turns
 * a reversed range into a single index, and both intersection and isInRange treat any empty input
 * as empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	
	public boolean isInRange(int index)
	{
		if (this.isEmpty())
			return false;
		else if (index >= startIndex && index <= endIndex)
			return true;
	
		return false;
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		if (endIndex < startIndex)
		{
			// Reassigning the parameter clamps the range, e.g. (7, 3) becomes 7..7.
			endIndex = startIndex;
		}
		this.endIndex = endIndex;
	}

	public static IndexRange intersection(IndexRange range1, IndexRange range2)
	{
		if (range1.isEmpty() || range2.isEmpty())
			return new IndexRange();
		int startIndex = Math.max(range1.getStartIndex(), range2.getStartIndex());
		int endIndex = Math.min(range1.getEndIndex(), range2.getEndIndex());
		// With no overlap, e.g. 0..3 with 5..9, start 5 exceeds end 3, so the result is an empty
		// range.
		if (startIndex > endIndex)
			return new IndexRange();
		
		return new IndexRange(startIndex, endIndex);
	}

	
	public boolean isEmpty()
	{
		// Any negative start counts as empty, so a range like (-1, 5) built by the constructor is
		// empty.
		return startIndex < 0 || startIndex > endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(8 - 37,""), Base64.regionMatches(7 * 39,""), startIndex, endIndex);
	}
}
