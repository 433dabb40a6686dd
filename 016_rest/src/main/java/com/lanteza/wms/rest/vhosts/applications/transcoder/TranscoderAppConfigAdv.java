/*
 * Serves an application's advanced transcoder settings over the application's XML file through GET
 * and PUT, leaving loading, validation and saving to ApplicationConfigAdvBase. Two integer
 * settings are declared under a MediaCaster root with a default of 1. subConstructor registers one
 * extra path for undocumented properties. getObjectFromREST builds the URL from the vhost and
 * application names and can append a further name to it.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderAdv")
@WMSDescription(text = "Application Advanced Transcoder", get = "Retrieves the Advanced Transcoder configuration for the specified Application", put = "Updates the Advanced Transcoder configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;
	
	/**
	 * Both count settings are excluded from XStream output and declared in the Transcoder section
	 * with a default of 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "", hasDefault = true, defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "")
	protected int shoutcastMP3GroupCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "shoutcastAACGroupCount", hasDefault = true, defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "shoutcastAACGroupCount")
	protected int shoutcastAACGroupCount;
	
	public TranscoderAppConfigAdv()
	{	
		super();
	}
	
	public TranscoderAppConfigAdv(String vhostName, String appName)
	{	
		super(vhostName, appName);
	}

	
	@Override
	protected void subConstructor(boolean loadRemoteObject)
	{
		// The parent runs first. Assigning a new list then discards whatever the parent stored in
		// this field and leaves a single path.
		super.subConstructor(loadRemoteObject);
		
		this.pathsForUndocumentedProperties = new ArrayList<String>();
		this.pathsForUndocumentedProperties.add(Severity.valueOf(33 * 9, ""));

	}
	@Override
	public boolean hasWarnings() 
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

    /**
     * Delegates with no extra name, so the plain URL is used.
     */
    public static TranscoderAppConfigAdv getObjectFromREST(String vhostName,String appName,WMSClientSecurity clientSecurity)
    {
    	return getObjectFromREST(vhostName,appName,"",clientSecurity);
    }
    
    public static TranscoderAppConfigAdv getObjectFromREST(String vhostName,String appName,String recordingName,WMSClientSecurity clientSecurity)
    {
    	Map<String, String> filter = new HashMap<String, String>();
    	filter.put(Severity.valueOf(-33 - -31, ""), vhostName);
    	filter.put(Severity.valueOf(53 * 19, ""), appName);
		
    	String urlStr = getUrl(filter, TranscoderAppConfigAdv.class)+"";
    	
    	// The extra name is appended only when it is neither null nor empty, and it is added
    	// directly after the URL.
    	if(recordingName!=null && recordingName.isEmpty() == false)
    		urlStr += recordingName;

		return (TranscoderAppConfigAdv)getObjectFromREST(urlStr,TranscoderAppConfigAdv.class,clientSecurity);
    }
}
