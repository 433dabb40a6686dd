/*
 * Read-only view a fragment writer uses to get a sample's data, size, decode time, composition
 * offset and frame type.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of a movie fragment.
 */
public interface IMP4MediaPacket
{
	public PacketFragmentList getFragmentList();

	public int getSize();

	public long getTimecode();

	public int getCTTS();

	public int getFrameType();
}
