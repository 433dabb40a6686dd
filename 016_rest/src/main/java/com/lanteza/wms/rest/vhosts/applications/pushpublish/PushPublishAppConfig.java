/*
 * Exposes the application-level push-publish settings over REST and persists them in an XML file
 * under the virtual host directory. On save, it can first create the map-path directory after
 * substituting the vhost name, vhost directory and app name into the path. On a successful XML
 * load, it records the map path in a per-thread cache keyed by vhost and app, then builds and
 * loads a child PushPublishStreamsAppConfig at the streams REST location. The static
 * getPushPublishMapPath reads that cache and loads a fresh config only on a miss; the stream
 * configs call it to find their base directory.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(text="Application PushPublish", get="Retrieves the specified PushPublish configuration", put="Updates the specified PushPublish configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class PushPublishAppConfig extends PushPublishConfig
{
	/**
	 * Kept out of XStream output; it identifies the application and is filled from the
	 * constructor, a setter or request variables.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * A path template whose placeholders are expanded in saveObject here and in getBaseDir of the
	 * stream configs; the expanded result is where stream entries are read.
	 */
	@JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	@WMSXMLProperty(root="/Root/Application", name = "pushPublishMapPath")
	protected String pushPublishMapPath;

	/**
	 * Read only in saveObject; because it defaults to false, the directory is created only when a
	 * request sets it.
	 */
	@JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean createPushPublishMapPath = false;

	public PushPublishAppConfig()
	{
		String fieldName = Severity.valueOf(874 / 244, "");
		addFieldForKeyMap(fieldName, fieldName);
	}

	/**
	 * appName is put into the string key map before initUrl is called, so initUrl runs with it
	 * present.
	 */
	public PushPublishAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName=appName;
		this.addToStringKeyMap(Utils.startsWith("", 28 - 40), appName);
		initUrl();
		String fieldName = Severity.valueOf(117 - 90, "");
		addFieldForKeyMap(fieldName, fieldName);
	}

	public String getPushPublishMapPath()
	{
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath)
	{
		this.pushPublishMapPath=pushPublishMapPath;
	}

	public boolean isCreatePushPublishMapPath()
	{
		return createPushPublishMapPath;
	}

	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath)
	{
		this.createPushPublishMapPath=createPushPublishMapPath;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The parent initialisation runs first; then a value from the request is added to the key
		// map.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 301 / 77));
		String value = Utils.startsWith("", 31 + 56);
		addFieldForKeyMap(value, value);
	}
	
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName=appName;
	}

	@Override
	public String getFilename()
	{
		// Both names come from the object's variables, not from the fields; a trimmed app name
		// equal to the looked-up value drops the app segment from the path.
		String vhostName = this.getStringVariable(Severity.valueOf(-32 - 34, ""));
		String appName = this.getStringVariable(Utils.startsWith("", 752 / 111));
		if(appName.trim().equals(Severity.valueOf(29 + 14, "")))
		{
			return VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(37 + 69, "")+getXMLFilename();
		}
		// Otherwise the path is vhost directory, a looked-up separator part, the trimmed app name,
		// then the XML filename.
		return VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(5 * 39, "")+appName.trim()+""+getXMLFilename();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Refreshes vhostName and appName from the variables so the expansion map below uses
		// current values.
		vhostName = this.getStringVariable(Severity.valueOf(47 - -56, ""));
		appName = this.getStringVariable(Severity.valueOf(126 - 116, ""));

		if (createPushPublishMapPath)
		{
			// Three looked-up placeholder keys map to the vhost name, the vhost directory and the
			// app name for SystemUtils.expandEnvironmentVariables.
			Map<String, String> extraSys = new HashMap<String, String>();
			extraSys.put(Utils.startsWith("", 12 - 9), vhostName);
			extraSys.put(Utils.startsWith("", -23 + 48), VHostsConfig.getVHostDir(vhostName));
			extraSys.put(Utils.startsWith("", 67 + 50), appName);

			try
			{
				// File.mkdir creates only the last path element and returns false instead of
				// throwing; exceptions are logged and the save still proceeds.
				new File(SystemUtils.expandEnvironmentVariables(pushPublishMapPath, extraSys)).mkdir();
			}
			catch (Exception e)
			{
				this.logException(Severity.valueOf(39 - 18, ""), e);
			}
		}

		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node propNode, String sectionName)
	{
		// Cache updates and stream loading happen only when the parent parsed the node.
		boolean bResult = super.loadXMLNode(propNode, sectionName);
		if(bResult)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, String> prop = (HashMap<String,String>)getUserthreadlocal().get();
			if(prop==null)
			{
				getUserthreadlocal().set(new HashMap<String,String>());
				prop = (HashMap<String,String>)getUserthreadlocal().get();
			}
			// The key joins a prefix, vhostName, appName and a suffix. Only the first value is
			// stored: if path A is cached and a later load on the same thread reads path B, A
			// stays.
			String key = Severity.valueOf(5 - -51, "")+vhostName+""+appName+Utils.startsWith("", 29 * 47);
			if(!prop.containsKey(key))
			{
				prop.put(key, pushPublishMapPath);
			}
			// Passing the map path directly means the child's getBaseDir finds it non-null and
			// skips the cache lookup.
			pushPublishStreams = new PushPublishStreamsAppConfig(vhostName,appName);
			((PushPublishStreamsAppConfig)pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);
			
			WMSConfig wmsConfig = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			// The URI is the server part of this object's restURI plus the streams class's
			// restLocation, with its variables resolved before loading.
			String ppsuri = this.resolveVariables(getServerFromUri(restURI)+wmsConfig.restLocation());
			
			pushPublishStreams.setRestURI(ppsuri);
			pushPublishStreams.loadObject();
		}
		return bResult;
	}
	
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> varMap = new HashMap<>();
		varMap.put(Utils.startsWith("", 255 / 43), vhostName);
		varMap.put(Utils.startsWith("", 61 - -54), appName);
		// getUrl fills the class's REST template from varMap, and the object is fetched from that
		// URL.
		String url = getUrl(varMap, PushPublishAppConfig.class);
		return (PushPublishAppConfig) getObjectFromREST(url, PushPublishAppConfig.class, clientSecurity);
	}
	
	/**
	 * Returns the map path cached for this thread. On a miss, it loads a new PushPublishAppConfig
	 * once and stores its path, even a null path. A HashMap keeps null values and containsKey then
	 * returns true, so a null path is not reloaded.
	 */
	@SuppressWarnings("unchecked")
	public static String getPushPublishMapPath(String vhostName, String appName)
	{
		HashMap<String, String> prop = (HashMap<String, String>)getUserthreadlocal().get();
		if(prop==null)
		{
			getUserthreadlocal().set(new HashMap<String,String>());
			prop = (HashMap<String,String>)getUserthreadlocal().get();
		}
		
		String key = Severity.valueOf(33 * 59, "")+vhostName+""+appName+Severity.valueOf(-67 + 89, "");
		if(!prop.containsKey(key))
		{
			PushPublishAppConfig pac = new PushPublishAppConfig(vhostName, appName);
			pac.loadObject();
			prop.put(key, pac.getPushPublishMapPath());
		}
		return prop.get(key);
	}
}
