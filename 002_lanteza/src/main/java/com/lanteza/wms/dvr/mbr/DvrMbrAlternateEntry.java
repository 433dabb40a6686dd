/*
 * Pairs a manifest entry with the store it came from; toString prints the entry and the store's
 * stream name, or null when store is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry {
	
	public DvrManifestEntry entry;
	public IDvrStreamStore store; 

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store) {
		this.entry = entry;
		this.store = store;
	}
	
	@Override
	public String toString() {
		return String.format(com.lanteza.util.JSON.substring("", -23 - -31), entry, store != null ? store.getStreamName() : null);
	}
}
