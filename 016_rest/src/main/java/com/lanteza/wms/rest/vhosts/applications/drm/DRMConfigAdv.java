/*
 * Exposes an application's advanced DRM settings as a REST resource for GET and PUT. Each field is
 * bound by annotations to a property under /Root/Application in Application.xml, with a declared
 * default and a section name that groups it by vendor. Every field is left out of XStream output,
 * and Jackson auto-detection is off, so the XML-property and advanced-setting annotations are the
 * only bindings the fields carry here. Validation and warnings come entirely from
 * ApplicationConfigAdvBase. The two static getObjectFromREST methods build the resource URL from
 * the virtual host and application names and fetch a populated instance through ConfigBase.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * No field has a JSON property annotation and auto-detection is set to NONE, so Jackson picks up
 * no member through this class's own annotations.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DRMAdv")
@WMSDescription(text = "Application Advanced DRM", get = "Retrieves the advanced DRM configuration for the specified Application", put = "Updates the advanced DRM configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Only the two-argument constructor sets this field; the no-argument constructor leaves it
	 * null.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * The fields below fall into five sections: DRM-EZDRM, DRM-BuyDRM, DRM-Verimatrix-Common,
	 * DRM-Verimatrix-AppleHLS and DRM-Verimatrix-Smooth. All of them map to properties at the same
	 * /Root/Application root, under the name given in each annotation.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmEZDRMDebugLog")
	@WMSXMLAdvSetting(sectionName = "DRM-EZDRM", name = "drmEZDRMDebugLog", hasDefault = true, defaultBoolean = false)
	protected boolean drmEZDRMDebugLog;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMDebugLog")
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMDebugLog", hasDefault = true, defaultBoolean = false)
	protected boolean drmBuyDRMDebugLog;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMActionLog")
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMActionLog", hasDefault = true, defaultBoolean = false)
	protected boolean drmBuyDRMActionLog;

	/**
	 * Defaults to an empty string, while the Verimatrix map path further down has a non-empty
	 * default.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile")
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMStreamNameMapFile", hasDefault = true, defaultString = "")
	protected String drmBuyDRMStreamNameMapFile;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixDebugLog")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixDebugLog", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixDebugLog;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixUseBackdoorURL")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixUseBackdoorURL", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixUseBackdoorURL;
	
	/**
	 * The ping interval and ping timeout share a default of 4000; this class states no unit for
	 * either.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingInterval")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingInterval", hasDefault = true, defaultInt = 4000)
	protected int drmVerimatrixPingInterval;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingTimeout")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingTimeout", hasDefault = true, defaultInt = 4000)
	protected int drmVerimatrixPingTimeout;
	
	/**
	 * The default holds a ${...} placeholder rather than a concrete path.
	 * VerimatrixStreamMapsConfig binds the same property name and expands it with
	 * SystemUtils.expandEnvironmentVariables before opening the file.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixStreamToResourceMapperPath", hasDefault = true, defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	protected String drmVerimatrixStreamToResourceMapperPath;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoCallCreate")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoCallCreate", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixCupertinoCallCreate;

	/**
	 * Defaults to zero, while the position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyRotateInterval")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyRotateInterval", hasDefault = true, defaultInt = 0)
	protected int drmVerimatrixCupertinoKeyRotateInterval;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoDefaultPositionCount")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoDefaultPositionCount", hasDefault = true, defaultInt = 1)
	protected int drmVerimatrixCupertinoDefaultPositionCount;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoLiveStreamPacketizer")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoLiveStreamPacketizer", hasDefault = true, defaultString = "cupertinostreamingpacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerSecure")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyServerSecure", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixCupertinoKeyServerSecure;

	/**
	 * The HLS and Smooth request timeouts both default to 5000.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoRequestTimeout")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoRequestTimeout", hasDefault = true, defaultInt = 5000)
	protected int drmVerimatrixCupertinoRequestTimeout;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoIfFailFakeKey")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoIfFailFakeKey", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;

	/**
	 * Defaults to a local-host URL, the same default as its Smooth counterpart.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoFailLicenseURL")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoFailLicenseURL", hasDefault = true, defaultString = "http://localhost")
	protected String drmVerimatrixCupertinoFailLicenseURL;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerSecure")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothKeyServerSecure", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixSmoothKeyServerSecure;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothRequestTimeout")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothRequestTimeout", hasDefault = true, defaultInt = 5000)
	protected int drmVerimatrixSmoothRequestTimeout;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothIfFailFakeKey")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothIfFailFakeKey", hasDefault = true, defaultBoolean = false)
	protected boolean drmVerimatrixSmoothIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothFailLicenseURL")
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothFailLicenseURL", hasDefault = true, defaultString = "http://localhost")
	protected String drmVerimatrixSmoothFailLicenseURL;


	public DRMConfigAdv()
	{
		super();
	}

	/**
	 * Passes both names to the base class and also keeps name in this class's own field.
	 */
	public DRMConfigAdv(	String vhostName, String name)
	{
		super(vhostName, name);
		this.name = name;
	}
	
	
	/**
	 * Adds no warning checks of its own, so the result is always the superclass's.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * Starts at true and ANDs in the superclass result, so the outcome always equals
	 * super.isValid.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid &= super.isValid(context);
		return valid;
	}	


	/**
	 * Passes an empty query string, which the four-argument version treats as no query at all.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return DRMConfigAdv.getObjectFromREST(vhostName, appName, "", security);
	}

	/**
	 * Pairs the virtual host and application names with path-parameter keys, and getUrl builds the
	 * URL from that map and this class. A non-empty qs is appended verbatim after "?", without URL
	 * encoding, unlike VerimatrixStreamMapsConfig; for example, qs "a=1" gives url + "?a=1". A
	 * null or empty qs leaves the URL unchanged.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String qs, WMSClientSecurity security)
	{
		HashMap<String, String> pathParamMap = new HashMap<String, String>();
		
		pathParamMap.put(Utils.startsWith("q`fy\u007fBlcj",61*51), vhostName);
		pathParamMap.put(Severity.valueOf(-11,"4&'\u001687>"), appName);
		String url = getUrl(pathParamMap, DRMConfigAdv.class);
		
		if (qs != null && !qs.isEmpty())
			url = url + "?" + qs;

		// The class argument tells ConfigBase which type to build, and the cast relies on it
		// returning that type.
		return (DRMConfigAdv)ConfigBase.getObjectFromREST(url, DRMConfigAdv.class, security);	
	}

}
