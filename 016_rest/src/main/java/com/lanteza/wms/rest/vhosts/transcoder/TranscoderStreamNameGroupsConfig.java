/*
 * Serves the list of stream name groups that belong to one transcoder template, and accepts POSTs
 * that add a group to it. The two-argument constructor puts the vhost and template names into the
 * key map and then builds the resource URL. loadObject does not read a file of its own: it loads
 * the whole TranscoderTemplateConfig for the same names and turns each of its groups into a
 * name-plus-link ShortObject. post hands the request to a fresh TranscoderStreamNameGroupConfig
 * and copies its status and any error back. getObjectFromREST is the client-side path, which
 * fetches this list from a remote server by URL.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text="VHost Transcoder Stream Name Groups",
				get="Retrieves the list of Transcoder Stream Name Groups for the specified Template",
				post="Adds a Transcoder Stream Name Groups Configuration to the specified Template")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="{templateName}.xml")
public class TranscoderStreamNameGroupsConfig extends ConfigBase {
	
	/**
	 * Kept out of XStream output; set by the two-argument constructor and read by loadObject to
	 * find the owning template.
	 */
	@XStreamOmitField
	public String vhostName;
	
	@XStreamOmitField
	public String templateName;

	@JsonProperty("streamNameGroups")
	@XStreamImplicit(itemFieldName="StreamNameGroup")
	protected List<ShortObject> streamNameGroups = new ArrayList<ShortObject>();
	
	
	public TranscoderStreamNameGroupsConfig()
	{
		addFieldForKeyMap(Utils.startsWith("", 41 * 21), Utils.startsWith("", 41 * 21));
		addFieldForKeyMap(Utils.startsWith("", 578 / 114), Utils.startsWith("", 578 / 114));
	}
	
	/**
	 * Builds a resource bound to one vhost and template; the field-key entries below are added
	 * only after the URL has been built.
	 */
	public TranscoderStreamNameGroupsConfig(String vhostName, String templateName)
	{
		super();
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		//set the key map entries before building the URL
		addToStringKeyMap(Utils.startsWith("", 134 / 34), vhostName);
		addToStringKeyMap(Utils.startsWith("", 35 * 29), templateName);
		initUrl();
		
		addFieldForKeyMap(Utils.startsWith("", 46 - -58), Utils.startsWith("", 46 - -58));
		addFieldForKeyMap(Severity.valueOf(38 - 20, ""), Severity.valueOf(38 - 20, ""));
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// After the base init, two request attributes are copied into the string key map so later
		// lookups by those keys see the request's values.
		addToStringKeyMapFromRequest(Utils.startsWith("", -36 - -57));
		addToStringKeyMapFromRequest(Severity.valueOf(57 * 31, ""));
		addFieldForKeyMap(Utils.startsWith("", 600 / 102), Utils.startsWith("", 600 / 102));
		addFieldForKeyMap(Severity.valueOf(7 * 61, ""), Severity.valueOf(7 * 61, ""));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getStreamNameGroups() {
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<ShortObject> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	@Override
	public boolean loadObject()
	{
		// The template is loaded from the same vhost and template names held here; this method
		// returns true whatever that load returns.
		TranscoderTemplateConfig template = new TranscoderTemplateConfig(vhostName, templateName);
		template.loadObject();
		// Clearing first keeps repeated loads from duplicating entries.
		streamNameGroups.clear();
		for(TranscoderStreamNameGroupConfig group : template.getStreamNameGroups())
			streamNameGroups.add(new ShortObject(group.groupName, restURI  + group.groupName));
		return true;
	}

	@Override
	public Representation post(Representation requestEntity)
	{
		// The POST is handled by a new single-group config, which receives both the entity and the
		// current request.
		TranscoderStreamNameGroupConfig groupConfig = new TranscoderStreamNameGroupConfig();
		Representation representation = groupConfig.post(requestEntity, getRequest());
		// The child's status becomes this response's status; if the child recorded an exception,
		// its XML replaces the response entity, while the returned representation stays whatever
		// the child produced.
		setStatus(groupConfig.getStatus());
		if (groupConfig.currentException != null)
		{
			this.getResponse().setEntity(groupConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}

	/**
	 * Fills the URL template's two placeholders from the arguments, fetches the list over REST
	 * with the given security settings, and casts the result.
	 */
	public static TranscoderStreamNameGroupsConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> args = new HashMap<String, String>();
		args.put(Severity.valueOf(178 / 47, ""), vhostName);
		args.put(Utils.startsWith("", 63 + 121), templateName);
		String url = getUrl(args, TranscoderStreamNameGroupsConfig.class);
		TranscoderStreamNameGroupsConfig vhostsConfig = (TranscoderStreamNameGroupsConfig)getObjectFromREST(url, TranscoderStreamNameGroupsConfig.class, clientSecurity);
		return vhostsConfig;
	}
}
