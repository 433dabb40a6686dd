/*
 * Checks that the DASH chunk set maps a requested time to the nearest stored video chunk and that
 * trimming drops the oldest chunks first. The helper builds 2000 ms chunks, so chunk id n starts
 * at n * 2000 ms and ends where chunk n + 1 begins.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The live DASH segment store the manifest and $Time$ segment requests rest on (the live packetizer's
 * init and the ISO-BMFF box writer are spoiled by hidden strings).
 */
public class MPEGDashChunkSetTest
{
	/**
	 * Builds a chunk with the given id that starts at timecode and lasts 2000; the first
	 * constructor argument is always 1 here.
	 */
	static MPEGDashDashChunk chunk(long id, long timecode)
	{
		MPEGDashDashChunk chunk = new MPEGDashDashChunk(1, id);
		chunk.setTimecode(timecode);
		chunk.setDuration(2000);
		return chunk;
	}

	@Test
	public void segmentByTimeIsTheNearestAndTrimDropsTheOldest()
	{
		MPEGDashChunkSet set = new MPEGDashChunkSet();
		for (long id = 0; id < 3; id++)
			set.putVideoChunk(id, chunk(id, id * 2000));

		// With chunks at 0, 2000 and 4000, time 2900 is 900 from chunk 1 and 1100 from chunk 2, so
		// chunk 1 wins.
		assertEquals(1, set.getVideoChunkByTime(2900).getChunkIndex());
		assertEquals(1, set.getVideoChunkByTime(3000).getChunkIndex()); // a tie goes to the earlier
		assertEquals(2, set.getVideoChunkByTime(3001).getChunkIndex());
		assertEquals(2, set.getVideoChunkByTime(99999).getChunkIndex());
		// Times before the first chunk or after the last one clamp to that end chunk rather than
		// returning null.
		assertEquals(0, set.getVideoChunkByTime(-10).getChunkIndex());
		assertNull(set.getAudioChunkByTime(0));

		// trim(2) keeps the two newest chunks, so after it chunk 1 is the earliest and time 0
		// resolves to it.
		set.trim(2);
		assertEquals(2, set.getChunkCountVideo());
		assertEquals(1, set.getVideoChunkIDFirst());
		assertEquals(2, set.getVideoChunkIDLast());
		assertEquals(1, set.getVideoChunkByTime(0).getChunkIndex());
	}
}
