/*
 * Holds advanced server settings from Server.xml: remote JMX options, a license-server proxy and
 * the server listener list. Each scalar field names its advanced setting and section, and is
 * located by an XPath or by a property under /Root/Server. XStream skips those fields, and JSON
 * maps only the listener list from this class. subConstructor adds paths for properties that are
 * not documented to the base setup. The static readers fetch the object from the class's REST
 * location, optionally with a suffix.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JsonAutoDetect NONE limits Jackson to annotated fields, so serverListeners is the only JSON
 * field declared here.
 */
@WMSDescription(
		put = "Updates the advanced Server configuration",
		text = "Advanced Server configuration",
		get = "Retrieves the advanced Server configuration")
@WMSConfig(    	
		restLocation = "/v2/servers/{serverName}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "Server.xml")
@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("ServerAdv")
public class ServerConfigAdv extends ConfigBaseAdv
{
	protected void subConstructor(boolean configurationIsRemote)
	{
		// The base setup runs first; the list assigned below then replaces whatever
		// pathsForUndocumentedProperties held after it.
		super.subConstructor(configurationIsRemote);
		
		// A fresh list is used, so exactly the three paths added below are registered, one per add
		// call.
		pathsForUndocumentedProperties = new ArrayList<>();
		pathsForUndocumentedProperties.add(Utils.startsWith("",41*39));
		pathsForUndocumentedProperties.add(Utils.startsWith("",123+82));
		pathsForUndocumentedProperties.add(Utils.startsWith("",112-100));
	}
	
	/**
	 * XStreamOmitField keeps this and the other JMX and proxy fields out of XStream output. They
	 * are tied to the XML only through the WMS annotations.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(name="enable",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;         
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="ipAddress",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="rmiServerHostName",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="rmiConnectionPort",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="authenticate",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="rmiRegistryPort",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="passwordFile",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="accessFile",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="sslSecure",sectionName="JMXRemoteConfiguration")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;
	
	/**
	 * Stored as a property named licenseServerProxyAddress under /Root/Server rather than at an
	 * element path; the annotation declares an empty-string default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(name="licenseServerProxyAddress",sectionName="LicenseServerProxy",hasDefault=true,defaultString="")
	@WMSXMLProperty(root="/Root/Server",name="licenseServerProxyAddress")
	protected String licenseServerProxyAddress;
	
	/**
	 * The annotation declares 8080 as the default port for this proxy setting.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(name="licenseServerProxyPort",sectionName="LicenseServerProxy",hasDefault=true,defaultInt=8080)
    @WMSXMLProperty(root="/Root/Server",name="licenseServerProxyPort")
    protected int licenseServerProxyPort;                        	

	@XStreamOmitField
    @WMSXMLAdvSetting(name="licenseServerProxyUsername",sectionName="LicenseServerProxy",hasDefault=true,defaultString="")
    @WMSXMLProperty(root="/Root/Server",name="licenseServerProxyUsername")
    protected String licenseServerProxyUsername;                        	

	@XStreamOmitField
    @WMSXMLAdvSetting(name="licenseServerProxyPassword",sectionName="LicenseServerProxy",hasDefault=true,defaultString="")
    @WMSXMLProperty(root="/Root/Server",name="licenseServerProxyPassword")
    protected String licenseServerProxyPassword;

	/**
	 * Listener entries are keyed by the BaseClass text under each ServerListener, exposed as key
	 * name baseclass, so two entries with the same base class share a key.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(
			xpath="/Root/Server/ServerListeners",
			keyxpath="/ServerListener/BaseClass",
			keyName="baseclass")
	protected List<ServerListenerConfig> serverListeners;

	public ServerConfigAdv()
	{
		super();
		initUrl();
	}

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	public boolean hasWarnings()
	{
		// Unlike ServerConfig, which always reports false, warnings here come from the base class.
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerConfigAdv)getObjectFromREST(getUrl(ServerConfigAdv.class),ServerConfigAdv.class,security);
	}

	/**
	 * Appends a non-empty restLoc to the class URL as plain text, with no separator added; for
	 * example, "/x" on the template /v2/servers/{serverName}/adv gives
	 * /v2/servers/{serverName}/adv/x. A null or empty restLoc uses the bare class URL, matching
	 * the one-argument form.
	 */
	public static ServerConfigAdv getObjectFromREST(String restLoc,WMSClientSecurity security)
	{
		String url = getUrl(ServerConfigAdv.class);

		if(restLoc != null && !restLoc.isEmpty())
			url += ""+restLoc;

		return (ServerConfigAdv)getObjectFromREST(url,ServerConfigAdv.class,security);
	}

}
