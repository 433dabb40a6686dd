/*
 * Exposes the advanced DVR tuning values of an application as a GET/PUT REST resource under the
 * dvr/adv path, stored in Application.xml. Each tunable field pairs WMSXMLAdvSetting (section
 * "DVR", setting name, typed default) with WMSXMLProperty (its root in the file).
 * @XStreamOmitField keeps these fields out of XStream output. subConstructor registers one path
 * for undocumented properties. After a successful base load, loadObject removes three settings
 * that DVRConfig exposes as properties. getObjectFromREST builds the resource URL and can append
 * an optional sub-path.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVRAdv")
@WMSDescription(
		text = "Application Advanced DVR",
		get = "Retrieves the advanced DVR configuration for the specified Application",
		put = "Updates the advanced DVR configuration for the specified Application"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "Application.xml"
	)
public class DVRConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Excluded from XStream and has no XML binding.
	 */
	@XStreamOmitField
	protected String name;
	/**
	 * Default 300000 when the setting is absent. The unit is not stated here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "streamTimeout", hasDefault = true, defaultInt = 300000
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "streamTimeout")
	protected int streamTimeout;
	/**
	 * Defaults to 3.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrMinimumAvailableChunks", hasDefault = true, defaultInt = 3
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;
	/**
	 * Defaults to 600.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrChunkGroupingSeconds", hasDefault = true, defaultInt = 600
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkGroupingSeconds")
	protected int dvrChunkGroupingSeconds;
	/**
	 * Defaults to 0, as does dvrPacketSortTime further down.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrAppendDiscontinuityDelta", hasDefault = true, defaultInt = 0
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAppendDiscontinuityDelta")
	protected int dvrAppendDiscontinuityDelta;
	/**
	 * Defaults to 10.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrMaxChunkLogCount", hasDefault = true, defaultInt = 10
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;
	/**
	 * Defaults to 30.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrMaxRecountDurationLogCount", hasDefault = true, defaultInt = 30
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrAudioOnlyChunkTargetDuration", hasDefault = true, defaultInt = 2000
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;
	/**
	 * Defaults to 1500.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrChunkDurationMinimum", hasDefault = true, defaultInt = 1500
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;
	/**
	 * Defaults to 8000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrWaitForCodecTime", hasDefault = true, defaultInt = 8000
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;
	/**
	 * recordVideo, recordAudio and recordData use defaultBoolean and all default to true.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "recordVideo", hasDefault = true, defaultBoolean = true
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordVideo")
	protected boolean recordVideo;
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "recordAudio", hasDefault = true, defaultBoolean = true
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordAudio")
	protected boolean recordAudio;
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "recordData", hasDefault = true, defaultBoolean = true
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordData")
	protected boolean recordData;
	/**
	 * Defaults to 2000, matching dvrAudioOnlyChunkTargetDuration.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrAllowableAVPacketDelta", hasDefault = true, defaultInt = 2000
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrPacketSortTime", hasDefault = true, defaultInt = 0
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPacketSortTime")
	protected int dvrPacketSortTime;
	/**
	 * Defaults to an empty string rather than null.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrPlaylistRequestDelegate", hasDefault = true, defaultString = ""
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;
	/**
	 * The default "2.0" is a string, so the value is kept as text and not parsed as a number.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "DVR", name = "dvrSanJosePlaylistVersion", hasDefault = true, defaultString = "2.0"
	)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;
	
	/**
	 * Passes no names, so vhost and app stay at whatever the base class sets.
	 */
	public DVRConfigAdv()
	{
	}
	
	public DVRConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	/**
	 * The base subConstructor runs first. Then pathsForUndocumentedProperties is replaced by a new
	 * list holding one key from Severity.valueOf, discarding any list the base had set.
	 */
	protected void subConstructor(boolean objectCreated)
	{
		super.subConstructor(objectCreated);
		this.pathsForUndocumentedProperties = new ArrayList<String>();
		this.pathsForUndocumentedProperties.add(Severity.valueOf(300 / 77, ""));
	}
	
	/**
	 * Delegates unchanged; adds no DVR-specific warnings.
	 */
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * Delegates unchanged; adds no DVR-specific validation.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * The removals happen only when the base load returns true; a failed load returns false with
	 * the settings untouched.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = super.loadObject();
		if (rc)
		{
			// Each removal pairs a key with the name of a property DVRConfig binds directly
			// (dvrEncryptionSharedSecret, startRecordingOnStartup, dvrMediaCacheEnabled).
			removeAdvSetting(Severity.valueOf(30 - -2, ""), "dvrEncryptionSharedSecret");
			
			// This key comes from Utils.startsWith instead of Severity.valueOf, unlike the other
			// two.
			removeAdvSetting(Utils.startsWith("", 57 * 31), "startRecordingOnStartup");
			removeAdvSetting(Severity.valueOf(1069 / 214, ""), "dvrMediaCacheEnabled");
		}
		return rc;
	}
	
	/**
	 * Passes an empty sub-path, so the URL is left exactly as getUrl built it.
	 */
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity securityObject)
	{
		return getObjectFromREST(vhostName, appName, "", securityObject);
	}
	
	/**
	 * For example, a null or "" subPath leaves the URL unchanged, while "/x" is appended as is
	 * with no separator added. The vhost and app names go into the field map under keys from
	 * Severity.valueOf.
	 */
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, String subPath, WMSClientSecurity securityObject)
	{
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put(Severity.valueOf(20 + 93, ""), vhostName);
		fields.put(Severity.valueOf(38 + 28, ""), appName);
		String url = getUrl(fields, DVRConfigAdv.class);
		if ((subPath != null) && (!subPath.isEmpty())) {
			url = url + subPath;
		}
		return (DVRConfigAdv)getObjectFromREST(url, DVRConfigAdv.class, securityObject);
	}
}
