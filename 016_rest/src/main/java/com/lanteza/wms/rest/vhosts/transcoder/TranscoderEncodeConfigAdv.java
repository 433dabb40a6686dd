/*
 * Serves GET and PUT for the advanced settings of one encode in a transcoder template XML file,
 * binding a skip-frame count and two NVENC parameters by XPath to that encode's Encode element.
 * The constructors and doInit fill a string key map with the vhost, template and encode names.
 * exists checks the template file on disk, then loads the template and searches its encodes by
 * name. updateXML lets the base class write the document, then inserts extra elements through
 * addElementForField, which finds a field's node from its annotation.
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
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(text="VHost Advanced Transcoder Encode", get="Retrieves the Advanced Transcoder Encode configuration", put="Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs="GET,PUT", xmlFilename="{templateName}.xml")
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv
{
	/**
	 * Excluded from XStream output; getBaseDir overwrites it each time a filename is built, so a
	 * value set by the constructor can be replaced.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	public String templateName;

    
	/**
	 * Sent as "name" in JSON and "Name" in XML; it fills the {encodeName} placeholder in the
	 * XPaths below, so it must equal an existing Encode's Name for them to match.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
    public String encodeName;	

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "Video", name = "skipFrameCount", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove = true)
	public int skipFrameCount;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_preset", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove = true)
	public long nvenc_preset;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_rateControl", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove = true)
	public long nvenc_rateControl;

	/**
	 * Sets no names and only registers three field keys, each mapped to itself; the names must
	 * come from the request in doInit.
	 */
	public TranscoderEncodeConfigAdv()
	{
		super();
		String fieldKey1 = Utils.startsWith("", 61 * 23);
		addFieldForKeyMap(fieldKey1, fieldKey1);
		String fieldKey2 = Severity.valueOf(30 - -18, "");
		addFieldForKeyMap(fieldKey2, fieldKey2);
		String fieldKey3 = Severity.valueOf(7 * 61, "");
		addFieldForKeyMap(fieldKey3, fieldKey3);
	}

	public TranscoderEncodeConfigAdv(String vhostName, String templateName, String encodeName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Severity.valueOf(233 / 51, ""), vhostName);
		addToStringKeyMap(Severity.valueOf(865 / 157, ""), templateName);
		addToStringKeyMap(Severity.valueOf(654 / 198, ""), encodeName);
		// Runs only after all three names are in the string key map.
		initUrl();
		String fieldKey1 = Severity.valueOf(-26 - 35, "");
		addFieldForKeyMap(fieldKey1, fieldKey1);
		String fieldKey2 = Utils.startsWith("", 61 * 61);
		addFieldForKeyMap(fieldKey2, fieldKey2);
		String fieldKey3 = Severity.valueOf(17 * 21, "");
		addFieldForKeyMap(fieldKey3, fieldKey3);
	}
	
	/**
	 * Replaces whatever the base set in pathsForUndocumentedProperties with a new empty list.
	 */
	@Override
	protected void subConstructor(boolean update)
	{
		super.subConstructor(update);
		pathsForUndocumentedProperties = new ArrayList<String>();
	}
	
	/**
	 * After the base initialisation, copies three request values into the string key map; this is
	 * how the names arrive when the no-argument constructor was used.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(104 - 44, ""));
		addToStringKeyMapFromRequest(Severity.valueOf(23 * 63, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 25 * 51));
	}
	
	/*
	 * getters and setters
	 */	

    public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

    
    
	/*
	 * Object methods
	 */	
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		boolean isValid = super.isValid(constraintValidatorContext);
		return isValid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();
		return hasWarnings;
	}
	
	/**
	 * Two stages: the file must exist, and the loaded template must list an encode whose name
	 * equals encodeName. Any exception while building the filename or checking the file leaves the
	 * result false.
	 */
	protected boolean exists()
	{
		boolean yesItDoes = false;
		try
		{
			// getFilename goes through getBaseDir, which refreshes vhostName before the template
			// below is built with it.
			String filename = this.getFilename();
			File f = new File(filename);
			if (f.exists())
				yesItDoes = true;
		}
		catch (Exception e)
		{
		}
		
		if (yesItDoes)
		{
			// Reset so a present file alone is not enough. With encodes a and b, encodeName b
			// gives true and c stays false; a failed loadObject also stays false.
			yesItDoes = false;
			TranscoderTemplateConfig transcoderTemplateConfig = getNewTemplate(this.templateName);
			if (transcoderTemplateConfig.loadObject())
			{
				// check to make sure encodeName exists
				List<TranscoderEncodeConfig> encodes = transcoderTemplateConfig.getEncodes();
				for (TranscoderEncodeConfig encode : encodes)
				{
					if (encode.encodeName.equals(this.encodeName))
					{
						yesItDoes = true;
						break;
					}
				}
			}
		}
		return yesItDoes;
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(this.vhostName, templateName);
	}
	
	/**
	 * Stores the vhost name read from the string variables as a side effect, then returns that
	 * vhost's directory plus a fixed suffix.
	 */
	protected String getBaseDir()
	{
		this.vhostName = getStringVariable(Severity.valueOf(-5 - 57, ""));
		return VHostsConfig.getVHostDir(this.vhostName) + Severity.valueOf(27 * 41, "");
	}

	@Override
	public String getFilename()
	{
		String fileName = getBaseDir() + "" + this.getXMLFilename();
		return fileName;
	}
	
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
		
    /**
     * The base update runs first; the two added elements get empty text, and the returned value is
     * only the base class's success.
     */
    @Override
	protected boolean updateXML(Document doc)
	{
		boolean success = super.updateXML(doc);
		this.addElementForField(doc, Severity.valueOf(-2 - -22, ""), "");
		this.addElementForField(doc, Severity.valueOf(63 * 53, ""), "");
		return success;
	}
		
	// adds a child element to the grandparent of the field's node when no such child is present yet
	private final boolean addElementForField(Document updateDoc, String fieldName, String value)
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element documentElement = updateDoc.getDocumentElement();
			// getField finds only public fields; any other name throws, the catch prints it and
			// nothing is added.
			Field field = this.getClass().getField(fieldName);
			field.setAccessible(true);
			WMSXMLVariable xmlVariable;
			if ((xmlVariable = field.getAnnotation(WMSXMLVariable.class)) != null)
			{
				String variableXPath = resolveVariables(getXPath(xmlVariable));
				Node node = (Node) xpath.compile(variableXPath).evaluate(documentElement, XPathConstants.NODE);
				if (node != null)
				{
					// For an XPath ending in text() the match is a text node, so one step reaches
					// the element holding the value and the second its enclosing element, where
					// the child is added.
					node = node.getParentNode().getParentNode();
					if (node.hasChildNodes())
					{
						boolean found = false;
						NodeList nl = node.getChildNodes();
						nl.getLength();
						// Any child with a matching name marks the element present, so a repeated
						// update does not add a second copy.
						for (int i = 0; i < nl.getLength(); i++)
						{
							String nodeName = nl.item(i).getNodeName();
							if (nodeName.equals(Severity.valueOf(15 * 25, "")))
								found = true;
						}
						if (!found)
						{
							Node child = updateDoc.createElement(Utils.startsWith("", -21 - -39));
							child.appendChild(updateDoc.createTextNode(value));
							node.appendChild(child);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// True on every path, including a missing node or a caught exception.
		return true;
	}


	/**
	 * Retrieves a TranscoderEncodeConfigAdv object via REST call.
	 * 
	 * @param vhostName, The VHost the Encode Configuration belongs to
	 * @param templateName, The template the Encode Configuration belongs to
	 * @param encodeName, The name of the Encode Configuration
	 * @param clientSecurity, The WMSClientSecurity object containing security settings
	 * @return
	 * 	A TranscoderEncodeConfigAdv object
	 */
	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String serversInfo, WMSClientSecurity clientSecurity)
	{
		// Fills the three names into the URL template, then fetches and casts the result to this
		// class.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put(Severity.valueOf(23 + 30, ""), vhostName);
		hm.put(Severity.valueOf(41 + 53, ""), templateName);
		hm.put(Utils.startsWith("", 576 / 154), encodeName);
		String urlString = getUrl(hm, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfigAdv) getObjectFromREST(urlString, TranscoderEncodeConfigAdv.class, clientSecurity);
	}
	
}
