/*
 * A WMSProperties map that also carries the stream name given at construction. No setter is shown,
 * so the name stays as constructed.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The contents of a stream store's main manifest: the name of the stream and its stored properties (can record, can
 * play, encryption, chunk group duration, purge times).
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	private String name = null;

	public DvrManifestHolder(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
