/*
 * Holds per-track, per-moof state that the parser fills from tfhd and trun boxes. doFileoffset
 * tells QTAtommoof.setMdatFileOffset which tracks still need chunk positions once the mdat is
 * known.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * What the track fragment header (tfhd) of one track in one movie fragment says, and where the fragment's samples of the track
 * stand among all its samples.
 */
public class QTFragmentMfhdData
{
	public int trakId = -1;

	// number of samples of the track before this fragment
	public long startSampleOffset = 0;
	// samples of the track in the runs of this fragment read so far
	public long trunSampleOffset = 0;

	public long base_data_offset = 0;
	/**
	 * 1 based, as in the file; QTFragmentTrakData.addChunk maps 0 or less to 1.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;

	// a run gave no data position: its data starts at the mdat box
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
