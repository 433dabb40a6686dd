/*
 * Wraps the header bytes of a live fragment so they can be passed, and replayed by
 * SmoothStreamingRepeaterHolder, apart from the samples.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * The header of a live Smooth Streaming fragment: its moof box followed by the mdat box header.
 */
public class SmoothStreamingFragmentHeader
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
