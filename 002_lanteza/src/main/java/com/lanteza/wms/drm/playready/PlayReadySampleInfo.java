/*
 * Holds one sample's encryption data and writes it as an entry of a sample encryption box. Entries
 * are built either by encrypting (one addSubSample call per run) or by reading a box.
 * PlayReadySampleData sizes them with getEntrySize and writes them with writeEntry, passing the
 * same withSubSamples flag to both so the size matches the bytes written. subSamples stays null
 * until the first addSubSample, and null is what isSubSamples treats as having no sub-sample data.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The encryption data of one sample as a PIFF sample encryption box
 * (uuid A2394F52-5A9B-4F14-A244-6C427C648DF4) carries it: the sample's
 * initialization vector and, for sub-sample encryption, the list of
 * (bytes of clear data, bytes of encrypted data) pairs.
 */
public class PlayReadySampleInfo
{
	/**
	 * The largest value the 2-byte clear-count field can hold.
	 */
	public static final int MAXCLEARENTRYSIZE = 0xffff;

	/**
	 * Default algorithm used by the no-argument constructor.
	 */
	protected int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	protected byte[] keyId = null;
	protected byte[] iv = null;
	/**
	 * Each element is {clearBytes, encryptedBytes}.
	 */
	protected List<int[]> subSamples = null;

	public PlayReadySampleInfo()
	{
	}

	public PlayReadySampleInfo(int algorithmId, byte[] keyId, byte[] iv)
	{
		this.algorithmId = algorithmId;
		this.keyId = keyId;
		this.iv = iv;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public byte[] getIV()
	{
		return iv;
	}

	public int getIvLen()
	{
		return iv == null ? 0 : iv.length;
	}

	public boolean isSubSamples()
	{
		return subSamples != null;
	}

	/**
	 * Adds a run of clear bytes followed by a run of encrypted bytes; clear runs longer
	 * than a 16-bit field holds are split over several entries.
	 */
	public void addSubSample(int clearBytes, int encryptedBytes)
	{
		if (subSamples == null)
			subSamples = new ArrayList<int[]>();
		// Example: clearBytes 70000 with 500 encrypted becomes {65535,0} then {4465,500}. The
		// encrypted count is never split, since its field has 4 bytes.
		while (clearBytes > MAXCLEARENTRYSIZE)
		{
			subSamples.add(new int[]{MAXCLEARENTRYSIZE, 0});
			clearBytes -= MAXCLEARENTRYSIZE;
		}
		subSamples.add(new int[]{clearBytes, encryptedBytes});
	}

	public List<int[]> getSubSamples()
	{
		return subSamples;
	}

	/**
	 * Size of this sample's entry in the sample encryption box: the IV and, when the box
	 * carries sub-sample data, the 16-bit entry count and 6 bytes for each entry.
	 */
	public int getEntrySize(boolean withSubSamples)
	{
		int size = getIvLen();
		if (withSubSamples)
			size += 2 + (6 * (subSamples == null ? 1 : subSamples.size()));
		return size;
	}

	/**
	 * Writes this sample's entry; a sample without sub-sample data in a box that carries them
	 * is written as one entry of sampleSize encrypted bytes.
	 */
	public int writeEntry(byte[] buffer, int pos, boolean withSubSamples, int sampleSize)
	{
		if (iv != null)
		{
			System.arraycopy(iv, 0, buffer, pos, iv.length);
			pos += iv.length;
		}
		if (withSubSamples)
		{
			// Written as one pair: 0 clear bytes, then sampleSize encrypted bytes.
			if (subSamples == null)
			{
				BufferUtils.intToByteArray(1, buffer, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(0, buffer, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(sampleSize, buffer, pos, 4);
				pos += 4;
			}
			else
			{
				BufferUtils.intToByteArray(subSamples.size(), buffer, pos, 2);
				pos += 2;
				for (int[] subSample : subSamples)
				{
					BufferUtils.intToByteArray(subSample[0], buffer, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(subSample[1], buffer, pos, 4);
					pos += 4;
				}
			}
		}
		// Returns the position after the entry, so calls can be chained across samples in one
		// buffer.
		return pos;
	}

	/**
	 * Total size of the sample that the entries describe.
	 */
	public int getSampleSize()
	{
		// Zero when there is no sub-sample list, since a whole-sample entry keeps no length.
		int size = 0;
		if (subSamples != null)
		{
			for (int[] subSample : subSamples)
				size += subSample[0] + subSample[1];
		}
		return size;
	}

	@Override
	public String toString()
	{
		return "{PlayReadySampleInfo: algorithm: " + PlayReadyUtils.algorithmIdToString(algorithmId) + " iv: " + (iv == null ? "null" : BufferUtils.encodeHexString(iv))
				+ " subSamples: " + (subSamples == null ? 0 : subSamples.size()) + "}";
	}
}
