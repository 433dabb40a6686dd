/*
 * Holds the settings of one fast play; multiplier, fps and direction are fixed at construction,
 * while the start timecode and its offset read 0 until their setters are called.
 */
package com.lanteza.wms.stream;

/**
 * Settings of fast play (fast forward or rewind) of a file: speed multiplier, frames per second sent,
 * direction, and the timecode play starts from.
 */
public class FastPlaySettings
{
	private double multiplier;
	private double fps;
	private int direction;
	private long startTC = 0;
	private long startTCOffset = 0;

	/**
	 * @param multiplier speed multiplier
	 * @param fps frames per second sent
	 * @param direction 1 forward, -1 backward
	 */
	public FastPlaySettings(double multiplier, double fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	/**
	 * Only the timecode is stored here; the offset is set separately through setStartTCOffset.
	 */
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
