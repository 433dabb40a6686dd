/*
 * Collects, for each track, the sample durations, sizes, composition offsets, sync samples and
 * chunk records (one per track run) read from movie fragments. It then appends them after whatever
 * the moov sample tables already list. Parsing calls the add methods sample by sample and addChunk
 * once per run. Runs without an explicit offset get one later from placeChunks, which lays them
 * end to end from a given mdat position. applyTo then rebuilds stsz, stts, ctts, stss, stsc and
 * co64 as new byte-backed tables in stbl, numbering fragment samples and chunks after the existing
 * ones.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * The sample tables of one track gathered from the track runs (trun) of all movie fragments of a file, to be laid into the
 * track's sample table box (stbl) as if the file were not fragmented.
 */
public class QTFragmentTrakData
{
	private int trakId = -1;
	/**
	 * Running count of fragment samples, moved on by incCurrentSample. applyTo uses the list sizes
	 * instead of this count.
	 */
	private long currentSample = 0;

	/**
	 * The per-sample lists hold one entry per sample in order, and the per-chunk lists one entry
	 * per run. chunkOffsets may be shorter than chunkSampleCounts until placeChunks fills in the
	 * rest.
	 */
	private IntList durations = new IntList();
	private IntList sampleSizes = new IntList();
	private IntList compositionOffsets = new IntList();
	private LongList syncSamples = new LongList();
	private IntList chunkSampleCounts = new IntList();
	private IntList chunkSampleDescriptions = new IntList();
	private LongList chunkOffsets = new LongList();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	/**
	 * Number of samples of the track in the fragments read so far.
	 */
	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(long count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	public void addCTTS(int offset)
	{
		compositionOffsets.add(offset);
	}

	/**
	 * Notes a sync sample (0 based sample number).
	 */
	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	/**
	 * Notes a track run as a chunk of sampleCount samples using sample description sampleDescriptionIndex.
	 */
	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkSampleCounts.add(sampleCount);
		// Description indexes are 1 based, so 0 or a negative index becomes 1.
		chunkSampleDescriptions.add(sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1);
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets.add(offset);
	}

	/**
	 * Places the chunks that have no file position yet one after another from position; returns the position after the last.
	 */
	public long placeChunks(long position)
	{
		// Offsets are only ever appended for a prefix of the chunks, so offset i belongs to chunk
		// i. The sample counts of the chunks that already have offsets give the first sample of
		// the first unplaced chunk.
		int firstSample = 0;
		for (int i = 0; i < chunkOffsets.size(); i++)
			firstSample += chunkSampleCounts.get(i);

		// Example: counts [3, 2], offsets [1000], sizes [10, 10, 10, 20, 30] and position 5000.
		// Chunk 1 starts at sample 3 and gets offset 5000, and 5000 + 20 + 30 = 5050 is returned.
		for (int i = chunkOffsets.size(); i < chunkSampleCounts.size(); i++)
		{
			chunkOffsets.add(position);
			int count = chunkSampleCounts.get(i);
			// Sizes are added as unsigned 32-bit values. The size bound keeps the read inside the
			// list when fewer sizes than counted samples exist.
			for (int s = firstSample; s < firstSample + count && s < sampleSizes.size(); s++)
				position += sampleSizes.get(s) & 0xffffffffL;
			firstSample += count;
		}
		return position;
	}

	/**
	 * entrySize is the number of bytes per row and dataSize the bytes per field, as the calls
	 * show. For example, stts rows of 8 bytes hold two 4-byte fields.
	 */
	private static IFastIntBuffer intTable(String name, byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setName(name);
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(data);
		return table;
	}

	/**
	 * Lays the gathered tables into stbl, after the samples and chunks stbl already holds.
	 */
	public void applyTo(QTAtomstbl stbl)
	{
		// With no fragment sample sizes nothing is laid in, and stbl is left untouched even if
		// chunks were recorded.
		int sampleCount = sampleSizes.size();
		if (sampleCount == 0)
			return;

		// what the moov box itself lists
		IFastIntBuffer oldSizes = stbl.getSampleSizes();
		// Row counts of what stbl already lists; a table that is absent counts as 0 rows.
		int oldSampleCount = oldSizes != null ? oldSizes.getEntryCount() : 0;
		IFastIntBuffer oldStts = stbl.getTimeToSample();
		int oldSttsCount = oldStts != null ? oldStts.getEntryCount() : 0;
		IFastIntBuffer oldCtts = stbl.getCttsValues();
		int oldCttsCount = oldCtts != null ? oldCtts.getEntryCount() : 0;
		IFastIntBuffer oldStsc = stbl.getSampleToChunk();
		int oldStscCount = oldStsc != null ? oldStsc.getEntryCount() : 0;
		IFastLongBuffer oldStco = stbl.getChunkOffsets();
		int oldChunkCount = oldStco != null ? oldStco.getEntryCount() : 0;
		IFastLongBuffer oldStss = stbl.getSyncSamples();
		int oldStssCount = oldStss != null ? oldStss.getEntryCount() : 0;

		// stsz
		byte[] sizes = new byte[(oldSampleCount + sampleCount) * 4];
		int pos = 0;
		for (int i = 0; i < oldSampleCount; i++, pos += 4)
			BufferUtils.intToByteArray(oldSizes.get(i, 0), sizes, pos, 4);
		for (int i = 0; i < sampleCount; i++, pos += 4)
			BufferUtils.intToByteArray(sampleSizes.get(i), sizes, pos, 4);
		stbl.setSampleSizes(intTable("stsz", sizes, 4, 4));
		stbl.setSampleCount(oldSampleCount + sampleCount);

		// stts: run length of the durations
		IntList stts = new IntList();
		for (int i = 0; i < oldSttsCount; i++)
		{
			stts.add(oldStts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT));
			stts.add(oldStts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION));
		}
		runLength(stts, durations);
		stbl.setTimeToSample(intTable("stts", stts.toBytes(), 8, 4));

		// ctts, only when a composition offset is not 0
		boolean hasCtts = oldCttsCount > 0;
		for (int i = 0; i < compositionOffsets.size() && !hasCtts; i++)
			hasCtts = compositionOffsets.get(i) != 0;
		if (hasCtts)
		{
			IntList ctts = new IntList();
			for (int i = 0; i < oldCttsCount; i++)
			{
				ctts.add(oldCtts.get(i, QTAtomstbl.CTTS_COUNT));
				ctts.add(oldCtts.get(i, QTAtomstbl.CTTS_DURATION));
			}
			// Without an old ctts, a zero-offset run over the moov samples keeps the rows in line
			// with the sample numbers. For example, 5 old samples give row (5, 0) before the
			// fragment rows.
			if (oldCttsCount == 0 && oldSampleCount > 0)
			{
				ctts.add(oldSampleCount);
				ctts.add(0);
			}
			runLength(ctts, compositionOffsets);
			stbl.setCttsValues(intTable("ctts", ctts.toBytes(), 8, 4));
		}

		// stss (no table: every sample is a sync sample)
		if (syncSamples.size() > 0 || oldStss != null)
		{
			LongList stss = new LongList();
			if (oldStss != null)
			{
				for (int i = 0; i < oldStssCount; i++)
					stss.add(oldStss.get(i));
			}
			else
			{
				for (int i = 1; i <= oldSampleCount; i++)
					stss.add(i);
			}
			for (int i = 0; i < syncSamples.size(); i++)
				stss.add(oldSampleCount + syncSamples.get(i) + 1);

			byte[] stssBytes = new byte[stss.size() * 4];
			for (int i = 0; i < stss.size(); i++)
				BufferUtils.longToByteArray(stss.get(i), stssBytes, i * 4, 4);
			IFastLongBuffer syncTable = new FastLongDirect();
			syncTable.setName("stss");
			syncTable.setEntrySize(4);
			syncTable.setDataSize(4);
			syncTable.setData(stssBytes);
			stbl.setSyncSamples(syncTable);
		}

		// stsc: a row where samples per chunk or sample description change
		IntList stsc = new IntList();
		int lastCount = -1;
		int lastDescription = -1;
		for (int i = 0; i < oldStscCount; i++)
		{
			lastCount = oldStsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
			lastDescription = oldStsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
			stsc.add(oldStsc.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK));
			stsc.add(lastCount);
			stsc.add(lastDescription);
		}
		for (int i = 0; i < chunkSampleCounts.size(); i++)
		{
			int count = chunkSampleCounts.get(i);
			int description = chunkSampleDescriptions.get(i);
			if (count == lastCount && description == lastDescription)
				continue;
			stsc.add(oldChunkCount + i + 1);
			stsc.add(count);
			stsc.add(description);
			lastCount = count;
			lastDescription = description;
		}
		stbl.setSampleToChunk(intTable("stsc", stsc.toBytes(), 12, 4));

		// co64
		int chunkCount = Math.min(chunkOffsets.size(), chunkSampleCounts.size());
		byte[] offsets = new byte[(oldChunkCount + chunkCount) * 8];
		pos = 0;
		for (int i = 0; i < oldChunkCount; i++, pos += 8)
			BufferUtils.longToByteArray(oldStco.get(i), offsets, pos, 8);
		for (int i = 0; i < chunkCount; i++, pos += 8)
			BufferUtils.longToByteArray(chunkOffsets.get(i), offsets, pos, 8);
		IFastLongBuffer offsetTable = new FastLongDirect();
		offsetTable.setName("co64");
		offsetTable.setEntrySize(8);
		offsetTable.setDataSize(8);
		offsetTable.setData(offsets);
		stbl.setChunkOffsets(offsetTable);
	}

	// appends (count, value) pairs for the runs of equal values
	private static void runLength(IntList table, IntList values)
	{
		int i = 0;
		while (i < values.size())
		{
			int value = values.get(i);
			int count = 1;
			while (i + count < values.size() && values.get(i + count) == value)
				count++;
			table.add(count);
			table.add(value);
			i += count;
		}
	}

	/**
	 * Growable int array that starts with 256 slots and doubles when full. Callers keep index
	 * below size().
	 */
	private static class IntList
	{
		private int[] values = new int[256];
		private int size = 0;

		public void add(int value)
		{
			if (size == values.length)
			{
				int[] tmp = new int[values.length * 2];
				System.arraycopy(values, 0, tmp, 0, size);
				values = tmp;
			}
			values[size++] = value;
		}

		public int get(int index)
		{
			return values[index];
		}

		public int size()
		{
			return size;
		}

		/**
		 * Packs every value as 4 bytes in list order, the layout intTable is given.
		 */
		public byte[] toBytes()
		{
			byte[] bytes = new byte[size * 4];
			for (int i = 0; i < size; i++)
				BufferUtils.intToByteArray(values[i], bytes, i * 4, 4);
			return bytes;
		}
	}

	/**
	 * Same growth scheme as IntList for long values. It has no toBytes, so applyTo packs stss
	 * itself.
	 */
	private static class LongList
	{
		private long[] values = new long[256];
		private int size = 0;

		public void add(long value)
		{
			if (size == values.length)
			{
				long[] tmp = new long[values.length * 2];
				System.arraycopy(values, 0, tmp, 0, size);
				values = tmp;
			}
			values[size++] = value;
		}

		public long get(int index)
		{
			return values[index];
		}

		public int size()
		{
			return size;
		}
	}
}
