/*
 * Holds the DVR settings of one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. Each can be read and replaced through
 * its getter and setter. The directory and strategy default to fixed strings; the duration
 * defaults to zero, the origin URL to null and the store name to empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String storageDir = JSON.substring("", 7 * 35);
	private String archiveStrategy = JSON.substring("", -24 - 7);
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl = null;
	private String storeName = "";


	public DvrApplicationContext(IApplicationInstance applicationInstance) {
		this.applicationInstance = applicationInstance;
	}
	
	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getStoreName() {
		return this.storeName;
	}
	
	public void setStoreName(String name) {
		this.storeName = name;
	}
	
	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl() {
		return this.repeaterChunkOriginUrl;
	}
	
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	@Override
	public String toString()
	{
		// Formats store name, storage directory, archive strategy, window duration and origin URL
		// in that order; the application instance is not included.
		return String.format(Base64.regionMatches(-22 - -35, ""), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
