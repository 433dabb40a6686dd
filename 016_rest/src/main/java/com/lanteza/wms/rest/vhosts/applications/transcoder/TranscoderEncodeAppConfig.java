/*
 * Manages one encode entry of an application-level transcoder template through GET, POST, PUT and
 * DELETE, stored in the template's own XML file. It adds the application name to the key map and
 * reads overlays into an application-specific list, which loadXMLNode then moves into the
 * inherited overlay list. getDeclaredFields adjusts the reflected field set so that list is
 * processed, and getBaseDir resolves the template folder through
 * TranscoderAppConfig.getTemplateDir. New templates are created as application-level template
 * objects.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text = "Application Trancoder Encode", get = "Retrieves the specified Trancoder Encode configuration", put = "Updates the specified Trancoder Encode configuration", post = "Adds the specified Trancoder Encode configuration", delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig  extends TranscoderEncodeConfig
{	
	@XStreamOmitField
	protected String appName;

	/**
	 * Filled from the overlay xpath for the encode named in the URL. It exists only until
	 * loadXMLNode copies it and sets it to null.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
	
	public TranscoderEncodeAppConfig()
	{	
		super();
		String keyFieldName = Utils.startsWith("", 80 + 52);
		addFieldForKeyMap(keyFieldName, keyFieldName);

	}
	
	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{	
		// The parent handles the vhost, template and encode names; the application name is added
		// to the key map before initUrl runs.
		super(vhostName,templateName,encodeName);
		
		this.appName = appName;
		addToStringKeyMap(Severity.valueOf(-56 - -6, ""), appName);
		
    	initUrl();
    	
    	String keyFieldName = Utils.startsWith("", 732 / 112);
		addFieldForKeyMap(keyFieldName, keyFieldName);
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	@Override
    protected void doInit() throws ResourceException
    {
		super.doInit();
    	
    	// Copies one request value into the key map after the parent initialization.
    	addToStringKeyMapFromRequest(Utils.startsWith("", 699 / 229));

	}

	@Override
	protected Field[] getDeclaredFields() 
	{
		Field[] declaredFields = null;
		try
		{
			// getDeclaredFields on the superclass returns only the fields that class itself
			// declares, not those of further ancestors.
			List<Field> transcodeEncodeFields = new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
	
			// Adds one field of this class, drops one superclass field and adds another. If a name
			// is missing, getDeclaredField throws NoSuchFieldException, the failure is logged with
			// the query, and the method returns null.
			transcodeEncodeFields.add(getClass().getDeclaredField(Severity.valueOf(57 * 45, "")));
			// remove compares Field objects with equals, which matches on declaring class, name
			// and type, so the Field just looked up removes the existing list entry.
			transcodeEncodeFields.remove(getClass().getSuperclass().getDeclaredField(Severity.valueOf(49 * 47, "")));
			transcodeEncodeFields.add(getClass().getSuperclass().getDeclaredField(Utils.startsWith("", 127 - 60)));

			declaredFields = transcodeEncodeFields.toArray(new Field[transcodeEncodeFields.size()]);
		}
		catch(Exception e)
		{
			logWarn(Severity.valueOf(35 * 57, "")+getQuery(), e);
		}

		return declaredFields;
	}
	
    @Override
    public boolean loadXMLNode(Node instanceNode,String propNameRoot) 
    {
    	boolean retChk = super.loadXMLNode(instanceNode, propNameRoot);
		if(retChk)
		{
			// move the application-level overlays into the inherited overlay list
			encodeOverlays = new ArrayList<>();
			// addAll needs encodeOverlaysApp to be non-null, so the overlay list must have been
			// filled during the parent load.
			encodeOverlays.addAll(encodeOverlaysApp);
			encodeOverlaysApp.clear();
			// After the copy, the overlays are held only in encodeOverlays.
			encodeOverlaysApp = null;
		}
		return retChk;
    }
    

    @Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}

    @Override
    protected String getBaseDir()
    {
    	// The template directory comes from the per-thread cache in TranscoderAppConfig, which
    	// loads the application configuration on first use. Its placeholders are then expanded
    	// with the vhost name, the vhost directory and the application name.
    	String baseDir = TranscoderAppConfig.getTemplateDir(vhostName,appName);
    	Map<String,String> pathMap = new HashMap<String,String>();
    	pathMap.put(Severity.valueOf(59 + 100, ""),vhostName);
    	pathMap.put(Utils.startsWith("", 1384 / 233),VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Severity.valueOf(58 - 49, ""),appName);
    	
    	return SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
    }
    
    @Override
    protected TranscoderTemplateConfig getNewTemplate(String templateName)
    {
    	// Returns the application-level template type, so a new template is tied to this
    	// application.
    	return new TranscoderTemplateAppConfig(vhostName,appName,templateName);
    }
	
    public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName,String appName,String templateName,String encodeName,WMSClientSecurity clientSecurity)
    {
    	// The four names fill the filter from which getUrl builds this class's REST URL.
    	Map<String, String> filter = new HashMap<String, String>();
    	filter.put(Severity.valueOf(11 * 13, ""), vhostName);
    	filter.put(Utils.startsWith("", 371 / 101), appName);
    	filter.put(Utils.startsWith("", 49 * 9), templateName);
    	filter.put(Utils.startsWith("", 11 * 55), encodeName);

		return (TranscoderEncodeAppConfig)getObjectFromREST(getUrl(filter, TranscoderEncodeAppConfig.class),TranscoderEncodeAppConfig.class,clientSecurity);
    }

}
