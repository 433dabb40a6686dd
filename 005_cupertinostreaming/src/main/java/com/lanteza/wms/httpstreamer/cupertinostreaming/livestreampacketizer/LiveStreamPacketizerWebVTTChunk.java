/*
 * Keeps one chunk's time span and, per language key, the WebVTT cue set for it. Renditions can be
 * added and read from different threads because both paths lock the map. The other fields are
 * plain values with no lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.HashMap;
import java.util.Map;

/**
 * One WebVTT subtitle chunk of a live HLS stream: the cues of each language for the chunk's time span.
 */
public class LiveStreamPacketizerWebVTTChunk
{
	private int chunkIndex = 0;
	private long startTimecode = -1;
	private long duration = 0;
	/**
	 * One data set per language: adding a language again replaces the earlier set, and
	 * getRendition returns null for a language never added.
	 */
	private Map<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();

	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		// Subtitle chunks have no time based id, so the playlist always uses the index.
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void addRendition(String language, TimedTextWebVTTDataSet dataSet)
	{
		synchronized(renditions)
		{
			renditions.put(language, dataSet);
		}
	}

	public TimedTextWebVTTDataSet getRendition(String language)
	{
		synchronized(renditions)
		{
			return renditions.get(language);
		}
	}
}
