/*
 * Stores the values read from a track header: identifier, timestamps, duration, layering, volume,
 * dimensions and flag bits. Setting a raw timestamp also rebuilds the matching Date, so the raw
 * and Date getters agree only after that setter has run. Until then each Date field holds the time
 * the object was built, and trackId stays -1.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId runs, so a negative value means no identifier was set.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String type, long size, long offset, long datastart)
	{
		super(type, size, offset, datastart);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom);
	}
	
	/**
	 * Lists the header fields, the identifier, the duration, both converted dates and the
	 * dimensions.
	 */
	public String toString()
	{
		return JSON.substring("", -56) + super.type + Base64.regionMatches(199, "") + super.offset + JSON.substring("", 105) + super.size + Base64.regionMatches(5, "") + trackId + JSON.substring("", 2773) + duration + JSON.substring("", 60) + creationTimeDate + Base64.regionMatches(2331, "") + modificationTimeDate + JSON.substring("", 136) + trackWidth + Base64.regionMatches(11, "") + trackHeight + "";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	/**
	 * Example: a raw value of 2082844860 becomes 60 seconds, or 60000 ms, after the Unix epoch;
	 * values below the offset give times before it.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// seconds between the 1904 QuickTime epoch and the 1970 Unix epoch
		creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each test masks one bit of the flags value. Example: flags of 3 report enabled and in movie,
	 * but not in preview or poster.
	 */
	public boolean isTrackEnabled()
	{
		return ((flags & 0x000001)==1)?true:false;
	}
	
	public boolean isTrackInMovie()
	{
		return ((flags & 0x000002)==2)?true:false;
	}
	
	public boolean isTrackInPreview()
	{
		return ((flags & 0x000004)==4)?true:false;
	}
	
	public boolean isTrackInPoster()
	{
		return ((flags & 0x000008)==8)?true:false;
	}
}
