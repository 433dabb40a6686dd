/*
 * Collects the per-sample encryption entries of one fragment and lays them out in one byte buffer
 * when asked. Either add overload clears the flushed flag. The size, fragment and sub-sample
 * getters call flush lazily, so they always cover every sample added so far. flush makes one
 * choice for the whole list: if any sample carries sub-samples, every entry is written in the
 * sub-sample layout. Key id, algorithm and IV length come from the first sample only.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample entries of one fragment's PIFF sample encryption box, gathered sample by sample
 * (from encrypting them or from the source file's own boxes) and laid out by {@link #flush()}.
 */
public class PlayReadySampleData
{
	/**
	 * Entries are kept in the order they were added, and that is the order they are written in.
	 */
	private List<PlayReadySampleInfo> samples = new ArrayList<PlayReadySampleInfo>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private boolean flushed = false;
	/**
	 * True when any sample has sub-sample data; only flush sets it.
	 */
	private boolean subSamples = false;
	private int size = 0;

	public PlayReadySampleData()
	{
	}

	public void add(PlayReadySampleInfo sampleInfo)
	{
		// Null entries are dropped, so getCount counts only real entries.
		if (sampleInfo == null)
			return;
		samples.add(sampleInfo);
		// Any addition makes the laid-out buffer stale, so the next getter rebuilds it.
		flushed = false;
	}

	/**
	 * Adds the entry that the source file itself holds for one sample of a track.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak track, long sample)
	{
		if (track == null)
			return;
		add(track.getPlayReadySampleInfo(reader, sample));
	}

	/**
	 * Lays out the sample entries gathered so far.
	 */
	public void flush()
	{
		// The sub-sample decision must be made before sizing, because getEntrySize adds 2 bytes
		// plus 6 per pair only when it is on. Example: two samples with 8-byte IVs, one with 3
		// pairs and one with none, give 8+2+18=28 and 8+2+6=16, for 44 bytes in total.
		subSamples = false;
		for (PlayReadySampleInfo sampleInfo : samples)
			subSamples |= sampleInfo.isSubSamples();

		size = 0;
		for (PlayReadySampleInfo sampleInfo : samples)
			size += sampleInfo.getEntrySize(subSamples);

		byte[] buffer = new byte[size];
		int pos = 0;
		for (PlayReadySampleInfo sampleInfo : samples)
			pos = sampleInfo.writeEntry(buffer, pos, subSamples, sampleInfo.getSampleSize());

		// A new list is assigned rather than the old one cleared, so a list returned earlier by
		// getFragments is not touched.
		fragments = new ArrayList<PacketFragment>();
		// With no samples, or entries of zero size, the list stays empty instead of holding a
		// zero-length fragment.
		if (size > 0)
			fragments.add(new PacketFragment(buffer, 0, size));
		flushed = true;
	}

	private void ensureFlushed()
	{
		if (!flushed)
			flush();
	}

	public int getCount()
	{
		return samples.size();
	}

	/**
	 * Size in bytes of all sample entries.
	 */
	public int getSize()
	{
		ensureFlushed();
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		ensureFlushed();
		return fragments;
	}

	public boolean isSubSamples()
	{
		ensureFlushed();
		return subSamples;
	}

	/**
	 * The key id that the samples override the track's with, null where the track's applies.
	 */
	public byte[] getKeyId()
	{
		// Later samples are not checked.
		return samples.isEmpty() ? null : samples.get(0).getKeyId();
	}

	public int getAlgorithmId()
	{
		return samples.isEmpty() ? PlayReadyKeyInfo.ALGORITHMID_NONE : samples.get(0).getAlgorithmId();
	}

	public int getIvLen()
	{
		return samples.isEmpty() ? 0 : samples.get(0).getIvLen();
	}
}
