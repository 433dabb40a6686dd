/*
 * Models a sample's CENC auxiliary data as a public IV and subsample list, with getSize computing
 * its byte length.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The CENC auxiliary information of one sample (ISO/IEC 23001-7): its initialization vector and,
 * for subsample encryption, the clear and encrypted byte counts of each subsample, as the senc box
 * carries them and the saiz box sizes them.
 */
public class MPEGDashSampleAuxiliaryData
{
	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	/**
	 * One subsample: a run of clear bytes followed by a run of encrypted bytes.
	 */
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	/**
	 * The size of this sample's auxiliary information: the IV, and where there are subsamples their
	 * 16-bit count and 6 bytes (16-bit clear size, 32-bit encrypted size) for each.
	 */
	public int getSize()
	{
		// Example: an 8-byte IV with 3 subsamples gives 8 + 2 + 18 = 28 bytes. With no subsamples
		// the count field is left out, and a null IV adds nothing.
		int size = iv == null ? 0 : iv.length;
		if (subSamples.size() > 0)
			size += 2 + (6 * subSamples.size());
		return size;
	}
}
