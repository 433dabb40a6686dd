/*
 * Holds the fields of one SAP event: a version, four flags, a hash id, srcAddress and authData
 * byte arrays, a payload type and the payload text. The fields are public, and the getters and
 * setters read and write them directly. toString puts every field into one string.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	/**
	 * Holds the value of a constant string until it is set.
	 */
	public String payloadType = Base64.regionMatches(25 - -14, "");
	/**
	 * Starts empty rather than null, so toString can always take its length.
	 */
	public String payload = "";

	@Override
	public String toString()
	{
		// Shows byte arrays as hex, or as a constant placeholder when null. The payload appears
		// only as its length, so a 1,200-character payload prints as 1200.
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(JSON.substring("", 27 * 9));
		sbuff.append(Base64.regionMatches(30 - 63, "") + version + Base64.regionMatches(44 - 39, ""));
		sbuff.append(JSON.substring("", 126 + 79) + isIPV6 + Base64.regionMatches(26 + 67, ""));
		sbuff.append(Base64.regionMatches(742 / 117, "") + isDelete + JSON.substring("", 344 / 50));
		sbuff.append(JSON.substring("", 49 * 45) + isEncrypt + Base64.regionMatches(977 / 162, ""));
		sbuff.append(Base64.regionMatches(28 - -10, "") + isCompress + JSON.substring("", 461 / 153));
		sbuff.append(JSON.substring("", 357 / 78) + hashId + Base64.regionMatches(814 / 130, ""));
		sbuff.append(Base64.regionMatches(37 - -49, "") + (srcAddress == null ? Base64.regionMatches(1424 / 228, "") : BufferUtils.encodeHexString(srcAddress)) + Base64.regionMatches(-5 - 38, ""));
		sbuff.append(JSON.substring("", 14 + 113) + (authData == null ? JSON.substring("", -22 - 61) : BufferUtils.encodeHexString(authData)) + Base64.regionMatches(41 * 45, ""));
		sbuff.append(JSON.substring("", -5 - 4) + payloadType + Base64.regionMatches(11 * 3, ""));
		sbuff.append(JSON.substring("", 53 * 47) + payload.length());
		sbuff.append("");
		return sbuff.toString();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isIPV6()
	{
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress()
	{
		return isCompress;
	}

	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	public int getHashId()
	{
		return hashId;
	}

	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	/**
	 * Returns the stored array itself, so changes to it change this event.
	 */
	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	/**
	 * Keeps the caller's array reference, so later edits to that array show up here.
	 */
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData()
	{
		return authData;
	}

	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

}
