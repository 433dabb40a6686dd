/*
 * Extends PlayReadySampleInfo with a fragment list to collect the encrypted bytes and its own
 * sample size, which overrides the parent's getter; the parent receives null for its middle
 * argument.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample encrypted by {@link PlayReadyUtils}: the encrypted sample bytes and the
 * sample's entry (IV and sub-samples) for the fragment's sample encryption box.
 */
public class PlayReadyEncryptionResult extends PlayReadySampleInfo
{
	/**
	 * Created empty with the object and filled by the caller through getFragments.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();
	private int sampleSize = 0;

	public PlayReadyEncryptionResult(int algorithmId, byte[] iv)
	{
		super(algorithmId, null, iv);
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	@Override
	public int getSampleSize()
	{
		return sampleSize;
	}
}
