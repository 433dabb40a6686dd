/*
 * Keeps a running position in a track's sample tables, so stepping forward costs constant work
 * while a random seek rebuilds the state by scanning from the table starts. The constructor reads
 * the tables from stbl and moves to sample 0. moveToSample walks stts for the decode time, ctts
 * for the offset and stsc for the chunk, then adds the sizes of earlier samples in that chunk to
 * the chunk offset. moveNextSample moves the same counters on by one sample. The other helpers
 * convert between sample numbers, media time, milliseconds and 100 ns units, and search the sync
 * table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample table (ISO/IEC 14496-12 8.6, 8.7): for the current sample its decode time,
 * composition offset, file position, size, sample description and whether it is a sync sample. Samples are numbered from 0.
 */
public class QTMediaCursor
{
	private IFastIntBuffer stts = null;
	private IFastIntBuffer ctts = null;
	private IFastIntBuffer stsc = null;
	private IFastIntBuffer stsz = null;
	/**
	 * Used for every sample when stsz is absent.
	 */
	private long constantSampleSize = 0;
	private IFastLongBuffer stco = null;
	private IFastLongBuffer stss = null;

	/**
	 * Stays 1000 when mdhd gives no positive timescale, so media time then converts to
	 * milliseconds unchanged.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	private int chunkCount = 0;

	// the current sample
	private long sample = 0;
	private long timecode = 0;
	/**
	 * sttsLeft and cttsLeft count the samples, the current one included, still left in the current
	 * stts and ctts row. chunkFirstSample is the first sample of the current chunk, and fileLoc is
	 * the file position of the current sample.
	 */
	private int sttsIndex = 0;
	private long sttsLeft = 0;
	private int cttsIndex = 0;
	private long cttsLeft = 0;
	private int stscIndex = 0;
	private int chunk = 0;
	private long chunkFirstSample = 0;
	private long chunkSampleCount = 0;
	private int sampleDescription = 1;
	private long fileLoc = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtommdia mdia = trak != null ? trak.getMdiaAtom() : null;
		QTAtomstbl stbl = mdia != null && mdia.getMinfAtom() != null ? mdia.getMinfAtom().getStblAtom() : null;
		// Without stbl every table stays null and sampleCount stays 0, so the cursor is at its end
		// at once.
		if (stbl == null)
			return;

		if (mdia.getTimescale() > 0)
			timescale = mdia.getTimescale();

		stts = stbl.getTimeToSample();
		ctts = stbl.getCttsValues();
		stsc = stbl.getSampleToChunk();
		stsz = stbl.getSampleSizes();
		constantSampleSize = stbl.getSampleSize();
		stco = stbl.getChunkOffsets();
		stss = stbl.getSyncSamples();

		// The sample count comes from stsz, or else from the unsigned sum of the stts counts.
		if (stsz != null)
			sampleCount = stsz.getEntryCount();
		else if (stts != null)
		{
			for (int i = 0; i < stts.getEntryCount(); i++)
				sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
		}
		chunkCount = stco != null ? stco.getEntryCount() : 0;
		// Without sample-to-chunk rows or chunk offsets no sample can be located, so the track
		// counts as empty. This also keeps moveToSample from reaching stsc.
		if (stsc == null || stsc.getEntryCount() == 0 || chunkCount == 0)
			sampleCount = 0;

		moveToSample(0);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * The current sample (getSampleCount() when past the last).
	 */
	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		// sample is -1 after moving before the first sample.
		return sample < 0 || sample >= sampleCount;
	}

	public boolean isSampleValid(long s)
	{
		return s >= 0 && s < sampleCount;
	}

	/**
	 * Decode time of the current sample in the media timescale.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return isAtEnd() ? 0 : sampleSize(sample);
	}

	/**
	 * Sample description of the current sample (0 based).
	 */
	public long getSampleDesc()
	{
		return sampleDescription - 1;
	}

	/**
	 * Composition time offset of the current sample in the media timescale.
	 */
	public long getCTTS()
	{
		// The row index is kept up to date by the move methods. The value is not masked, so a
		// negative offset stays negative.
		if (ctts == null || isAtEnd() || cttsIndex >= ctts.getEntryCount())
			return 0;
		return ctts.get(cttsIndex, QTAtomstbl.CTTS_DURATION);
	}

	public long getCTTSMillis()
	{
		return timecodeToTimeMillis(getCTTS());
	}

	/**
	 * Whether the current sample is a sync sample; without a sync sample table every sample is.
	 */
	public boolean isKeyFrame()
	{
		return isKeySample(sample);
	}

	public boolean isKeySample(long s)
	{
		// stss lists 1-based sample numbers in ascending order, hence the +1 and the binary
		// search. For example, a table of 1, 31, 61 makes sample 30 a key sample.
		if (stss == null)
			return true;
		int index = findSyncIndex(s + 1);
		return index < stss.getEntryCount() && stss.get(index) == s + 1;
	}

	// index of the first sync table entry >= sampleNumber (1 based)
	private int findSyncIndex(long sampleNumber)
	{
		// Lower-bound binary search over the ascending table. It gives getEntryCount() when every
		// entry is below sampleNumber, for example 70 against 1, 31, 61.
		int low = 0;
		int high = stss.getEntryCount();
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			if (stss.get(mid) < sampleNumber)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	private long sampleSize(long s)
	{
		// stsz entries are read as unsigned 32-bit values.
		if (stsz != null)
			return stsz.get((int)s, 0) & 0xffffffffL;
		return constantSampleSize;
	}

	/**
	 * Needs chunk set, with stscIndex at or before the row that covers it, because the scan only
	 * moves forward. It resets fileLoc to the chunk start, so callers add sample sizes after it.
	 */
	private void loadChunk()
	{
		// stsc entries give the samples per chunk from their first chunk up to the next entry's
		while (stscIndex + 1 < stsc.getEntryCount() && (stsc.get(stscIndex + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1) <= chunk)
			stscIndex++;
		chunkSampleCount = stsc.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xffffffffL;
		sampleDescription = stsc.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
		// A chunk beyond the offset table gets position 0.
		fileLoc = chunk < chunkCount ? stco.get(chunk) : 0;
	}

	/**
	 * Moves to sample s; false (and at end) when there is no such sample.
	 */
	public boolean moveToSample(long s)
	{
		// Out of range leaves the cursor at -1 or at sampleCount, the two positions isAtEnd
		// reports.
		if (s < 0 || s >= sampleCount)
		{
			sample = s < 0 ? -1 : sampleCount;
			return false;
		}

		// Moving to the sample right after the current one reuses the step forward instead of
		// rescanning every table.
		if (s == sample + 1 && s > 0 && sample >= 0)
		{
			moveNextSample();
			return !isAtEnd();
		}

		// decode time
		sample = s;
		timecode = 0;
		sttsIndex = 0;
		long first = 0;
		int sttsCount = stts != null ? stts.getEntryCount() : 0;
		// Sums count × duration of the whole rows before s, then the part of the row holding s.
		// For example, rows (3, 100) and (2, 50) with s = 4 give 300 + 50 = 350, with sttsLeft =
		// 1.
		while (sttsIndex < sttsCount)
		{
			long count = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			if (s < first + count)
			{
				timecode += (s - first) * duration;
				sttsLeft = first + count - s;
				break;
			}
			timecode += count * duration;
			first += count;
			sttsIndex++;
		}

		// composition offset
		cttsIndex = 0;
		first = 0;
		int cttsCount = ctts != null ? ctts.getEntryCount() : 0;
		// Finds the ctts row holding s the same way, without summing times.
		while (cttsIndex < cttsCount)
		{
			long count = ctts.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
			if (s < first + count)
			{
				cttsLeft = first + count - s;
				break;
			}
			first += count;
			cttsIndex++;
		}

		// chunk and file position
		stscIndex = 0;
		chunk = 0;
		chunkFirstSample = 0;
		int stscCount = stsc.getEntryCount();
		// Each stsc row covers chunks from its first chunk up to the next row's first chunk, and
		// the last row runs to chunkCount. Example: rows (1, 10) and (3, 8) with 5 chunks and s =
		// 25. Row 0 covers 20 samples. Row 1 then gives chunk 2 + (25 - 20) / 8 = chunk 2 (0
		// based), whose first sample is 20.
		for (int i = 0; i < stscCount; i++)
		{
			int firstChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1;
			int lastChunk = i + 1 < stscCount ? stsc.get(i + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 : chunkCount;
			long perChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xffffffffL;
			long runSamples = (lastChunk - firstChunk) * perChunk;
			// A row with 0 samples per chunk is passed over, which also avoids dividing by 0. The
			// last row takes any sample beyond the listed runs.
			if (perChunk > 0 && (s < chunkFirstSample + runSamples || i == stscCount - 1))
			{
				long chunkInRun = (s - chunkFirstSample) / perChunk;
				chunk = firstChunk + (int)chunkInRun;
				chunkFirstSample += chunkInRun * perChunk;
				stscIndex = i;
				break;
			}
			chunkFirstSample += runSamples;
		}
		// loadChunk sets fileLoc to the chunk start, and the loop adds the sizes of the earlier
		// samples in the chunk (samples 20 to 24 in the example above).
		loadChunk();
		for (long i = chunkFirstSample; i < s; i++)
			fileLoc += sampleSize(i);

		return true;
	}

	/**
	 * Moves to the next sample.
	 */
	public void moveNextSample()
	{
		if (sample < 0)
		{
			moveToSample(0);
			return;
		}
		if (sample >= sampleCount)
			return;

		// The size of the sample being left is read before the increment; it moves fileLoc on when
		// the next sample is in the same chunk.
		long size = sampleSize(sample);
		if (stts != null && sttsIndex < stts.getEntryCount())
			timecode += stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
		sample++;
		// Past the last sample the other counters are left as they are.
		if (sample >= sampleCount)
			return;

		// When a row is used up, the cursor moves on to the next row with samples. The last row is
		// never left, so extra samples keep its duration.
		sttsLeft--;
		while (sttsLeft <= 0 && stts != null && sttsIndex + 1 < stts.getEntryCount())
		{
			sttsIndex++;
			sttsLeft = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
		}

		if (ctts != null)
		{
			cttsLeft--;
			while (cttsLeft <= 0 && cttsIndex + 1 < ctts.getEntryCount())
			{
				cttsIndex++;
				cttsLeft = ctts.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
			}
		}

		// Crossing into the next chunk reloads its start offset; otherwise the next sample
		// directly follows the previous one in the file.
		if (sample - chunkFirstSample >= chunkSampleCount)
		{
			chunkFirstSample += chunkSampleCount;
			chunk++;
			loadChunk();
		}
		else
			fileLoc += size;
	}

	/**
	 * Moves to the sample before; before the first the cursor is at its end.
	 */
	public void movePrevSample()
	{
		// Always a full rescan, since the step-forward shortcut in moveToSample covers only s =
		// sample + 1.
		moveToSample(sample - 1);
	}

	/**
	 * Decode time (media timescale) of sample s; past the last sample the end of the track.
	 */
	public long sampleToTimecode(long s)
	{
		// Same row walk as moveToSample, without touching the cursor state. For example, rows (3,
		// 100) and (2, 50) give 350 for sample 4 and 400 for sample 5 or later.
		if (s < 0)
			return 0;
		long tc = 0;
		long first = 0;
		int sttsCount = stts != null ? stts.getEntryCount() : 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			if (s < first + count)
				return tc + (s - first) * duration;
			tc += count * duration;
			first += count;
		}
		return tc;
	}

	/**
	 * The last sample that starts at or before tc (media timescale); -1 when the track has no samples.
	 */
	public long timecodeToSample(long tc)
	{
		if (sampleCount <= 0)
			return -1;
		if (tc <= 0)
			return 0;

		long start = 0;
		long first = 0;
		int sttsCount = stts != null ? stts.getEntryCount() : 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			// Rows with zero duration are passed over. For example, rows (3, 100) and (2, 50) with
			// tc 320 give 3 + 20 / 50 = 3, and a time past the end gives the last sample.
			if (duration > 0 && tc < start + count * duration)
				return Math.min(first + (tc - start) / duration, sampleCount - 1);
			start += count * duration;
			first += count;
		}
		return sampleCount - 1;
	}

	public long timecodeToTimeMillis(long tc)
	{
		// Integer division truncates: tc 45000 at timescale 90000 gives 500 ms. tc × 1000 must fit
		// in a long.
		return tc * 1000L / timescale;
	}

	public long timeMillisToTimecode(long millis)
	{
		// Example: 500 ms at timescale 90000 gives 45000.
		return millis * timescale / 1000L;
	}

	/**
	 * Time in Smooth Streaming units (100 ns).
	 */
	public long timecodeToTimeSL(long tc)
	{
		// Computed in floating point and truncated: tc 45000 at timescale 90000 gives 5000000.
		return (long)(tc * (10000000.0 / timescale));
	}

	/**
	 * Number of sync samples (every sample without a sync sample table).
	 */
	public int getKeyFrameCount()
	{
		if (stss == null)
			return (int)sampleCount;
		return stss.getEntryCount();
	}

	/**
	 * The index-th sync sample (0 based); -1 when there is none.
	 */
	public long getKeyFrameSample(int index)
	{
		if (index < 0)
			return -1;
		if (stss == null)
			return index < sampleCount ? index : -1;
		if (index >= stss.getEntryCount())
			return -1;
		// Table entries are 1 based, hence the -1.
		return stss.get(index) - 1;
	}

	/**
	 * The sync sample to start at for sample s: seekType 1 the one at or before it, 2 the one at or after it, 3 the nearer of
	 * the two; -1 when there is none.
	 */
	public long findKeySample(long s, int seekType)
	{
		if (sampleCount <= 0 || s < 0)
			return -1;
		// s past the end is clamped to the last sample, and without stss s itself counts as a sync
		// sample.
		if (s >= sampleCount)
			s = sampleCount - 1;
		if (stss == null)
			return s;

		int count = stss.getEntryCount();
		if (count == 0)
			return -1;

		// after is the first sync sample at or after s, and before is the last one at or before it
		// (s itself when s is a sync sample). For example, table 1, 31, 61 and s = 40 give after
		// 60 and before 30.
		int index = findSyncIndex(s + 1);
		long after = index < count ? stss.get(index) - 1 : -1;
		long before = after == s ? after : (index > 0 ? stss.get(index - 1) - 1 : -1);

		switch (seekType)
		{
			case 2:
				return after >= 0 ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// Ties go to the earlier sync sample; in the example 40 - 30 = 10 <= 20 picks 30.
				return (s - before) <= (after - s) ? before : after;
			default:
				// Any other seekType acts as 1. Each type falls back to the other side when its
				// own side has none.
				return before >= 0 ? before : after;
		}
	}

	public long getTotalTrackSize()
	{
		// Without stsz, every sample has the constant size; stsz sizes are summed as unsigned
		// values.
		if (stsz == null)
			return constantSampleSize * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += stsz.get(i, 0) & 0xffffffffL;
		return total;
	}

	/**
	 * The size of the whole track and the largest size of any windowSamples consecutive samples.
	 */
	public long[] getTotalTrackSizeAndPeakSize(int windowSamples)
	{
		// A sliding sum: each sample is added and the one windowSamples back is removed. For
		// example, sizes 5, 1, 4, 2 with a window of 2 give total 12 and peak 6. A windowSamples
		// of 0 or less never removes anything, so the peak equals the total.
		long total = 0;
		long window = 0;
		long peak = 0;
		for (long i = 0; i < sampleCount; i++)
		{
			long size = sampleSize(i);
			total += size;
			window += size;
			if (windowSamples > 0 && i >= windowSamples)
				window -= sampleSize(i - windowSamples);
			if (window > peak)
				peak = window;
		}
		return new long[] {total, peak};
	}
}
