/*
 * Mutable sample record that has a setter for each field behind the read-only IMP4MediaPacket
 * view. type has a getter and setter here but is not part of that interface.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * A sample of a movie fragment: its data (as fragments), type (8 audio, 9 video), decode time, composition time offset and
 * frame type (1 key frame).
 */
public class MP4MediaPacket implements IMP4MediaPacket
{
	/**
	 * Starts as an empty list, so getSize works before setFragmentList is called. After
	 * setFragmentList(null), getSize throws NullPointerException.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	private int type = 0;
	private long timecode = 0;
	/**
	 * Composition time offset relative to timecode. 0 when a sample is presented at its decode
	 * time.
	 */
	private int ctts = 0;
	private int frameType = 0;

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	@Override
	public int getSize()
	{
		return fragmentList.size();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	@Override
	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	@Override
	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
}
