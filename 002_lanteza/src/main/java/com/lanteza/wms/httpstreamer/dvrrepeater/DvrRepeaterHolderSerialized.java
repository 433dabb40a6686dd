/*
 * Plain holder of public fields with getters. Each block is described by an array, an offset into
 * it and a length, so it can point into a larger buffer.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DvrRepeaterHolder serialized for sending to a DVR repeater edge: a header block and an
 * optional data block, with the holder's timecode and repeater type.
 */
public class DvrRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	/**
	 * Stays null, with doffset and dlen at 0, unless a data block is set.
	 */
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
