/*
 * Accumulates audio frames for one PES packet: their fragments, byte size and frame count, and the
 * codec. A value of -1 marks the codec and both times as not yet set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio frames gathered into one PES packet (or one raw audio segment part).
 */
public class CupertinoTransportStreamWaitingAudio
{
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	public int size = 0;
	public int codec = -1;
	public int count = 0;
	public long timecode = -1;		// 90kHz time of the first frame
	public long lastTimecode = -1;	// 90kHz time of the last frame
}
