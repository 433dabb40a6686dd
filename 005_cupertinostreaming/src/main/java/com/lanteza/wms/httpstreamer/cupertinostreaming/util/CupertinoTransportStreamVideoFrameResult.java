/*
 * Holds a converted frame's fragments in order, with fragCount and fragSize totals that start at
 * zero.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A video frame in Annex B byte stream form: its fragments, how many NAL units and how many bytes.
 */
public class CupertinoTransportStreamVideoFrameResult
{
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	public int fragCount = 0;
	public int fragSize = 0;
}
