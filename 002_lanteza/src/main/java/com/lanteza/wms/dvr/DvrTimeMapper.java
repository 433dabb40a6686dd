/*
 * Holds one linear mapping from packet time to DVR time, set by setMapping and read by
 * getDvrTime(packetTime). Every method synchronizes on the mapper, so a remap and a read never
 * interleave.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the packet time of a recorded stream onto its DVR time line: a packet time and the DVR time it starts at.
 * Each time the packet time line jumps, the store sets a new mapping. After a reset, the DVR time given is a floor:
 * the first packet time that would map below it starts a new mapping at that DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;
	/**
	 * -1 means no floor is pending; setMapping always clears it.
	 */
	private long nextDvrTime = -1;

	public DvrTimeMapper(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.nextDvrTime = -1;
	}

	/**
	 * @return the DVR time of the current mapping
	 */
	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return the packet time of the current mapping
	 */
	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * @return the DVR time of the given packet time
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		long time = this.dvrTime + (packetTime - this.packetTime);
		// Example: mapping DVR 5000 at packet 1000 with floor 9000; packet 3000 gives 7000, which
		// is below the floor, so the mapping becomes DVR 9000 at packet 3000 and 9000 is returned.
		// A time at or above the floor keeps the old mapping, and the floor stays pending.
		if (nextDvrTime >= 0 && time < nextDvrTime)
		{
			setMapping(nextDvrTime, packetTime);
			time = this.dvrTime;
		}
		return time;
	}

	/**
	 * Sets the DVR time that recording continues from after a reset.
	 */
	public synchronized void resetNextDvrTime(long dvrTime)
	{
		this.nextDvrTime = dvrTime;
	}

	@Override
	public synchronized String toString()
	{
		return "DvrTimeMapper{dvrTime:" + dvrTime + ", packetTime:" + packetTime + ", nextDvrTime:" + nextDvrTime + "}";
	}
}
