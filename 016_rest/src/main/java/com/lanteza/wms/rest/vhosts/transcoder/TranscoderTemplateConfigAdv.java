/*
 * Exposes a transcoder template's advanced, free-form properties through ConfigBaseAdv. It finds
 * its file the same way TranscoderTemplateConfig does, from a base directory worked out from the
 * vhost name, and adds one XPath to the undocumented-property paths. The validation, warning and
 * loading overrides only delegate to the parent. Two getObjectFromREST overloads fetch the
 * advanced config remotely; one of them can append a template name to the URL.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text="VHost Advanced Transcoder Template",
				get="Retrieves the Advanced Transcoder Template configuration",
				put="Updates the Advanced Transcoder Template configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/adv", restVerbs="GET,PUT", xmlFilename="{templateName}.xml")
public class TranscoderTemplateConfigAdv extends ConfigBaseAdv {

	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	
	public TranscoderTemplateConfigAdv() 
	{}

	/**
	 * The vhost and template names go into the key map before initUrl builds this resource's URL.
	 */
	public TranscoderTemplateConfigAdv(String vhostName, String templateName)
	{
		super();
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		//set the key map entries before building the URL
		addToStringKeyMap(Severity.valueOf(2 - -62, ""), vhostName);
		addToStringKeyMap(Utils.startsWith("", 20 - -33), templateName);
		initUrl();
	}

	@Override
	protected void subConstructor(boolean dbg) {
		super.subConstructor(dbg);
		
		// Runs after the parent's subConstructor and assigns a new list, so whatever list the
		// parent set is replaced, not extended, and holds exactly one path.
		this.pathsForUndocumentedProperties = new ArrayList<String>();
		this.pathsForUndocumentedProperties.add(Severity.valueOf(45 * 25, ""));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(653 / 158, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 59 * 19));
	}

	protected String getBaseDir()
	{
		// As in TranscoderTemplateConfig, each call overwrites the vhostName field from the string
		// variables.
		vhostName = getStringVariable(Utils.startsWith("", 33 * 11));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.startsWith("", -9 - -15);
	}

	@Override
	public String getFilename() {
		// Joins the base directory and the XML filename with no separator added here.
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}
	
	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		// Builds the URL from one key and the vhost name only; no template name is added.
		String url = getUrl(Severity.valueOf(33 * 49, ""), vhostName, TranscoderTemplateConfigAdv.class);
		TranscoderTemplateConfigAdv advConfig = (TranscoderTemplateConfigAdv)getObjectFromREST(url, TranscoderTemplateConfigAdv.class, clientSecurity);
		return advConfig;
	}

	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Severity.valueOf(21 - 55, ""), vhostName, TranscoderTemplateConfigAdv.class);
		// A null or empty template name leaves the URL as getUrl returned it; any other name is
		// appended with no separator added here.
		if (templateName != null && !templateName.isEmpty())
			url += ""+templateName;
		TranscoderTemplateConfigAdv advConfig = (TranscoderTemplateConfigAdv)getObjectFromREST(url, TranscoderTemplateConfigAdv.class, clientSecurity);
		return advConfig;
	}
}
