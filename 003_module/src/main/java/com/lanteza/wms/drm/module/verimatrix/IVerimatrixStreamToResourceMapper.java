/*
 * A pluggable mapper: call init with the application instance first, then streamToResource once
 * per stream name.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps a stream name to its Verimatrix resource (source id, key positions and rotation).
 */
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName);
}
