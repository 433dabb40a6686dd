/*
 * Declares operations over a set of DvrPlaylistAlignmentEntry objects keyed by bit rate, where
 * each bit rate can be paired with an IDvrStreamStore. Entries can be fetched by a Long bit rate
 * or by a String form of it. Lookups turn a store index or a reference time into a
 * DvrMbrAlignedEntry or a playlist index. Implementations also report their alignment type, time
 * scale, properties, identifiers and the bit rates above or below a given one.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public int getAlignmentType();
	public IDvrConstants.DvrTimeScale getTimeScale();
	public WMSProperties getProperties();
	
	public Set<Long> getBitRates();
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public void add(DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry);
	public String getId();
	public String getDebugId();
	public int size();
	public DvrPlaylistAlignmentEntry get(String bitRateString);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore highest, long highestIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore referenceStore, long referenceVideoTime);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStreamStore, long index);
	public int getMinimumGapSize();
	public Set<Long> getHigherBitRates(Long bitRate);
	public Set<Long> getLowerBitRates(Long bitRate);
	public void recalculateHighwater();
}
