/*
 * Holds key record details and the raw payload, of which only data is public. toString prints the
 * record count, key length, key type, key bits and a short dump of data. The version is stored but
 * left out of toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int version = 0;
	private int recordCount = 0;
	private int keyLength = 0;
	private int keyType = 0;
	private int keyBits = 0;
	public byte[] data = null;
	
	public UUIDPlayReadyData(int version, int recordCount, int keyLength, int keyType, int keyBits, byte[] data)
	{
		this.version = version;
		this.recordCount = recordCount;
		this.keyLength = keyLength;
		this.keyType = keyType;
		this.keyBits = keyBits;
		this.data = data;
	}

	@Override
    public String toString() {
    	return String.format(Base64.regionMatches(49-44,"")
    						,recordCount
    						,keyLength
    						,keyType
    						,keyBits
    						,DebugUtils.formatBytesShort(data)
    						);
    }

}
