/*
 * Keeps two sorted maps in step, so each sample has exactly one time and each time exactly one
 * sample. Every method synchronizes on the instance.
 */
package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sample numbers and their times, looked up both ways.
 *
 * @param <S> sample number type
 * @param <T> time type
 */
public class SampleTimeBiMap<S extends Comparable<S>, T extends Comparable<T>>
{
	private TreeMap<S, T> timeBySample = new TreeMap<S, T>();
	private TreeMap<T, S> sampleByTime = new TreeMap<T, S>();

	public SampleTimeBiMap()
	{
	}

	public synchronized void put(S sample, T time)
	{
		// Replacing keeps the pairing one to one. put(5, 100) then put(5, 200) drops time 100, and
		// a later put(6, 200) drops sample 5.
		T oldTime = timeBySample.put(sample, time);
		if (oldTime != null)
			sampleByTime.remove(oldTime);
		S oldSample = sampleByTime.put(time, sample);
		if (oldSample != null && !oldSample.equals(sample))
			timeBySample.remove(oldSample);
	}

	public synchronized T getTime(S sample)
	{
		return timeBySample.get(sample);
	}

	public synchronized S getSample(T time)
	{
		return sampleByTime.get(time);
	}

	/**
	 * The samples whose time is not past the given time, by time.
	 */
	public synchronized SortedMap<T, S> headMapByTime(T time)
	{
		// Returns a copy, so the caller can iterate it without holding the lock while put keeps
		// changing the maps.
		return new TreeMap<T, S>(sampleByTime.headMap(time, true));
	}

	public synchronized T lastTime()
	{
		return sampleByTime.isEmpty() ? null : sampleByTime.lastKey();
	}

	public synchronized int size()
	{
		return timeBySample.size();
	}
}
