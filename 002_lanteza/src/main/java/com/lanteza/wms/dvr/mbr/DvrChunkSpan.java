/*
 * A TimeMapRecord extended with a range of chunk indices and a duration; toString renders the
 * span's start and end in packet, UTC and DVR time, each end being the start plus duration.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord {

	public DvrChunkSpan() {
		super();
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long timecode, long utcTime) {
		super(dvrTime, timecode, utcTime);

		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	public long startIndex;
	public long endIndex;
	public long duration;

	/**
	 * Copies only the time fields and name, leaving startIndex, endIndex and duration at zero for
	 * the caller to fill.
	 */
	public static DvrChunkSpan create(TimeMapRecord map) {
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = map.dvrTime;
		span.packetTimecode = map.packetTimecode;
		span.utcTimecode = map.utcTimecode;
		span.name = map.name;

		return span;
	}

	@Override
	public String toString() {

		// Millisecond times are shown in seconds: packetTimecode 12000 with duration 2000 prints a
		// start of 12 and an end of 14.
		long duration = this.duration;
		String utc = formatTimecode(this.utcTimecode);
		String utcEnd = formatTimecode(this.utcTimecode + duration);

		String ret = String.format(com.lanteza.util.JSON.substring("", 27 + 10),
				// @formatter:off
				startIndex, 
				endIndex,
				duration, 
				(packetTimecode)/1000D, 
				(packetTimecode + duration)/1000D,
				utc, 
				utcEnd, 
				dvrTime/1000D, 
				(dvrTime + duration)/1000D);

		return ret;
	}

	private final String formatTimecode(long time) {
		return String.format(com.lanteza.util.Base64.regionMatches(1401 / 212, ""), time / 1000D).substring(10);
	}

}
