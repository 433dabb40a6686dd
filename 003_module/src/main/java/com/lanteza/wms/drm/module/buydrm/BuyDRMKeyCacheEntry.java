package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * 
 * An entry in <code>BuyDRMKeyCache</code> consisting of information specific to PlayReady.
 * 
 * It also includes information associated with the source of the request to BuyDRM to ensure that the content ID, media ID, and adaptive group is locked to the initial request.
 * <ul>
 * <li>PlayReadyKeyInfo</li>
 * <li>content ID</li>
 * <li>media ID</li>
 * <li>adaptive group</li> 
 * </ul>
 * 
 *
 */
public class BuyDRMKeyCacheEntry
{
	protected long timecode = -1;
	protected BuyDRMStreamNameMapMatch match = null;
	protected PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	protected String adaptiveGroup = null;
	
	/**
	 * 
	 * Timestamp of the last use of this entry. This is used to detect if the entry has expired during a trim event.
	 * 
	 * @return timestamp in milliseconds
	 */
	public long getTimecode()
	{
		return timecode;
	}
	
	/**
	 * 
	 * Set the time stamp of this entry.
	 * 
	 * @param timecode
	 */
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	/**
	 * 
	 * Returns the resolved BuyDRM stream name map information.
	 * 
	 * @return stream name map match
	 */
	public BuyDRMStreamNameMapMatch getMatch()
	{
		return match;
	}
	
	/**
	 * 
	 * Sets the resolved BuyDRM stream name map information.
	 * 
	 * @param match
	 */
	public void setMatch(BuyDRMStreamNameMapMatch match)
	{
		this.match = match;
	}
	
	/**
	 * 
	 * Resolved BuyDRM key information
	 * 
	 * @return key information
	 */
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	/**
	*
	* Set the resolved BuyDRM key information
	* 
	* @param keyInfo
	*/
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
	
	/**
	 * Get the content ID that was used for the BuyDRM key request
	 * 
	 * @return content ID allocated to granted key
	 */
	public String getContentId()
	{
		return contentId;
	}
	
	/**
	 * 
	 * Set the content ID from the granted key.
	 * 
	 * @param contentId
	 */
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}
	
	/**
	 * 
	 * Get the media ID allocated to the granted key.
	 * 
	 * @return media ID allocated to granted key
	 */
	public String getMediaId()
	{
		return mediaId;
	}
	
	/**
	*
	* Set the media ID allocated to the granted key.
	 * 
	* @param mediaId
	*/
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	/**
	 * 
	 * Get the adaptive group allocated to the granted key.
	 * 
	 * @return adaptive group allocated to the granted key.
	 */
	public String getAdaptiveGroup()
	{
		return adaptiveGroup;
	}
	
	/**
	 * 
	 * Set the adaptive group allocated to the granted key.
	 * 
	 * @param adaptiveGroup which is used to map a group of variants to the same key.
	 */
	public void setAdaptiveGroup(String adaptiveGroup)
	{
		this.adaptiveGroup = adaptiveGroup;
	}

}
