/*
 * Extends IMediaStreamActionNotify, so an implementer must also provide all six of its callbacks.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Stream action listener that is also told of metadata and of raw pauses.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);

	/**
	 * Takes the same arguments as onPause.
	 */
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
