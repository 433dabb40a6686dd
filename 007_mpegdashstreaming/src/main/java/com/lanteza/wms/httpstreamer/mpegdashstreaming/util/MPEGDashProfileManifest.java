/*
 * Holds one manifest text, which is null until setManifest is called; it is plain mutable storage
 * with no checks, so callers must handle the null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * An MPD manifest built for one DASH profile, its text still holding the placeholders
 * (host, application, stream, session...) that the adapter fills per request.
 */
public class MPEGDashProfileManifest
{
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
