/*
 * Holds one live rendition. SmoothStreamingLivePlaylist sets index when the entry is first
 * inserted and rewrites bitrate when it remaps, while playlistBitrate keeps the media list value
 * untouched by that remap.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live Smooth Streaming media list: its stream, its bitrate (the key it is
 * listed under, which the manifest may remap), the bitrate the media list gives, and its position.
 */
public class SmoothStreamingLivePlaylistEntry
{
	private int index = 0;
	private String bitrate = null;
	private String playlistBitrate = null;
	/**
	 * The numeric bitrate is kept apart from the string key, and remapBitrates does not change it.
	 */
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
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
