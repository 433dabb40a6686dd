package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;

	private String typeStr = Base64.regionMatches(486/140, "vjnh");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		return Base64.regionMatches(40 - -14, "mFLNhrhxlK-1\u000b7!(|g<0:q")+typeStr+Base64.regionMatches(59+110, "%*djk}jd+")+offset+Base64.regionMatches(28-12, "<1aznp,")+size+"}";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
