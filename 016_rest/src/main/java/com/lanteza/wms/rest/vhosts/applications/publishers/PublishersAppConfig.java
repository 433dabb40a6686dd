/*
 * Handles the list of publishers for one application, over GET and POST. When the resource is
 * initialised, it pulls request variables into the key map and builds pathMap, which expands
 * variables in a password-file path. The password file comes first from the application's XML
 * configuration through an XPath lookup. If that yields nothing, it falls back to the base
 * directory plus a fixed name. POST is delegated to a new PublisherAppConfig, whose status and any
 * error are copied onto this response.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias ("Publishers")
@WMSDescription(text="Application Publishers",get="Retrieves the list of Publishers for the specified Application",post="Add a Publisher to list of Publishers for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers",restVerbs="GET,POST",xmlFilename="")
public class PublishersAppConfig extends PublishersVhostConfig {
	
	@XStreamOmitField
	protected String appName;
	
	 // path variables used to expand the password file path
	@XStreamOmitField
	protected Map pathMap;
	
 	public PublishersAppConfig()
 	{
 	}
 	
 	public PublishersAppConfig(String vhostName, String appName)
 	{
 		super(vhostName);
 		this.vhostName=vhostName;
 		this.appName=appName;
 		addToStringKeyMap(Utils.startsWith("", 39 * 15), appName);
 		addToStringKeyMap(Utils.startsWith("", 852 / 157), vhostName);
 		initUrl();
 	}
 	
	@Override
	protected void doInit()
			throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 69 - 25));
		addToStringKeyMapFromRequest(Severity.valueOf(356 / 77, ""));
		
		// setup path variables
		setPathMap();

	}
	
	public void setPathMap()
	{
		// pathMap is rebuilt on every call with three entries: the vhost name, that vhost's
		// directory and one more request variable.
		String vhostName = getStringVariable(Utils.startsWith("", 108 + 81));
		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(414 / 83, ""), vhostName);
		pathMap.put(Severity.valueOf(21 * 57, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.valueOf(57 * 37, ""), getStringVariable(Severity.valueOf(15 + 22, "")));
	}

	@Override
	protected String getPulisherPasswordFile()
	{
		// The fields are refreshed from the request because getXmlPasswordFile reads vhostName and
		// appName.
		vhostName=getStringVariable(Severity.valueOf(53 * 23, ""));
		appName=getStringVariable(Utils.startsWith("", 32 + 2));
		String passwordFile = "";
		
		// A non-null path from the application XML takes priority; otherwise the base-directory
		// default is used.
		if (getXmlPasswordFile() != null)
		{
			passwordFile = getXmlPasswordFile();
		}
		else
		{
			passwordFile = getBaseDir() + Severity.valueOf(844 / 160, "");
		}	
		return passwordFile;
	}

	@Override
	public Representation post(Representation representation)
	{
		// A fresh PublisherAppConfig handles the body with this request, and its resulting status
		// is copied here.
		PublisherAppConfig publishersAppConfig = new PublisherAppConfig();
		Representation _response = publishersAppConfig.post(representation, getRequest());
		setStatus(publishersAppConfig.getStatus());

		// If the delegate recorded an exception, the response body becomes that exception's XML.
		if (publishersAppConfig.currentException != null)
			getResponse().setEntity(publishersAppConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return _response;
	}
	
	// get the file from xml
	private final String getXmlPasswordFile()
	{
		String passwordFile = null;
		String xmlFile = "";
		try
		{
			// The path is formed from the vhost directory, a fixed segment, the application name
			// and a fixed suffix.
			xmlFile= VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("", 17 + 118)+ appName + Severity.valueOf(1237 / 253, "");
			Document configDocument = getDocumentFromFile(xmlFile);
			Element configElement = configDocument.getDocumentElement();
			
			XPath xPath = XPathFactory.newInstance().newXPath();
			XPathExpression xPathExpression = xPath.compile(Utils.startsWith("", 17 * 23));
			// The expression is evaluated against the root element and yields the first matching
			// node, or null.
			Node publisherFileNode = (Node)xPathExpression.evaluate((Object)configElement, XPathConstants.NODE);
			
			if (publisherFileNode != null)
			{
				passwordFile = publisherFileNode.getNodeValue();
				// set path map
				setPathMap();
				passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
			}
			
		}
		catch (Exception e)
		{
			// Any failure, such as an unreadable file, a parse error or an XPath error, is only
			// logged, and null is returned.
			log.error(Utils.startsWith("", 544 / 116)+xmlFile+"", e);
		}
		
		// The result is null when no node matched or an error occurred, which makes the caller
		// fall back to the default path.
		return passwordFile;
	}
}
