/*
 * Pairs a version with raw payload bytes. toString prints the version, byte count and a short
 * DebugUtils dump with newlines removed, and throws NullPointerException when data is null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	@Override
    public String toString() {
    	return String.format(Base64.regionMatches(-42 - -27,""),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
    }
}
