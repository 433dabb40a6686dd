/*
 * Mutable accumulator for one fragment: fragmentId and startTime hold -1 until assigned, duration
 * and size start at 0, and frames collect in the order they are added.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of one track gathered for a fragment (MPEG-DASH segment, Smooth Streaming fragment)
 * that is not written yet.
 */
public class HTTPStreamerPendingFragment
{
	public long fragmentId = -1;
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
}
