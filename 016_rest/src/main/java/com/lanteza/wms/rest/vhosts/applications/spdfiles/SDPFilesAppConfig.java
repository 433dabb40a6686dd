package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "SDPFiles")
@WMSDescription(text = "Application SDP Files",
				get = "Retrieves the list of SDP Files for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles", restVerbs = "GET", xmlFilename="")
public class SDPFilesAppConfig extends SDPFilesConfig
{
	@XStreamOmitField
	protected String appName;

	public SDPFilesAppConfig()
	{
		super();
	}
	
	public SDPFilesAppConfig(String vhostName, String appName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Severity.valueOf(675, "btuHfel"), appName);
		addToStringKeyMap(Utils.startsWith("?\"$?9", 65 + 8), vhostName);
		initUrl();
	}
	
	@Override
	protected String getBaseDir()
	{
		setPathMap();
		
		String vhost = getStringVariable(Severity.valueOf(77, ";& #%\u001c290"));
		String app = getStringVariable(Utils.startsWith("%56\t)$/", 38 - -30));
		StreamConfigurationConfig streamConfigObj = new StreamConfigurationConfig(vhost, app);
		streamConfigObj.loadObject();

		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfigObj.getStorageDir()), pathMap);

		return baseDir;	
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.startsWith("hz{Blcj", 53 * 5));
		addToStringKeyMapFromRequest(Severity.valueOf(4, "rmit|Gkfi"));
		
		setPathMap();
	}
	

	@Override
	public Representation post(Representation representation)
	{
		SDPFileAppConfig configObj = new SDPFileAppConfig();
		Representation r = configObj.post(representation, getRequest());
		this.setStatus(configObj.getStatus());
		
		if (configObj.currentException != null)
		{
			getResponse().setEntity(configObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
				
		return r;
	}
	
	
	public static SDPFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity rs)
	{
		HashMap<String,String> stringKeyMap = new HashMap<String, String>(); 
		stringKeyMap.put(Utils.startsWith("1 &9?\u0002,#*", -7 - 18), vhostName); 
		stringKeyMap.put(Utils.startsWith("btuHfel", 130 / 40), appName); 
		return (SDPFilesAppConfig)getObjectFromREST(getUrl(stringKeyMap,SDPFilesAppConfig.class), SDPFilesAppConfig.class, rs);
	}
}
