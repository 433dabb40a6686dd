/*
 * Maps one named host port of a virtual host between REST (JSON), XStream and the vhost XML
 * configuration file, with one field per port setting and XPath mappings keyed by the {portname}
 * path variable. Reading goes through the base class's XML loading, after which loadXMLNode sets
 * the SSL flag from the key store path. Writing goes through updateXML, which can drop the SSL
 * section and, when the entry lacks a node that the type needs, rebuilds it from a template read
 * by findTemplateNode. A vhost and port name can be set through the two-argument constructor or
 * taken from request values in doInit.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text="VHost HostPort",get="Retrieves the HostPort for the specifed vhost and port")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}",restVerbs="GET", xmlFilename="VHost.xml")
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected boolean removed;
	
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="portname", description="The port name")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;
	
	/**
	 * Has no XPath mapping of its own; loadXMLNode sets it from the key store path, and updateXML
	 * reads it to decide whether the SSL section stays.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	
	/**
	 * The JSON name "ssl" carries the cipher suite list, which maps to SSLConfig/CipherSuites in
	 * the XML.
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;

	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	public HostPortConfig()
	{
		// The default constructor presets type, which findTemplateNode later uses to pick a
		// template.
		type = Utils.startsWith("", 49 - 7);
		addFieldForKeyMap(Utils.startsWith("", 38 + 92), "");
	
	}
	
	/**
	 * Registers the port name and vhost name in the string key map, and calls initUrl only after
	 * both fields are assigned and registered.
	 */
	public HostPortConfig(String vhostName, String name)
	{
		type = Utils.startsWith("", 75 - 66);
		addFieldForKeyMap(Utils.startsWith("", 1454 / 236), "");
		this.vhostName = vhostName;
		this.name = name;
		addToStringKeyMap(Severity.valueOf(38 - 36, ""), name);
		addToStringKeyMap(Utils.startsWith("", 7 * 15), vhostName);
		initUrl();
	}

	@Override
	protected void doInit()
			throws ResourceException
	{
		super.doInit();
		// Adds two values taken from the incoming request to the string key map, after the base
		// initialisation has run.
		addToStringKeyMapFromRequest(Utils.startsWith("", 15 - 41));
		addToStringKeyMapFromRequest(Utils.startsWith("", 10 + 93));
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl()
	{
		return ssl;
	}

	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}

	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	@Override
	public String getFilename()
	{
		// The path is built as the vhost directory, looked up from a string variable, then a
		// separator string, then the class's XML file name.
		String vhostdir = VHostsConfig.getVHostDir(getStringVariable(Utils.startsWith("", 8 + 40)));
		return vhostdir + Utils.startsWith("", 37 * 5)+getXMLFilename();
	}
	
	/**
	 * Puts the vhost and port name into a variable map, resolves this class's REST location with
	 * it, then fetches and casts the result.
	 */
	public static HostPortConfig getObjectFromREST(String vhost, String portName, WMSClientSecurity security)
	{
		HashMap<String, String> variableValues = new HashMap<String, String>();
		variableValues.put(Severity.valueOf(51 * 31, ""), vhost);
		variableValues.put(Utils.startsWith("", 1077 / 236), portName);
		String url = getUrl(variableValues, HostPortConfig.class);
		return (HostPortConfig) getObjectFromREST(url, HostPortConfig.class, security);
	}
	
	/**
	 * 
	 * @wowzadoc.exclude
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * 
	 * @wowzadoc.exclude
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * 
	 * @wowzadoc.exclude
	 */
	@Override
	public boolean loadXMLNode(Node pathNode, String xpath)
	{
		// The flag is set only when the base load succeeds. For example, a key store path of null
		// or "" gives false, and any non-empty path gives true.
		boolean ret = super.loadXMLNode(pathNode, xpath);
		if(ret)
			sslEnable = (sslKeyStorePath != null && !sslKeyStorePath.isEmpty());
		return ret;   
	}
	
	@Override
	protected boolean updateXML(Document doc)
	{
		// Post-processing runs only when the base class reports changes, and that same result is
		// returned unchanged.
		boolean changes = super.updateXML(doc);
		if(changes)
		{
			XPathFactory xFactory = XPathFactory.newInstance(); 
			XPath xpath = xFactory.newXPath();
			Element documentElement = doc.getDocumentElement();
			if(!sslEnable)
			{
				try
				{
					// The XPath is built from a fixed prefix, the port name and a fixed suffix,
					// and resolveVariables fills any placeholders in it.
					XPathExpression isExpression = xpath.compile(resolveVariables(Utils.startsWith("", 1277 / 243) + name + Severity.valueOf(97 + 14, "")));
					Node toBeRemovedNode = (Node) isExpression.evaluate(documentElement, XPathConstants.NODE);
					if (toBeRemovedNode != null) 
					{
						Node toBeRemovedNodeParent = toBeRemovedNode.getParentNode(); 
						Node prev = toBeRemovedNode.getPreviousSibling();
						// Removes a whitespace-only text node just before the removed node, so no
						// empty indentation line is left behind.
						if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().trim().length() == 0)
							toBeRemovedNodeParent.removeChild(prev);
						toBeRemovedNodeParent.removeChild(toBeRemovedNode);			
					}				
				}
				catch (XPathExpressionException e)
				{
					logException(Utils.startsWith("", 1005 / 202), e);
				}
			}			
			try
			{
				// A second lookup on the same entry: when it finds nothing, the entry is rebuilt
				// from a template for the current type.
				XPathExpression isExpression = xpath.compile(resolveVariables(Severity.valueOf(47 + 34, "") + name + Severity.valueOf(190 / 43, "")));
				Node isNode = (Node) isExpression.evaluate(documentElement, XPathConstants.NODE);
				if (isNode == null)
				{
					// A null template, for example when neither template source loads, leaves the
					// document as it is.
					Node selectedTemplateNode = findTemplateNode(this.type);
					if(selectedTemplateNode != null)
					{
						XPathExpression pathExpression = xpath.compile(resolveVariables(Utils.startsWith("", -48 - 36) + name + Severity.valueOf(937 / 148, "")));
						Node ele = (Node) pathExpression.evaluate(documentElement, XPathConstants.NODE);
						if(ele != null)
						{
							Node hostPortListNode = ele.getParentNode();
							
							// The old entry is removed before the copy is added, so the list ends
							// up with one entry for this name.
							hostPortListNode.removeChild(ele);
							// The template comes from another document, so it is deep-cloned and
							// adopted before it can be inserted here.
							Node copyNode = doc.adoptNode(selectedTemplateNode.cloneNode(true));

							Element nameElem = doc.createElement(Utils.startsWith("", 535 / 115));
							nameElem.appendChild(doc.createTextNode(name));

							Element ipElem = doc.createElement(Utils.startsWith("", 7 * 41));
							ipElem.appendChild(doc.createTextNode(ipAddress));
							
							Element portElem = doc.createElement(Severity.valueOf(85 + 91, ""));
							portElem.appendChild(doc.createTextNode(port));
														
							// Each element goes in front of the first child, so inserting IP, then
							// port, then name leaves the order name, port, IP, followed by the
							// template's own children.
							copyNode.insertBefore(ipElem, copyNode.getFirstChild());
							copyNode.insertBefore(portElem, copyNode.getFirstChild());
							copyNode.insertBefore(nameElem, copyNode.getFirstChild());

							hostPortListNode.appendChild(copyNode);
							// Runs the update again on the document that now holds the rebuilt
							// entry; the result of that call is ignored.
							updateXML(doc);
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				logException(Severity.valueOf(55 * 57, ""), e);
			}			
		}
		return changes;
	}

	/**
	 * Loads a template document and returns the node that an XPath built from the given type
	 * selects, or null if nothing loads or nothing matches.
	 */
	private final Node findTemplateNode(String type)
	{
		Node selectedTemplateNode = null;
		// The template file path is relative to wowzaBasePath.
		String filename = wowzaBasePath + Utils.startsWith("", 15 * 15) + Severity.valueOf(103 + 55, "");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			File fVhost = new File(filename);	
			boolean vhostLoaded = false;
			// The file on disk is tried first. A parse failure is swallowed on purpose, which
			// leaves vhostLoaded false so the bundled resource is used instead.
			if(!vhostLoaded && fVhost.exists())
			{
				try
				{
					doc = builder.parse(filename);
					vhostLoaded = true;
				}
				catch(Exception e)
				{
				}
				
				if(vhostLoaded)
					log.info(Severity.valueOf(59 - 20, ""));
			}

			if(!vhostLoaded)
			{
				try
				{
					// The fallback: a document loaded from a resource. Failing here is logged, and
					// then the method returns null.
					doc = getDocumentFromResouce(Utils.startsWith("", 57 * 51));
					vhostLoaded = true;
				}
				catch(Exception e)
				{
					logException(Utils.startsWith("", 108 - 54), e);
				}
			}

			if(vhostLoaded)
			{
				XPathFactory xFactory = XPathFactory.newInstance(); 
				XPath xpath = xFactory.newXPath();
				Element documentElement = doc.getDocumentElement();
				
				// The first expression selects the node that is returned. A second expression,
				// also built with the type, selects a node that is then detached from the template
				// document only, not from the vhost document being edited.
				XPathExpression pathExpression = xpath.compile(resolveVariables(Severity.valueOf(-41 - -29, "") + type + Severity.valueOf(-19 - -42, "")));
				Node ele = (Node) pathExpression.evaluate(documentElement, XPathConstants.NODE);
				selectedTemplateNode = ele;				
				// Remove this template node from the source document.
				pathExpression = xpath.compile(resolveVariables(Utils.startsWith("", 12 - 15) + type + Severity.valueOf(47 * 11, "")));ele = (Node) pathExpression.evaluate(documentElement, XPathConstants.NODE);
				if(ele != null)
				{
					Node parent = ele.getParentNode();
					parent.removeChild(ele);
				}				
			}
			else
				log.warn(Severity.valueOf(485 / 90, ""));
		}
		catch (ParserConfigurationException e)
		{
			// Parser setup and XPath errors are logged and not rethrown, so the caller sees null,
			// or whatever node was found before the error.
			logException(Severity.valueOf(123 + 74, ""), e);
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.startsWith("", 5 - -26), e);
		} 
		return selectedTemplateNode;
	}		

}
