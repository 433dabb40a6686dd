/*
 * Holds the tfhd state of one moof box for each track, keyed by track ID. The parser fills this
 * state while it reads traf boxes. Later, once the mdat data position is known, runs that gave no
 * explicit data offset are placed. The placement itself is done by the container's
 * QTFragmentTrakData for each track.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment box (moof): where it stands and the track fragment data of each of its tracks.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion-ordered, so setMdatFileOffset walks the tracks in the order their traf boxes
	 * appeared, and that order decides where each track's runs land in the mdat.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom src)
	{
		super(src);
	}

	/**
	 * File position of the box data (just after the box header).
	 */
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * The track fragment data of a track, created on first use.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(trakId, data);
		}
		return data;
	}

	/**
	 * Gives the runs of this fragment that named no data position their place: one after another from the start of the data of the
	 * mdat box at mdatFileOffset, track by track in the order the track fragments came.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mc)
	{
		long position = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;

			QTFragmentTrakData trakData = mc.getFragmentTrakData(data.trakId);
			position = trakData.placeChunks(position);
			// Cleared so that later calls skip this track until a new run sets the flag again.
			data.doFileoffset = false;
		}
	}
}
