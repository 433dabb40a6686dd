/*
 * Summarizes one application for a list response. It is built from a name, an ApplicationConfig
 * and a URI root, and it derives DRM, transcoder and DVR flags from the config's modules,
 * transcoder settings and stream packetizer. Those flags and the app type are exposed through
 * XStream and Jackson annotated fields. ApplicationsConfig.loadObject creates one of these for
 * each cached application.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject
{

    public AppShortObject()
    {
    }

    /**
     * Each flag starts false and changes only when the matching part of the config is non-null, so
     * a partly loaded ApplicationConfig yields false rather than a null flag.
     */
    public AppShortObject(String name, ApplicationConfig appObj, String restUriRoot)
    {
    	super(name, restUriRoot);
    	
    	appType=appObj.appType;
    	
    	drmEnabled=false;
    	// DRM counts as enabled when the module list contains any of the three DRMConfig module
    	// constants, and |= keeps an earlier match true.
    	if(appObj.getModules() != null)
    	{
    		drmEnabled |= appObj.getModules().contains(DRMConfig.drmEZDRMMod);
    		drmEnabled |= appObj.getModules().contains(DRMConfig.drmBUYDRMMod);    		
    		drmEnabled |= appObj.getModules().contains(DRMConfig.drmVerimatrixMod);
    	}
    	
    	transcoderEnabled=false;
    	// The nested null checks guard both the transcoder config and its live-stream transcoder
    	// value. The value is lower-cased before it is compared with a string from
    	// Severity.valueOf, so letter case in the stored value does not affect the result.
    	if(appObj.transcoderConfig!=null)
    		if(appObj.transcoderConfig.getLiveStreamTranscoder()!= null)
    			transcoderEnabled=appObj.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.valueOf(764 / 119, ""));
    				
    	dvrEnabled=false;
    	// DVR is enabled when the packetizer value contains any of the three key strings, and |=
    	// keeps the first match.
    	if(appObj.streamConfig != null)
    	{
    		if(appObj.streamConfig.getLiveStreamPacketizer() != null)
    		{
    			dvrEnabled |= appObj.streamConfig.getLiveStreamPacketizer().contains(Utils.startsWith("", 15 * 37));
    			dvrEnabled |= appObj.streamConfig.getLiveStreamPacketizer().contains(Utils.startsWith("", 39 - -47));    		
    			dvrEnabled |= appObj.streamConfig.getLiveStreamPacketizer().contains(Severity.valueOf(459 / 70, ""));    		    			
    		}
    	}
    }

	@XStreamAlias("AppType")
    @JsonProperty("appType")
	protected String appType;

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}


	@XStreamAlias("DVREnabled")
    @JsonProperty("dvrEnabled")
	protected Boolean dvrEnabled;

	public Boolean getDvrEnabled()
	{
		return dvrEnabled;
	}

	public void setDvrEnabled(Boolean dvrEnabled)
	{
		this.dvrEnabled = dvrEnabled;
	}


	@XStreamAlias("DRMEnabled")
    @JsonProperty("drmEnabled")
	protected Boolean drmEnabled;

	public Boolean getDrmEnabled()
	{
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled)
	{
		this.drmEnabled = drmEnabled;
	}


	@XStreamAlias("TranscoderEnabled")
    @JsonProperty("transcoderEnabled")
	protected Boolean transcoderEnabled;

	public Boolean getTranscoderEnabled()
	{
		return transcoderEnabled;
	}

	public void setTranscoderEnabled(Boolean transcoderEnabled)
	{
		this.transcoderEnabled = transcoderEnabled;
	}

	/**
	 * Equality needs both the base ShortObject comparison and a matching app type.
	 */
	public boolean equals(Object obj)
	{
		boolean rc=super.equals(obj);
		rc&=appType.equals(((AppShortObject)obj).appType);
		
		return rc;
	}	
    
}
