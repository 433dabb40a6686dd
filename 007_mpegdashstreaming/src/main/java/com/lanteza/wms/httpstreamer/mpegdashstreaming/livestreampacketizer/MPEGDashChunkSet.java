/*
 * Stores the chunks of a live DASH stream in three parallel tracks: video, audio and muxed media.
 * Each track is a map sorted by chunk id, plus a second sorted map from chunk start timecode back
 * to id, so a chunk can be found exactly by id or by nearest time. Each track also holds an init
 * segment and a MIME type. trim caps each track by dropping its lowest ids. No method synchronizes
 * internally; callers use the exposed, replaceable lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected final static Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected final static String CLASSNAME = "";

	/**
	 * Keyed by chunk id in ascending order, so firstKey is the oldest chunk and lastKey the
	 * newest.
	 */
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();
	/**
	 * The timecode-to-id index must stay in step with the chunk map: put adds to both and trim
	 * removes from both. When two chunks share a timecode, the later put owns the index entry, and
	 * the earlier chunk can be reached only by id.
	 */
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;
	protected Object lock = new Object();
	/**
	 * These defaults hold until the matching setter is called.
	 */
	protected String videoMimeType = Base64.regionMatches(74 + 84, "");
	protected String audioMimeType = JSON.substring("", 291 / 61);
	protected String mediaMimeType = Base64.regionMatches(89 + 18, "");
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * After a replacement, code synchronized on the old object no longer excludes code
	 * synchronized on the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public void putVideoChunk(Long chunkID, MPEGDashDashChunk chunk)
	{
		// The chunk's own timecode becomes its key in the time index.
		Long chunkTime = new Long(chunk.getTimecode());
		videoChunks.put(chunkID, chunk);
		videoTimeToIndex.put(chunkTime, chunkID);
	}
	
	public void putAudioChunk(Long chunkID, MPEGDashDashChunk chunk)
	{
		Long chunkTime = new Long(chunk.getTimecode());
		audioChunks.put(chunkID, chunk);
		audioTimeToIndex.put(chunkTime, chunkID);
	}
	
	public void putMediaChunk(Long chunkID, MPEGDashDashChunk chunk)
	{
		Long chunkTime = new Long(chunk.getTimecode());
		mediaChunks.put(chunkID, chunk);
		mediaTimeToIndex.put(chunkTime, chunkID);
	}
	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}

	/**
	 * Removes the lowest ids, with their time-index entries, until each track holds at most
	 * maxChunkFiles chunks. For example, with a cap of 3 and video ids 5 to 9, ids 5 and 6 are
	 * removed and 7 to 9 remain. The three tracks are trimmed independently.
	 */
	protected void trim(int maxChunkFiles)
	{

		MPEGDashDashChunk cupertinoChunk = null;
		Long key = null;

		while(videoChunks.size() > maxChunkFiles)
		{
			key = videoChunks.firstKey();
			cupertinoChunk = videoChunks.get(key);
			if (cupertinoChunk != null)
			{
				Long streamTime = new Long(cupertinoChunk.getTimecode());
				this.videoTimeToIndex.remove(streamTime);
				videoChunks.remove(key);
			}
		}
		
		while(audioChunks.size() > maxChunkFiles)
		{
			key = audioChunks.firstKey();
			cupertinoChunk = audioChunks.get(key);
			if (cupertinoChunk != null)
			{
				Long streamTime = new Long(cupertinoChunk.getTimecode());
				this.audioTimeToIndex.remove(streamTime);
				audioChunks.remove(key);
			}
		}

		while(mediaChunks.size() > maxChunkFiles)
		{
			key = mediaChunks.firstKey();
			cupertinoChunk = mediaChunks.get(key);
			if (cupertinoChunk != null)
			{
				Long streamTime = new Long(cupertinoChunk.getTimecode());
				this.mediaTimeToIndex.remove(streamTime);
				mediaChunks.remove(key);
			}
		}
	}
	
	// Returns the chunk whose start time is nearest to timeValue; on a tie the earlier one wins.
	private final MPEGDashDashChunk findClosestChunk(String logStr, TreeMap<Long,Long> chunkTimeToIndex,
			TreeMap<Long, MPEGDashDashChunk> chunkList, long timeValue)
	{
		MPEGDashDashChunk result = null;

		// An empty track yields null. A single chunk is returned whatever timeValue is.
		if (chunkList.size() > 0)
		{
			if (chunkList.size() == 1)
			{
				result = chunkList.get(chunkList.firstKey());
			}
			else
			{
				
				Long timeValueObj = new Long(timeValue);
				
				// tailMap holds start times at or after timeValue, and headMap holds those
				// strictly before it.
				SortedMap<Long,Long> tailMap = chunkTimeToIndex.tailMap(timeValueObj);
				SortedMap<Long,Long> headMap = chunkTimeToIndex.headMap(timeValueObj);
	
				if (!tailMap.isEmpty())
				{
					Long objTime = tailMap.firstKey();
					// An exact match, or nothing earlier, selects the first time at or after
					// timeValue.
					if (objTime != timeValue && !headMap.isEmpty())
					{
						// A tie goes to the earlier chunk. With start times 0, 4000 and 8000 and
						// timeValue 6000, both distances are 2000, so the 4000 chunk is returned.
						if (Math.abs(timeValue - headMap.lastKey()) <= Math.abs(timeValue - objTime))
							result = chunkList.get(chunkTimeToIndex.get(headMap.lastKey()));
						else
							result = chunkList.get(chunkTimeToIndex.get(objTime));
					}
					else
					{
						result = chunkList.get(chunkTimeToIndex.get(objTime));
					}
				}
				else if (!headMap.isEmpty())
				{
					result = chunkList.get(chunkTimeToIndex.get(headMap.lastKey()));
				}
			}
		}
		return result;
	}
	

	public MPEGDashDashChunk getAudioChunkByTime(long timeValue)
	{
		return findClosestChunk(Base64.regionMatches(-64 - 56, ""), audioTimeToIndex, audioChunks,timeValue);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timeValue)
	{
		return findClosestChunk(JSON.substring("", 76 + 15),videoTimeToIndex,videoChunks,timeValue);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long timeValue)
	{
		return findClosestChunk(Base64.regionMatches(33 * 27, ""),mediaTimeToIndex,mediaChunks,timeValue);
	}
	
	public MPEGDashDashChunk getAudioChunk(long chunkId)
	{
		return this.audioChunks.get(new Long(chunkId));
	}

	public MPEGDashDashChunk getVideoChunk(long chunkId)
	{
		return this.videoChunks.get(new Long(chunkId));
	}

	public MPEGDashDashChunk getMediaChunk(long chunkId)
	{
		return this.mediaChunks.get(new Long(chunkId));
	}
	
	/**
	 * The count of the largest track: with video 5, audio 6 and media 0, it returns 6.
	 */
	public int getChunkCount()
	{
		return Math.max(Math.max(this.videoChunks.size(), this.audioChunks.size()),this.mediaChunks.size());
	}

	public int getChunkCountMedia()
	{
		return this.mediaChunks.size();
	}

	public int getChunkCountVideo()
	{
		return this.videoChunks.size();
	}

	public int getChunkCountAudio()
	{
		return this.audioChunks.size();
	}
	
	/**
	 * Returns -1 for an empty track, which matches the packetizer's "no handler" value.
	 */
	public long getVideoChunkIDFirst()
	{
		if (videoChunks.size() > 0)
			return videoChunks.firstKey();
		else
			return -1;
	}

	public long getVideoChunkIDLast()
	{
		if (videoChunks.size() > 0)
			return videoChunks.lastKey();
		else
			return -1;
	}

	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.firstKey();
		else
			return -1;
	}

	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.lastKey();
		else
			return -1;
	}
	
	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size() > 0)
			return audioChunks.firstKey();
		else
			return -1;
	}

	public long getAudioChunkIDLast()
	{
		if (audioChunks.size() > 0)
			return audioChunks.lastKey();
		else
			return -1;
	}
	
	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}

}
