/*
 * Passes a null persister to the base, so this manifest has nothing to write through, and it adds
 * no behaviour of its own.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a stream store fed by a DVR repeater origin: its entries come from the origin and are kept in memory
 * only, its chunks are fetched from the origin.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store, null);
	}
}
