/*
 * Verimatrix VCAS has no fixed system id, so an entry is complete only when the key file supplies
 * both a system id and a license URL; pssh data is optional.
 */
package com.lanteza.wms.drm.cenc;

import java.util.Map;

/**
 * Verimatrix VCAS in common encryption content: the system id and license URL that the
 * Verimatrix module (or the key file) gives, and pssh data where there is any.
 */
public class CencDRMInfoVCAS extends CencDRMInfoBase
{
	public static final String KEYFILE_NAME = "vcas";

	public CencDRMInfoVCAS()
	{
	}

	@Override
	public String getSystemName()
	{
		return "Verimatrix VCAS";
	}

	@Override
	public boolean isComplete()
	{
		return systemId != null && url != null;
	}

	/**
	 * Adds VCAS to cencInfo where the key file names it: [contentName]vcas-system-id,
	 * [contentName]vcas-license-url and optionally [contentName]vcas-pssh-data.
	 */
	public static boolean ingestKeyParams(Map<String, String> cencKeyMap, CencInfo cencInfo, String contentName)
	{
		CencDRMInfoVCAS drmInfo = new CencDRMInfoVCAS();
		if (!readKeyParams(cencKeyMap, contentName + KEYFILE_NAME, drmInfo))
			return false;
		// The key id comes from cencInfo. If isComplete fails, nothing is added, so for example a
		// URL without a system id yields false.
		drmInfo.kid = cencInfo.getKIDBytes();
		if (!drmInfo.isComplete())
			return false;
		// The name given to addDRM joins contentName, 'vcas', a dash and the system id.
		cencInfo.addDRM(contentName + KEYFILE_NAME + "-" + drmInfo.getSystemId(), drmInfo);
		return true;
	}
}
