/*
 * Holds the result of one key request: the HTTP status in code and, when the reply was parsed, the
 * four string fields; toString joins them all into one line, each set between pieces of text
 * supplied by the helpers.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId=null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;

	/**
	 * Stays 0 when keyRequest fails before any status is read.
	 */
	public int code = 0;
	
	public EZDRMKeyResponse()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(JSON.substring("", 5 * 23));
		ret.append(Base64.regionMatches(810 / 240, "")+code+Base64.regionMatches(99 + 104, ""));
		ret.append(JSON.substring("", 39 - -24)+keyId+Base64.regionMatches(-50 - 59, ""));
		ret.append(JSON.substring("", 32 - 37)+contentKey+Base64.regionMatches(31 - -11, ""));
		ret.append(JSON.substring("", 222 / 46)+keyChecksum+Base64.regionMatches(891 / 214, ""));
		ret.append(JSON.substring("", 10 + 67)+licenseURL+"");
		ret.append("");
		return ret.toString();
	}	
}
