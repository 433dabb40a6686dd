/*
 * Builds a DvrManifestBase with both constructor arguments null and initializes it at once, so it
 * is ready to use on its own.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest with no store behind it: one read from storage or received from a DVR repeater, before it is imported
 * into a store's manifest.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null, null);
		initialize();
	}
}
