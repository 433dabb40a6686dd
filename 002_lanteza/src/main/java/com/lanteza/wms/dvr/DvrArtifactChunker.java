/*
 * Maps a timecode in milliseconds to a chunk group: the start, in seconds, of the fixed-length
 * window that contains it, plus a text identifier built from that start as hours, minutes and
 * seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// Durations of 5 seconds or less are logged and replaced by 600. setChunkGroupDuration
		// does no such check, and a zero set there makes calculateChunkGroupTime throw
		// ArithmeticException.
		if (chunkGroupDuration <= 5) {
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(String.format(Base64.regionMatches(1172 / 169, ""), Integer.valueOf(chunkGroupDuration), 600));
			// Fall back to the default duration
			this.chunkGroupDuration = 600;
		}
	}
	
	@Override
	public String determineChunkGroupIdentifier(long timecode) {

		// Example with duration 600: timecode 5,432,100 ms gives 5400 s, so hours 1, minutes 30
		// and seconds 0. Hours are not wrapped at 24.
		long utcTimeInSecsOfHour = calculateChunkGroupTime(timecode);
		
		long hours = utcTimeInSecsOfHour / 3600L;
		long hourRem = utcTimeInSecsOfHour % 3600L;
		long minutes = hourRem / 60L;
		long secs = hourRem % 60L;

		return String.format(JSON.substring("", 67 + 106), hours, minutes, secs);
	}

	@Override
	public long calculateChunkGroupTime(long timecode) {
		// Integer division floors twice, first from milliseconds to whole seconds and then down to
		// a multiple of the duration; 5432 s with duration 600 gives 9 × 600 = 5400.
		return ((timecode / 1000) / chunkGroupDuration) * chunkGroupDuration; 
	}

	@Override
	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}
	
	@Override
	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
