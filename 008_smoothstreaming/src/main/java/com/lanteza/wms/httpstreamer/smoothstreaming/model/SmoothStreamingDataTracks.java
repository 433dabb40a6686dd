/*
 * Collects data tracks under a lock supplied from outside, so adding and reading are serialized
 * with the other users of that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of a live Smooth Streaming packetizer, guarded by the packetizer's manifest lock.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void addDataTrack(SmoothStreamingDataTrack dataTrack)
	{
		synchronized(lock)
		{
			dataTracks.add(dataTrack);
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without the lock; the track objects
			// themselves are still shared.
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}
}
