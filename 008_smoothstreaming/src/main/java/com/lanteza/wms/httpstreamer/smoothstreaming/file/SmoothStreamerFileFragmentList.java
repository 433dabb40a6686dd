/*
 * Pairs the bytes a file reader produced for one fragment with a flag saying whether filling it
 * completed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/**
 * An on-demand Smooth Streaming fragment read from a file (moof and mdat bytes), and whether the
 * reader got all of its samples.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * Defaults to true, so the fragment counts as complete unless the flag is cleared.
	 */
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
