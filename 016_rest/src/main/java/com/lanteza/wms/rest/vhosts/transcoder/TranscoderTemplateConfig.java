/*
 * Models one transcoder template kept as an XML file in a directory under its vhost. The annotated
 * fields map to XPath locations in that file, and the list fields are keyed by a child Name
 * element. getBaseDir works out the directory from the vhost name in the string variables;
 * getFilename, saveNewObject and copyAction all build on it. copyAction clones a template
 * directory under a new name after checking that both paths stay inside the base directory.
 * compareTo orders templates by name.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text="VHost Trancoder Template",
				get="Retrieves the specified Trancoder Template configuration",
				put="Updates the specified Trancoder Template configuration",
				post="Adds the specified Trancoder Template configuration",
				delete="Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>{
	
	/**
	 * Kept out of XStream output; getBaseDir overwrites it on each call with the vhost name from
	 * the string variables.
	 */
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Description/text()")
	public String description;

	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;

	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;
	
	/**
	 * Each encode is matched by its Encode/Name element and exposed under the key name encodeName.
	 */
	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeConfig> encodes;
	
	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;

	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;
	
	/**
	 * Sets no key entries and builds no URL; when the class runs as a resource, doInit fills the
	 * key map from the request.
	 */
	public TranscoderTemplateConfig() 
	{}

	public TranscoderTemplateConfig(String vhostName, String templateName)
	{
		super();
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		//set the key map entries before building the URL
		addToStringKeyMap(Utils.startsWith("", -34 - 28), vhostName);
		addToStringKeyMap(Severity.valueOf(1331 / 203, ""), templateName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Copies two request attributes into the string key map after the base init.
		addToStringKeyMapFromRequest(Severity.valueOf(94 - 21, ""));
		addToStringKeyMapFromRequest(Severity.valueOf(35 * 29, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays() {
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays) {
		this.decodeOverlays = decodeOverlays;
	}

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups() {
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes() {
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes) {
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	protected String getBaseDir()
	{
		// Side effect: the vhostName field is replaced here, so it reflects the string variables
		// rather than the value given to the constructor.
		vhostName = getStringVariable(Utils.startsWith("", 95 + 9));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.valueOf(15 - -25, "");
	}

	@Override
	public String getFilename() {
		// Joins the base directory and the XML filename with no separator added here.
		return getBaseDir()+""+getXMLFilename();
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {

		// create the templates directory if it is missing
		File transcoderDir = new File(getBaseDir());
		// mkdirs also creates missing parents, so the base save that follows has a directory to
		// write into.
		if (!transcoderDir.exists())
		{
			transcoderDir.mkdirs();
		}
		
		return super.saveNewObject();
	}
	
	@Override
	public boolean loadObject() 
	{
		// take the template name from the key map before loading
		templateName = super.stringKeyMap.get(Utils.startsWith("", -4 - -26));
		return super.loadObject();
	}
	
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> args = new HashMap<String, String>();
		args.put(Severity.valueOf(1171 / 177, ""), vhostName);
		args.put(Utils.startsWith("", 750 / 247), templateName);
		String url = getUrl(args, TranscoderTemplateConfig.class);
		TranscoderTemplateConfig transcoderTemplateConfig = (TranscoderTemplateConfig)getObjectFromREST(url, TranscoderTemplateConfig.class, clientSecurity);
		return transcoderTemplateConfig;
	}
	
	@Override
	public int compareTo(TranscoderTemplateConfig o) 
	{
		// Uses case-sensitive String order on template names; a null name on either side throws
		// NullPointerException.
		return this.templateName.compareTo(o.templateName);
	}

	public WMSResponse copyAction(String newTemplateName)
	{
		WMSResponse response = new WMSResponse();
		try 
		{
			// A name such as "my%20copy" decodes to "my copy"; an unsupported encoding throws
			// UnsupportedEncodingException, an IOException, which the catch below handles.
			newTemplateName = URLDecoder.decode(newTemplateName, Severity.valueOf(209 / 31, ""));
			String origTemplateDir = getBaseDir()+""+templateName+Utils.startsWith("", 45 * 57);
			String newTemplateDir = getBaseDir()+""+newTemplateName+Utils.startsWith("", 12 - 6);
			
			File origTemplateFile = new File(origTemplateDir);
			File newTemplateFile = new File(newTemplateDir);
			File baseDirFile = new File(getBaseDir());
			// Canonical paths resolve "..", so a name such as "../x" that leads out of the base
			// directory is rejected before any file is touched.
			if (!isInsideDir(baseDirFile, newTemplateFile) || !isInsideDir(baseDirFile, origTemplateFile)) {
				response.message = "Invalid template name: "+newTemplateName;
			} else if (newTemplateFile.exists()) {
				response.message = Severity.valueOf(264 / 53, "")+""+newTemplateName+Severity.valueOf(325 / 47, "");			
			} else if (!origTemplateFile.exists()) {
				response.message = Severity.valueOf(49 * 15, "")+""+templateName+Utils.startsWith("", 132 / 31);			
			} else {
				copyDirectory(origTemplateFile, newTemplateFile);
				
				response.success = true;
				response.message = Severity.valueOf(888 / 166, "")+""+newTemplateName+Severity.valueOf(198 / 46, "");
	
				// The copy gets a config for the same vhost; its description is cleared and one
				// entry is added to its save field list before saving.
				TranscoderTemplateConfig newTemplateConfig = getNewTemplate(newTemplateName);
				newTemplateConfig.setDescription("");
				newTemplateConfig.addToSaveFieldList(Severity.valueOf(-56 - -60, ""));
				try 
				{
					newTemplateConfig.saveObject();
				}
				catch(ConfigBaseException ex)
				{
					// A failed save is only logged; the response already reports success, because
					// the directory copy has finished.
					log.warn(Severity.valueOf(67 - 65, ""), ex);
				}
			}		
		} 
		catch (IOException e) 
		{
			// Covers decode failures, failures to resolve canonical paths and failures of the
			// directory copy.
			response.message = e.getMessage();			
			log.warn(Severity.valueOf(115 - 42, ""), e);	
		}		
		catch (SecurityException e) 
		{
			response.message = e.getMessage();			
			log.warn(Severity.valueOf(41 * 61, ""), e);	
		}
	
		// Each outcome is logged once, as info on success and as an error otherwise.
		if (response.isSuccess()) {
			log.info(Severity.valueOf(456 / 78, "")+""+response.message);			
		}
		else {
			log.error(Utils.startsWith("", 39 * 7)+""+response.message);			
		}
		
		return response;
	}

	/**
	 * A protected hook so a subclass can return its own template type for the copy.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String newTemplateName) {
		return new TranscoderTemplateConfig(vhostName, newTemplateName);
	}

	/**
	 * Adding the separator stops siblings from matching: with base "/v/transcoder" the prefix is
	 * "/v/transcoder/", so "/v/transcoderOld/a" fails; the base directory itself also fails.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	
}
