/*
 * Maps bitrate strings to rendition entries in a LinkedHashMap, so iteration follows media list
 * order, and gives each new entry its position. The map operations are synchronized on the
 * instance. The audio stream name, the audio bitrate and the entry totals are plain fields, set
 * and read without that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth Streaming media list: its video renditions keyed by bitrate in media list order, and the
 * stream and bitrate its audio comes from.
 */
public class SmoothStreamingLivePlaylist
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a bitrate not yet present gets an index, equal to the entry count before insertion:
		// the third distinct bitrate gets 2. Putting an existing bitrate replaces the entry but
		// keeps its place in the order.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * The entry at a position in media list order, or null
	 */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values on each call to reach a position, so the cost grows with the entry
		// count.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Several renditions can share a stream. Each name appears once, in first-seen order,
			// and null names are skipped.
			if (entry.getStreamName() != null && !streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Lists the entries under new bitrates (old bitrate to new), keeping their order.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// A LinkedHashMap key cannot be renamed in place, so a new map is built in the old order.
		// Example: {300 to A, 600 to B} with the map {300 to 350} becomes {350 to A, 600 to B},
		// and A's bitrate becomes 350.
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			String bitrate = bitrateMap.get(item.getKey());
			// Bitrates absent from the map keep their old key.
			if (bitrate == null)
				bitrate = item.getKey();
			item.getValue().setBitrate(bitrate);
			// If two old bitrates map to the same new one, the later entry replaces the earlier
			// one but takes the earlier position.
			newEntries.put(bitrate, item.getValue());
		}
		// The new map is swapped in whole while the lock is held, so synchronized readers never
		// see it half built.
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
