/*
 * Named per-host state that a source keeps and announces to listeners.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * State a source keeps per host it reads from (e.g. the pool of HTTP readers of that host).
 */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
	public void setName(String name);
}
