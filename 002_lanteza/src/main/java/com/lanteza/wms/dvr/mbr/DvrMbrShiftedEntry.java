/*
 * Holds a manifest entry from a given store together with a shifted index and a start and stop
 * position, all in public mutable fields.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public String toString()
	{
		// Needs non-null store and entry, since both are dereferenced for the formatted text.
		return String.format(JSON.substring("", 41 * 61), index, start,stop,store.getStreamName(),entry.getManifestRepresentation());
	}
		
}
