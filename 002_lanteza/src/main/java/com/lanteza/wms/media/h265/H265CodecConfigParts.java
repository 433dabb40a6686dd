/*
 * Collects the VPS, SPS and PPS byte arrays of a stream and renders them as Base64 sprop strings,
 * joining several SPS or PPS entries with commas. The sps and ppss fields come from
 * H264CodecConfigParts.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.List;

public class H265CodecConfigParts extends H264CodecConfigParts
{
	public byte[] vps = null;
	public List<byte[]> psps = null;
	
	public void addVPS(byte[] b)
	{
		vps = b;
	}

	/**
	 * Keeps the first SPS in the inherited sps field and every SPS, the first included, in psps.
	 * The list is created on the first call.
	 */
	public void addSPS(byte[] b)
	{
		if (sps == null)
			sps = b;
		if (psps == null)
			psps = new ArrayList<byte[]>();
		psps.add(b);
	}

	public byte[] getVPS()
	{
		return vps;
	}
	
	public void setVPS(byte[] veps)
	{
		this.vps = veps;
	}
	
	public List<byte[]> getSPSList()
	{
		return psps;
	}
	
	public String getSpropVPS()
	{
		String sprop = "";
		if (vps != null)
		{
			sprop = Base64.encodeBytes(vps, 8);
		}
		return sprop;
	}

	public String getSpropSPS()
	{
		String sprop = "";

		// Prefers the full list; the single sps field is encoded only while psps is still null.
		if (psps != null)
		{
			StringBuffer spsStr = new StringBuffer();
			String delim = "";
			for(byte[] b : psps)
			{
				// delim is empty only for the first entry, so two SPS entries give A,B with no
				// leading comma.
				if (spsStr.length() > 0)
					delim = ",";
				
				spsStr.append(delim + Base64.encodeBytes(b, 8));
			}
			sprop = spsStr.toString();
		}
		else if (sps != null)
		{
			sprop = Base64.encodeBytes(sps, 8);
		}
		
		
		return sprop;
	}
	
	public String getSpropPPS()
	{
		StringBuffer ppsStr = new StringBuffer();
		for(byte[] b : ppss)
		{
			String delim = "";
			if (ppsStr.length() > 0)
				delim = ",";
			ppsStr.append(delim + Base64.encodeBytes(b, 8));
		}
		return ppsStr.toString();
	}
	
}
