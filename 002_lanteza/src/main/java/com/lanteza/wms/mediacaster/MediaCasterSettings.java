/*
 * Mutable holder for two vhost settings.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * The vhost's settings for the outgoing connections of its media casters.
 */
public class MediaCasterSettings
{
	/**
	 * Defaults to 32, and the setter accepts any value unchecked.
	 */
	private int mediaCasterProcessorCount = 32;
	/**
	 * Created here and never replaced, so callers change it through the getter.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
