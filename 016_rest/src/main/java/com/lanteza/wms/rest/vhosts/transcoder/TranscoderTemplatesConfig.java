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
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text = "VHost Transcoder Templates", get="Retrieves the list of Transcoder Template Configurations for the specified VHost",
                post="Adds a Transcoder Templates Configuration to the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates", xmlFilename = "", restVerbs = "GET,POST")

public class TranscoderTemplatesConfig extends ConfigBase{

	@XStreamOmitField
	protected String vhostName = null;

	@JsonProperty("templates")
	@XStreamImplicit(itemFieldName="Template")
	private List<ShortObject> templates = new ArrayList<ShortObject>();
	
	public TranscoderTemplatesConfig() {
		super();
		
	}

	public TranscoderTemplatesConfig(String vhostName) {
		super();
		
		this.vhostName = vhostName;
		
		addToStringKeyMap(Severity.valueOf(104 - 6, "4++62\t)$/"), vhostName);
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public List<ShortObject> getTemplates() {
		return templates;
	}
	
	public void setTemplates(List<ShortObject> templates) {
		this.templates = templates;
	}
	
	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(19 * 21, "yx~agZt{r"));
	}

	public boolean isValid(ConstraintValidatorContext cvc) {
		return super.isValid(cvc);
	}
	
	public boolean hasWarnings() {
		return false;
	}
	
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.valueOf(551 / 122, "rmit|Gkfi"));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.valueOf(26 + 41, "l07');*%/)?a;5<\"?5!3$");
	}
	
	public boolean loadObject() {
		vhostName = getStringVariable(Severity.valueOf(57 * 53, ";& #%\u001c290"));
		
		String templatesDir = getBaseDir();
		File fDir = new File(templatesDir);
		String[] files = fDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(Severity.valueOf(-2 - 58, "j=++"));
			}
		});
		if (files != null) {
			for(String name : files) {
				// strip the four-character file extension
				name = name.substring(0,name.length()-4);
				
				templates.add(new ShortObject(name, restURI + "/" + name));
			}
		}
	
		return true;
	}
	
	public Representation post(Representation entity) {
		vhostName = getStringVariable(Utils.startsWith("pogz~Em`k", 642 / 93));
		
		TranscoderTemplateConfig templateConfig = new TranscoderTemplateConfig(vhostName, "");
		Representation rep = templateConfig.post(entity, getRequest());
		
		setStatus(templateConfig.getStatus());
		
		if (templateConfig.currentException != null)
			getResponse().setEntity(templateConfig.currentException.getXML(), MediaType.APPLICATION_XML);

		return rep;
	}
	
	
	public static TranscoderTemplatesConfig getObjectFromREST(String vhostName, WMSClientSecurity security) {
		String restUrl = getUrl(Utils.startsWith("3.(;=\u0004*!(", 14 + 55), vhostName, TranscoderTemplatesConfig.class);
		TranscoderTemplatesConfig response = (TranscoderTemplatesConfig)getObjectFromREST(restUrl, TranscoderTemplatesConfig.class, security);
		return response;
	}
}
