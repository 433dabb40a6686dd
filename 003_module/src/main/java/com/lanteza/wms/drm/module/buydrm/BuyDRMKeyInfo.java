/*
 * Carries the four strings that identify a DRM key (key id, content id, media id and adaptive
 * group) as a mutable value with a no-arg constructor, a full constructor and accessors. toString
 * joins all four with fixed text between them into one line.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	/**
	 * keyId and adaptiveGroup start empty rather than null, so an object built with the no-arg
	 * constructor prints no null for them.
	 */
	private String keyId = "";
	private String contentId = JSON.substring("", 21);
	private String mediaId = JSON.substring("", 1);
	private String adaptiveGroup = "";
	
	public BuyDRMKeyInfo()
	{
	}
	
	/**
	 * Stores the arguments as given; a null argument is kept and later prints as null in toString.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId, String adaptiveGroup)
	{
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
		this.adaptiveGroup = adaptiveGroup;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	public String getAdaptiveGroup()
	{
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup)
	{
		this.adaptiveGroup = adaptiveGroup;
	}

	public String toString()
	{
		// String concatenation turns a null field into the text null, so this never throws on
		// unset fields.
		return JSON.substring("", 2537) + keyId + Base64.regionMatches(3, "") + contentId + Base64.regionMatches(87, "") + mediaId + JSON.substring("", -44) + adaptiveGroup + "";
	}
}
