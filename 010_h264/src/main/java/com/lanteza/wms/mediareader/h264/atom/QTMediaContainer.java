/*
 * Top-level box of a parsed file. It holds the moov box and, per track ID, the QTFragmentTrakData
 * the parser fills from moof boxes. Once all fragments are read, flush merges each track's
 * collected tables into its stbl. flush does nothing for a file not marked fragmented or without
 * moov. It should run once, since applyTo always appends after what stbl holds and a second call
 * appends the same samples again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A whole MP4/QuickTime file: its movie box and, for a fragmented file, the sample tables gathered from its movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Insertion-ordered by the order in which track IDs are first seen.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * The sample tables gathered for a track from the fragments, created on first use.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(trakId, data);
		}
		return data;
	}

	/**
	 * Lays the sample tables gathered from the fragments into the tracks of the movie box.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;

		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tracks the moov does not list, or that lack any box down to stbl, are skipped and
			// their collected data is left unapplied.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;

			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				data.applyTo(stbl);
		}
	}
}
