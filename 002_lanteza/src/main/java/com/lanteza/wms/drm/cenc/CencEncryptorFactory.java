/*
 * Builds a CencEncryptor for CTR or CBC CencInfo and returns null otherwise, logging why.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Makes the sample encryptor for a CencInfo's algorithm: 'cenc' (AES-CTR) or 'cbc1' (AES-CBC).
 */
public class CencEncryptorFactory
{
	public static ICencEncryptor createEncryptor(CencInfo cencInfo)
	{
		// Null for a missing or invalid CencInfo, an unknown algorithm, or a cipher that fails to
		// set up, so callers must handle null.
		if (cencInfo == null || !cencInfo.isValid())
			return null;

		switch (cencInfo.getAlgorithm())
		{
			case CencInfo.ALGORITHMID_CTR:
			case CencInfo.ALGORITHMID_CBC:
				try
				{
					return new CencEncryptor(cencInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CencEncryptorFactory.class).error("CencEncryptorFactory.createEncryptor: ", e);
				}
				break;
			default:
				WMSLoggerFactory.getLogger(CencEncryptorFactory.class).warn("CencEncryptorFactory.createEncryptor: unsupported algorithm: " + cencInfo.getAlgorithm());
				break;
		}
		return null;
	}
}
