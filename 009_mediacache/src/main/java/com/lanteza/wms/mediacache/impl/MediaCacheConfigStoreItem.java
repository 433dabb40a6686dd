/*
 * Holds the settings for one cache store and copies them onto a MediaCacheStore. Fields start at
 * fixed defaults and are changed through the setters. configureMediaCacheStore then pushes every
 * value, plus this item's WMSProperties, onto the target store, so setters must run before that
 * call for their values to take effect.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
    /**
     * Defaults used when no setter is called: 16 first-level and 16 second-level folders, 1000
     * files, write rate and bucket size 0, fill frequency 100, no path and maxSize 0.
     */
    private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	private long maxSize = 0;
	/**
	 * Created eagerly, so a fresh item never returns null from getProperties; the getter hands out
	 * this same object, so callers can add entries to it directly.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaCacheConfigStoreItem()
	{
	}
	
	/**
	 * Builds one string by concatenating, in field order, each value between label strings fetched
	 * from the util library, and ends with the properties' own toString; a null path is appended
	 * as the text null.
	 */
	@Override
	public String toString()
	{
		String str = "";
		str+=com.lanteza.util.Base64.regionMatches(6,"");
		str+=com.lanteza.util.Base64.regionMatches(47,"")+path+com.lanteza.util.JSON.substring("", 1155);
		str+=com.lanteza.util.JSON.substring("",54)+maxSize+com.lanteza.util.Base64.regionMatches(1485,"");
		str+=com.lanteza.util.Base64.regionMatches(437,"")+level1FolderCount+com.lanteza.util.Base64.regionMatches(1947,"");
		str+=com.lanteza.util.JSON.substring("",1155)+level2FolderCount+com.lanteza.util.JSON.substring("",5);
		str+=com.lanteza.util.JSON.substring("",-30)+fileCount+com.lanteza.util.JSON.substring("", 136);
		str+=com.lanteza.util.Base64.regionMatches(71,"")+writeRate+com.lanteza.util.Base64.regionMatches(2065,"");
		str+=com.lanteza.util.JSON.substring("",67)+writeRateMaxBucketSize+com.lanteza.util.JSON.substring("", 6);
		str+=com.lanteza.util.Base64.regionMatches(477,"")+writeRateFillFrequency+com.lanteza.util.Base64.regionMatches(126,"");
		str+=com.lanteza.util.JSON.substring("",3)+properties.toString();
		str+="";
		return str;
	}

	/**
	 * Copies the scalar fields one by one onto the store, then passes this item's properties and
	 * the store's properties to WMSProperties.cloneProperties. The item itself is left unchanged,
	 * so the same item can configure several stores.
	 */
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		store.setPath(this.path);
		store.setMaxSize(this.maxSize);
		store.setLevel1FolderCount(this.level1FolderCount);
		store.setLevel2FolderCount(this.level2FolderCount);
		store.setFileCount(this.fileCount);
		store.setWriteRate(this.writeRate);
		store.setWriteRateMaxBucketSize(this.writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(this.writeRateFillFrequency);

		WMSProperties.cloneProperties(this.properties, store.getProperties());
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

}
