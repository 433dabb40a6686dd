/*
 * Holds the raw system id and data bytes of one protection header, and renders the id as a dashed
 * GUID string for display.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The content of a PIFF protection system specific header box (uuid
 * D08A4F18-10F3-4A82-B6C8-32D8ABA1833D) in a file's moov: the protection
 * system's id and its data (for PlayReady, the PlayReady header object).
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public PlayReadyMediaInfo()
	{
	}

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX), null where there is none.
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		// Example: 16 bytes give 32 uppercase hex digits, split 8-4-4-4-12; any other length is
		// returned unsplit.
		String str = BufferUtils.encodeHexString(systemId).toUpperCase();
		if (str.length() == 32)
			str = str.substring(0, 8) + "-" + str.substring(8, 12) + "-" + str.substring(12, 16) + "-" + str.substring(16, 20) + "-" + str.substring(20);
		return str;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}

	@Override
	public String toString()
	{
		// Prints only the data length, not its bytes.
		return "{PlayReadyMediaInfo: systemId: " + getSystemIdAsString() + " extraData: " + (extraData == null ? 0 : extraData.length) + " bytes}";
	}
}
