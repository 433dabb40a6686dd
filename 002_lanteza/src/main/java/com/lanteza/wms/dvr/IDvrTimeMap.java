/*
 * Extends the channel manifest with conversions between three time scales: DVR time, UTC time and
 * packet time (pt). toDvr picks its conversion from a DvrTimeScale, and containsTime tests a time
 * given in any of those scales.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Maps the DVR time line to packet and UTC time: one record for each time the packet time line restarted.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public long utcToDvr(long utc);
	public long ptToDvr(long pt);
	public long dvrToUtc(long dvr);
	public long dvrToPt(long dvr);
	public boolean containsTime(long inTime, IDvrConstants.DvrTimeScale timeScale);
}
