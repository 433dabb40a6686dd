/*
 * Wraps a raw metadata payload; toString reports length 0 for null data and appends a short
 * DebugUtils dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	@Override
    public String toString() {
    	return String.format(JSON.substring("",610/138),data == null ? 0 : data.length,DebugUtils.formatBytesShort(data));
    }
}
