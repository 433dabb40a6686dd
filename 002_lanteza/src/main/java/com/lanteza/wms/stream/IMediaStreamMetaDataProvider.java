package com.lanteza.wms.stream;

import java.util.List;

/**
 * Provides the metadata packets that a player must be sent when it starts to play a live stream.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * Adds to packets the metadata packets in force at the absolute timecode.
	 *
	 * @param packets list of AMFPacket to add to
	 * @param timecode absolute timecode where play starts
	 */
	public void onStreamStart(List packets, long timecode);
}
