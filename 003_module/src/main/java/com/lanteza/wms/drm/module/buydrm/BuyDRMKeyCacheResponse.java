/*
 * Holds the outcome of looking up a PlayReady key: a numeric status code from the constants below,
 * a status text, the key info itself and the content, media and adaptive-group identifiers stored
 * alongside it. Every field is set and read through plain accessors, so callers fill in only the
 * fields that apply.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	/**
	 * Status codes for setStatus; no code 4 is defined, so the values go from 3 to 5.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;
	
	/**
	 * A new response reports STATUS_UNKNOWN until setStatus is called.
	 */
	private int status = STATUS_UNKNOWN;
	private String statusStr = JSON.substring("", 121);
	/**
	 * Stays null until setKeyInfo is called, so callers must check it before use.
	 */
	private PlayReadyKeyInfo keyInfo = null;

	/**
	 * Protected rather than private, so subclasses can read these three directly without the
	 * getters.
	 */
	protected String contentId = null;
	protected String mediaId = null;
	protected String adaptiveGroup = null;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr()
	{
		return statusStr;
	}

	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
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
}
