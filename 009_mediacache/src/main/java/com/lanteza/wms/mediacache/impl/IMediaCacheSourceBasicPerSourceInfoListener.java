/*
 * Callbacks for when a source adds or drops its per-host state.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
}
