/*
 * A mutable holder for the header fragment of a chunk; getHeaderData returns null until
 * setHeaderData is called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header (moof atom and mdat start) written in front of the media of a DVR chunk.
 */
public class DvrChunkHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
