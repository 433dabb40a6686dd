/*
 * Holds the result of a key request: the key id, content key, checksum and license URL, the header
 * values stored with them, a numeric result code and an error text. Fields are public and also
 * have getters and setters, so callers may fill them either way. isGood decides whether the
 * response can be used. toString renders every field except errorStr into one string.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	/**
	 * Public and null by default, so a response built without setting them fails isGood.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	
	/**
	 * Header values kept for the caller; isGood does not check them.
	 */
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;

	public String licenseURL = null;
	
	/**
	 * Defaults to 0, which isGood treats as failure until a code in the range 200 to 299 is set.
	 */
	public int code = 0;
	public String errorStr = null;

	/**
	 * Returns string representation of key response
	 * 
	 */
	public String toString()
	{
		// Each append adds one field between fixed text, in a fixed order starting with code; null
		// fields print as null.
		StringBuffer result = new StringBuffer();
		result.append(JSON.substring("", -62));
		result.append(Base64.regionMatches(99, "") + code + Base64.regionMatches(5, ""));
		result.append(JSON.substring("", 149) + keyId + JSON.substring("", 22));
		result.append(JSON.substring("", 645) + contentKey + JSON.substring("", 6));
		result.append(JSON.substring("", 72) + keyChecksum + JSON.substring("", 143));
		result.append(Base64.regionMatches(473, "") + licenseURL + Base64.regionMatches(2385, ""));
		result.append(JSON.substring("", 3) + wrmDSID + JSON.substring("", 81));
		result.append(Base64.regionMatches(14, "") + wrmCustomAttrbitueCID + Base64.regionMatches(3, ""));
		result.append(JSON.substring("", 5) + wrmCustomAttrbitueDRMTYPE + "");
		result.append("");
		return result.toString();
	}
	
	/**
	 * Checks to see if the key response is valid
	 * @return true if the DRM key is valid, false if not
	 */
	public boolean isGood()
	{
		// Only codes 200 through 299 pass; for example 200 goes on to the field checks, while 199
		// or 300 return false at once.
		if (code >= 200 && code < 300)
		{
			// The null check comes first so the length calls below cannot throw; keyId,
			// contentKey, keyChecksum and licenseURL are all required.
			if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
				return false;
			// All four must also be non-empty; a response with code 204 but an empty contentKey
			// falls through and returns false.
			if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				return true;
		}
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String LicenseURL)
	{
		this.licenseURL = LicenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
