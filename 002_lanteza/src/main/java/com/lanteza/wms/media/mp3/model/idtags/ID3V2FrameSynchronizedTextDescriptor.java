/*
 * Immutable pair of a time stamp and its text, set once in the constructor. The value is stored as
 * given, and no unit conversion is done here.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One entry of a synchronised lyrics/text (SYLT) frame: a text and the time stamp it belongs to.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
