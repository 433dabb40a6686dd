/*
 * Collects the SPS and PPS NAL units of one stream and formats them as the profile-level-id and
 * sprop-parameter-sets values of an SDP description.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an avcC record, kept as raw NAL units (without length prefix or start code).
 */
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public void addSPS(byte[] b)
	{
		// Only the first SPS is kept and later ones are ignored, while every PPS is kept in
		// arrival order.
		if (sps == null)
			sps = b;
	}

	public void addPPS(byte[] b)
	{
		if (ppss == null)
			ppss = new ArrayList<byte[]>();
		ppss.add(b);
	}

	public void setProfileLevel(byte[] profileLevel)
	{
		this.profileLevel = profileLevel;
	}

	/**
	 * profile-level-id of RFC 6184: profile_idc, constraint flags and level_idc as six hex digits.
	 */
	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		// Without explicit profile bytes they come from SPS bytes 1 to 3, right after the NAL
		// header byte. An SPS shorter than 4 bytes gives an empty string.
		if (pl == null && sps != null && sps.length >= 4)
		{
			pl = new byte[3];
			System.arraycopy(sps, 1, pl, 0, 3);
		}

		if (pl == null)
			return "";

		return BufferUtils.encodeHexString(pl);
	}

	/**
	 * sprop-parameter-sets of RFC 6184: the base64 SPS followed by the base64 PPSs, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, 8));

		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				if (ret.length() > 0)
					ret.append(",");
				ret.append(Base64.encodeBytes(pps, 8));
			}
		}
		return ret.toString();
	}
}
