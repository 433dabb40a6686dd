/*
 * The system id is preset, so the key file needs only a license URL or pssh data. When no pssh
 * data is given, getPsshData builds a small protobuf from the current key id, and
 * getMPEGDashCPSubElements in the base class then boxes and encodes it.
 */
package com.lanteza.wms.drm.cenc;

import java.util.Map;

/**
 * Widevine in common encryption content. Without pssh data of its own the pssh data is a
 * Widevine CENC header that names the algorithm (AES-CTR) and the current key id.
 */
public class CencDRMInfoWidevine extends CencDRMInfoBase
{
	public static final String SYSTEMID = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
	public static final String KEYFILE_NAME = "widevine";

	public CencDRMInfoWidevine()
	{
		// Preset, so readKeyParams replaces it only where the key file has its own system id
		// entry.
		this.systemId = SYSTEMID;
	}

	@Override
	public String getSystemName()
	{
		return "Widevine";
	}

	@Override
	public byte[] getPsshData(boolean forPackaged)
	{
		// Given pssh data takes precedence over the generated header, and either way the caller
		// receives a new array.
		if (psshData != null)
			return psshData.clone();
		if (kid == null)
			return null;

		// protobuf: field 1 (algorithm, varint) = 1 (AESCTR), field 2 (key_id, bytes)
		byte[] data = new byte[2 + 2 + kid.length];
		int pos = 0;
		data[pos++] = 0x08;
		data[pos++] = 0x01;
		data[pos++] = 0x12;
		data[pos++] = (byte)kid.length;
		System.arraycopy(kid, 0, data, pos, kid.length);
		return data;
	}

	@Override
	public boolean isComplete()
	{
		// Complete with either explicit pssh data or a key id to build it from; a license URL is
		// not required.
		return systemId != null && (psshData != null || kid != null);
	}

	/**
	 * Adds Widevine to cencInfo where the key file names it: [contentName]widevine-system-id,
	 * [contentName]widevine-license-url or [contentName]widevine-pssh-data.
	 */
	public static boolean ingestKeyParams(Map<String, String> cencKeyMap, CencInfo cencInfo, String contentName)
	{
		CencDRMInfoWidevine drmInfo = new CencDRMInfoWidevine();
		if (!readKeyParams(cencKeyMap, contentName + KEYFILE_NAME, drmInfo))
			return false;
		// Set after readKeyParams, so the generated pssh uses the CencInfo's current key id.
		drmInfo.kid = cencInfo.getKIDBytes();
		if (!drmInfo.isComplete())
			return false;
		cencInfo.addDRM(contentName + KEYFILE_NAME + "-" + drmInfo.getSystemId(), drmInfo);
		return true;
	}
}
