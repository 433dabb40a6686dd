/*
 * One configured cache source: where it reads from, how its data is cached, and extra properties.
 * configureMediaCacheSource() copies every field onto a MediaCacheSourceBasic, and toString()
 * renders the same fields for the source list's log.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * 256*1024 = 262,144.
	 */
	private int defaultBlockSize = 256*1024;
	/**
	 * 20*60*1000 = 1,200,000; the minimum below is 1*60*1000 = 60,000, twenty times smaller.
	 */
	private long maxTimeToLive = (20*60*1000);
	private long minTimeToLive = (1*60*1000);
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;

	/**
	 * Empty strings by default, unlike the two class names, which stay null until set.
	 */
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	private String readerClass = null;
	private String baseClass = null;
	
	private WMSProperties properties = new WMSProperties();

	
	/**
	 * Label/value pairs in a fixed order, ending with the properties; null class names print as
	 * "null".
	 */
	public String toString()
	{
		String ret = JSON.substring("",31*7);
		
		ret += Base64.regionMatches(-13-38,"")+name+Base64.regionMatches(53+68,"");
		ret += Base64.regionMatches(52- -52,"")+basePath+Base64.regionMatches(12- -30,"");
		ret += JSON.substring("",47*49)+prefix+JSON.substring("",20+98);
		ret += Base64.regionMatches(-19- -54,"")+baseClass+Base64.regionMatches(863/248,"");
		ret += Base64.regionMatches(315/100,"")+readerClass+JSON.substring("",534/114);
		ret += JSON.substring("",1263/201)+defaultBlockSize+Base64.regionMatches(37*53,"");
		ret += JSON.substring("",-39-1)+maxTimeToLive+Base64.regionMatches(141/40,"");
		ret += JSON.substring("",7*19)+minTimeToLive+JSON.substring("",-42-35);
		ret += Base64.regionMatches(378/106,"")+readAhead+Base64.regionMatches(-41-51,"");
		ret += Base64.regionMatches(728/114,"")+readAheadThreshold+Base64.regionMatches(323/70,"");
		ret += JSON.substring("",92-36)+passThru+JSON.substring("",655/95);
		ret += JSON.substring("",124+72)+properties.toString();

		return ret;
	}
	
	/**
	 * basePath goes to setSourcePath, the one field whose target setter has another name; values
	 * are not checked, so a minimum time to live above the maximum is passed on as is.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource)
	{
		mediaCacheSource.setName(name);
		mediaCacheSource.setSourcePath(basePath);
		mediaCacheSource.setPrefix(prefix);
		mediaCacheSource.setBaseClass(baseClass);
		mediaCacheSource.setReaderClass(readerClass);
		mediaCacheSource.setDefaultBlockSize(defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(minTimeToLive);
		mediaCacheSource.setReadAhead(readAhead);
		mediaCacheSource.setReadAheadThreshold(readAheadThreshold);
		mediaCacheSource.setPassThru(passThru);
		
		// Reuses the source's own properties object and hands it, with this item's properties, to
		// WMSProperties.cloneProperties.
		WMSProperties mediaCacheSourceProps = mediaCacheSource.getProperties();
		WMSProperties.cloneProperties(properties, mediaCacheSourceProps);
	}

	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	/**
	 * Live object; entries added before configureMediaCacheSource() reach the source.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
}
