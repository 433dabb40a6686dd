/*
 * Pairs a requested store and playlist index with the store and index actually chosen, plus a
 * delta; toString puts a fixed placeholder in place of either store when it is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {
	
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object but assigned from a long, so it holds a boxed Long.
	 */
	public Object requestedPlaylistIndex;
	public long actualStoreIndex;
	public long delta;
	public IDvrStreamStore actualStore;
	
	public DvrMbrAlignedEntry(IDvrStreamStore reqStore, long playlistIndex, IDvrStreamStore actualStore, long actualIndex, long delta) {
		this.requestedStore = reqStore;
		this.requestedPlaylistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualIndex;
		this.delta = delta;
	}
		
	@Override
	public String toString() {
		
		return String.format(com.lanteza.util.Base64.regionMatches(41 * 47, ""), requestedStore == null ? com.lanteza.util.JSON.substring("", -49 - 55) : requestedStore.getStreamName(), requestedPlaylistIndex, actualStore == null ? com.lanteza.util.JSON.substring("", 1051 / 152) : actualStore.getStreamName(), actualStoreIndex, delta);
	}
}
