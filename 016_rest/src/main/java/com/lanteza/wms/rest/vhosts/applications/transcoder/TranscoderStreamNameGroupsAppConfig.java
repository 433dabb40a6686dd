/*
 * Serves the stream name groups of one application-level transcoder template as a REST list
 * resource that answers GET and POST. loadObject loads the whole template through a
 * TranscoderTemplateAppConfig for the same vhost, application and template. It then rebuilds the
 * inherited streamNameGroups list as name and URI pairs. POST is handed to a new single-group
 * resource, and that resource's status and error XML are copied onto this response.
 * getObjectFromREST fetches the same resource from the client side.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text = "Application Transcoder Stream Name Groups",
				get = "Retrieves the list of Transcoder Stream Name Groups for the specified Template",
				post = "Adds a Transcoder Stream Name Groups Configuration to the specified Template")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups",
			restVerbs = "GET,POST",
			xmlFilename = "")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	/**
	 * Left out of XStream output; the application name only locates the resource and is not part
	 * of the returned data.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		addFieldForKeyMap(Utils.startsWith("", -15), Utils.startsWith("", -15));
	}

    public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The application name is put into the key map before initUrl runs, so the URL is built
		// once the vhost, application and template names are all known.
		addToStringKeyMap(Severity.valueOf(2867, ""), appName);
		initUrl();
		addFieldForKeyMap(Severity.valueOf(70, ""), Severity.valueOf(70, ""));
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
		// Resources created through the no-argument constructor get the application name here,
		// read from the request after the base initialisation.
		addToStringKeyMapFromRequest(Severity.valueOf(32, ""));
	}

	@Override
	public boolean loadObject()
	{
		// Groups are not stored on their own, so the full template is loaded to read them.
		TranscoderTemplateAppConfig xmlObj = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		xmlObj.loadObject();
		// Clearing first means a repeated loadObject does not append the same groups twice.
		streamNameGroups.clear();
		for(TranscoderStreamNameGroupConfig streamNameGroup : xmlObj.getStreamNameGroups())
		{
			// The empty literal adds nothing, so each URI is restURI followed directly by the
			// group name. For example, a restURI of "R" and a group "g1" give "Rg1".
			streamNameGroups.add(new ShortObject(streamNameGroup.groupName, restURI + "" + streamNameGroup.groupName));
		}
		// The result of xmlObj.loadObject() is not checked; true is returned once the list has
		// been rebuilt.
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The current request is passed on so the new group resource can read the path variables
		// of this call.
		TranscoderStreamNameGroupAppConfig newObj = new TranscoderStreamNameGroupAppConfig();
		Representation rep = newObj.post(entity, getRequest());
		setStatus(newObj.getStatus());
		// When the delegate recorded an exception, its XML becomes the response body instead of
		// the representation it returned.
		if (newObj.currentException != null)
			getResponse().setEntity(newObj.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		// Fills the three path variables that getUrl substitutes into this class's REST location.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Utils.startsWith("", 3), vhostName);
		properties.put(Utils.startsWith("", -11), appName);
		properties.put(Severity.valueOf(31, ""), templateName);
		return (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(getUrl(properties, TranscoderStreamNameGroupsAppConfig.class), TranscoderStreamNameGroupsAppConfig.class, security);
	}

}
