/*
 * Each callback receives the IMediaStream being created or destroyed.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A module told of the streams created and destroyed in its application instance.
 */
public interface IModuleOnStream
{
	public void onStreamCreate(IMediaStream stream);

	public void onStreamDestroy(IMediaStream stream);
}
