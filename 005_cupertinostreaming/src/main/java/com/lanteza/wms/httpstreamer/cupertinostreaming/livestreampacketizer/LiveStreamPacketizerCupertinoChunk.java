/*
 * Holds one chunk as an ordered list of byte blocks, plus the facts a playlist and a chunk writer
 * need about it. size is the sum of the block lengths and is kept by addBlock, insertBlock and
 * setBlockList; dataSize is a separate counter fed only through incDataSize. The media counters
 * and the first and last timecodes grow as packets are added. Duration, cacheability, fill
 * success, codec info and the encryption fields are plain values set from outside. The playlist id
 * is the assigned time based id when there is one, else the chunk index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One HLS chunk (media segment): its blocks of bytes, timing, what it holds and how it is encrypted.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Position given at construction; the playlist falls back to it when no time based id is
	 * assigned.
	 */
	private int chunkIndex = 0;
	/**
	 * -1 means no id is assigned; getChunkIndexForPlaylist tests for >= 0, so 0 is a valid
	 * assigned id.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private int dataSize = 0;

	/**
	 * -1 until a start is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private int streamMode = 1;
	/**
	 * Starts true; only setFillSuccessful changes it.
	 */
	private boolean fillSuccessful = true;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long firstAudioTimecode = -1;
	private long lastAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private long lastVideoTimecode = -1;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Only setNewCodecInfo changes it.
	 */
	private boolean newCodecInfo = false;

	/**
	 * The encryption fields are only stored here; nothing in the class reads them to change the
	 * blocks.
	 */
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * @return the chunk id a chunk id handler assigned from the chunk's time, -1 if none
	 */
	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/**
	 * @return the id the playlist names the chunk by: the assigned id if there is one, else its index
	 */
	public long getChunkIndexForPlaylist()
	{
		// Example: index 7 with chunkIndexByTime -1 gives 7; with 3600 assigned it gives 3600.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		// Keeps size equal to the sum of block lengths: a 12 byte block added to a 376 byte chunk
		// makes 388.
		size += len;
	}

	public void insertBlock(int position, byte[] buffer, int offset, int len)
	{
		// position follows List.add(int, E): 0 puts the block in front, and an index past the end
		// throws IndexOutOfBoundsException before size changes.
		blockList.add(position, new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		// The list itself is returned, so blocks added through it are not counted in size until
		// setBlockList recounts.
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		// size is recounted from the new list rather than carried over, so it matches the blocks
		// that list holds.
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int val)
	{
		// Independent of size and the block list; only this method changes it.
		this.dataSize += val;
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

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	// the audio and video timecode range the chunk covers
	public void newAudioTimecode(long timecode)
	{
		// first is the smallest and last the largest timecode seen, so out of order packets still
		// widen the range: 100, 80, 120 give first 80 and last 120. A negative firstAudioTimecode
		// counts as unset.
		if (firstAudioTimecode < 0 || timecode < firstAudioTimecode)
			firstAudioTimecode = timecode;
		if (timecode > lastAudioTimecode)
			lastAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		// Same rule as for audio.
		if (firstVideoTimecode < 0 || timecode < firstVideoTimecode)
			firstVideoTimecode = timecode;
		if (timecode > lastVideoTimecode)
			lastVideoTimecode = timecode;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
