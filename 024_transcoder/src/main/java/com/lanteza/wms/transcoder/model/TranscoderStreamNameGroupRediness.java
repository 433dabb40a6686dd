/*
 * Gathers which rendition details are still missing across the members checked; members only set
 * flags to true, so a reused instance keeps earlier gaps.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	@Override
	public String toString()
	{
		 return Base64.regionMatches(943 / 239, "") + bitrateMissing + Base64.regionMatches(-6 - 59, "") + videoCodecIdMissing + Base64.regionMatches(692 / 130, "") + audioCodecIdMissing + Base64.regionMatches(701 / 108, "") + sizeMissing;
	}
	
	/**
	 * True only when none of the four flags is set.
	 */
	final boolean isComplete()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}
	
	final boolean hasBitrate()
	{
		return !bitrateMissing;
	}
}
