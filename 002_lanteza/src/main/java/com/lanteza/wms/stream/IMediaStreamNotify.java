/*
 * Two callbacks, each given only the IMediaStream that was created or destroyed.
 */
package com.lanteza.wms.stream;

/**
 * Listener for the creation and destruction of the streams of a stream map.
 */
public interface IMediaStreamNotify
{
	public void onMediaStreamCreate(IMediaStream stream);

	public void onMediaStreamDestroy(IMediaStream stream);
}
