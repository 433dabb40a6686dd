/*
 * Models one transcoder template stored per application in an XML file named after the template,
 * with GET, PUT, POST and DELETE. It adds the application name to the vhost-level template config
 * and resolves files under the application's template directory. Three XML lists are read through
 * @WMSXMLList into application-specific element classes: encodes, stream name groups and decode
 * overlays. After a load, their contents move into the inherited lists and the application lists
 * are set to null. Before writing, decode overlays are turned back into application objects.
 * getDeclaredFields makes reflection see the three application lists next to the parent's fields.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text = "Application Trancoder Template",
				get = "Retrieves the specified Trancoder Template configuration",
				put = "Updates the specified Trancoder Template configuration",
				post = "Adds the specified Trancoder Template configuration",
				delete = "Deletes the specified Trancoder Template configuration")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}",
			restVerbs = "GET,PUT,POST,DELETE",
			xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * Each Encode element under the given xpath is matched by its Name child, and the match is
	 * recorded under the key encodeName.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;

	/**
	 * Same mapping for StreamNameGroup elements, keyed by Name as groupName.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;

	/**
	 * Same mapping for decode video Overlay elements, keyed by Name as overlayName.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

	public TranscoderTemplateAppConfig()
	{
		super();
	}

	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.startsWith("", 177), appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}

	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Lets instances built by Restlet through the no-argument constructor pick up the
		// application name from the request.
		addToStringKeyMapFromRequest(Utils.startsWith("", 46));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try
		{
			List<Field> fieldList = new ArrayList<Field>();
			// Uses the runtime class and its direct superclass. The parent's fields are kept, and
			// only three fields of this class are added by name, so appName is not among them.
			fieldList.addAll(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Utils.startsWith("", 399)));
			fieldList.add(this.getClass().getDeclaredField(Utils.startsWith("", 5)));
			fieldList.add(this.getClass().getDeclaredField(Severity.valueOf(24, "")));
			fields = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch (Exception e)
		{
			// Any lookup failure, such as a field name that does not exist, logs a warning, and
			// null is returned.
			ConfigBase.logWarn(Severity.valueOf(171, "") + getQuery(), e);
		}
		return fields;
	}

	@Override
	protected String getBaseDir()
	{
		// The vhost and application names are re-read from the request variables on each call. The
		// template directory from TranscoderAppConfig then has its placeholders filled with the
		// vhost name, the vhost directory and the application name.
		vhostName = getStringVariable(Utils.startsWith("", 4));
		appName = getStringVariable(Severity.valueOf(5, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Severity.valueOf(134, ""), vhostName);
		variables.put(Severity.valueOf(122, ""), VHostsConfig.getVHostDir(vhostName));
		variables.put(Severity.valueOf(4, ""), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, variables);
	}

	@Override
	public boolean loadXMLNode(Node stn, String sFile)
	{
		boolean loaded = super.loadXMLNode(stn, sFile);
		if (loaded)
		{
			// The application lists are moved into the inherited lists, so after a successful load
			// getEncodesApp, getStreamNameGroupsApp and getDecodeOverlaysApp return null.
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;

			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;
			
			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}
		return loaded;
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		// Only decode overlays are converted here. Each one is copied into a
		// TranscoderOverlayDecodeAppConfig, and the inherited list is then cleared and set to null
		// before the parent writes the document.
		if (decodeOverlays != null)
		{
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for (TranscoderOverlayDecodeConfig obj : decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig newobj = new TranscoderOverlayDecodeAppConfig((TranscoderOverlayDecodeConfig) obj);
				decodeOverlaysApp.add(newobj);
			}
			decodeOverlays.clear();
			decodeOverlays = null;
		}
		return super.updateXML(doc);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// A new template keeps this object's vhost and application; only the template name
		// changes.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		Map<String, String> properties = new HashMap<String, String>();
		// Path variables for getUrl; the cast is needed because the inherited getObjectFromREST
		// returns a general type.
		properties.put(Severity.valueOf(19, ""), vhostName);
		properties.put(Utils.startsWith("", 44), appName);
		properties.put(Severity.valueOf(6, ""), templateName);
		return (TranscoderTemplateAppConfig) getObjectFromREST(getUrl(properties, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, security);
	}
}
