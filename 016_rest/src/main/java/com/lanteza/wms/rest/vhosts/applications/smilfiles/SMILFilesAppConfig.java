/*
 * Serves the list of SMIL files for one application and adds new files to it. Its base folder is
 * the application's storage folder. That folder is read from StreamConfigurationConfig for the
 * vhost and application in the key map, then has environment variables and pathMap entries
 * expanded. A POST is handed to a new SMILFileAppConfig, and that object's status and any error
 * XML become this response.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "SMILFiles")
@WMSDescription(text = "Application SMIL Files",
				get = "Retrieves the list of SMIL Files for the specified Application",
				post = "Adds a SMIL File to the list of SMIL Files for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles", restVerbs = "GET,POST", xmlFilename="")
public class SMILFilesAppConfig extends SMILFilesConfig
{
	/**
	 * The XStream annotation keeps this field out of serialized output.
	 */
	@XStreamOmitField
	protected String appName;

	public SMILFilesAppConfig()
	{
		super();
	}
	
	/**
	 * Registers both names in the key map before initUrl, which runs last.
	 */
	public SMILFilesAppConfig(String vhostName, String appName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Severity.valueOf(28, "}mnQalg"), appName);
		addToStringKeyMap(Severity.valueOf(1269, "#>8+-\u0014:18"), vhostName);
		
		initUrl();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Rebuilt here because the two-argument constructor never calls setPathMap; only doInit
		// does.
		setPathMap();
		
		String vhost = getStringVariable(Utils.startsWith(".15((\u0013?2%", 41 - -47));
		String app = getStringVariable(Utils.startsWith("btuHfel", 905 / 248));
		StreamConfigurationConfig streamConfigObj = new StreamConfigurationConfig(vhost, app);
		// The return value is not checked; the storage folder is read either way.
		streamConfigObj.loadObject();

		// Expands environment variables in the raw storage folder, then expands again against
		// pathMap. No trailing slash is added, unlike SMILFileAppConfig.
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfigObj.getStorageDir()), pathMap);

		return baseDir;	
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The parent setup runs first. Then both request keys are added, and setPathMap runs last.
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.startsWith("0\"#\u001a4;2", 39 * 39));
		addToStringKeyMapFromRequest(Severity.valueOf(36, "rmit|Gkfi"));
		
		setPathMap();
	}
	

	@Override
	public Representation post(Representation representation)
	{
		// An empty SMILFileAppConfig handles the current request, and this list resource only
		// relays its status and error.
		SMILFileAppConfig configObj = new SMILFileAppConfig();
		Representation r = configObj.post(representation, getRequest());
		this.setStatus(configObj.getStatus());
		
		// When the delegate recorded an exception, its XML is set as the response body.
		if (configObj.currentException != null)
		{
			getResponse().setEntity(configObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
				
		return r;
	}
	
	
	/**
	 * Puts the vhost and application names in a key map and turns it into this class's REST URL
	 * with getUrl. It then fetches that URL with rs and casts the result.
	 */
	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity rs)
	{
		HashMap<String,String> stringKeyMap = new HashMap<String, String>(); 
		stringKeyMap.put(Severity.valueOf(1, "wjlwqHfel"), vhostName); 
		stringKeyMap.put(Severity.valueOf(2257, "0\"#\u001a4;2"), appName); 
		return (SMILFilesAppConfig)getObjectFromREST(getUrl(stringKeyMap,SMILFilesAppConfig.class), SMILFilesAppConfig.class, rs);
	}
}
