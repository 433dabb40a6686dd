/*
 * A HashMap of transcoder definitions by name, plus a concurrency limit.
 * getLiveStreamTranscoderDefs returns the map itself, so definitions are added through it.
 * getLiveStreamTranscoderDef returns null for an unknown name, and containsLiveStreamTranscoderDef
 * tells a missing name from one mapped to null.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * A vhost's live stream transcoder definitions by name, and how many transcodes may run at once
 * (0 or less: no limit).
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Starts at 0, and the setter stores any int without checking it.
	 */
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
