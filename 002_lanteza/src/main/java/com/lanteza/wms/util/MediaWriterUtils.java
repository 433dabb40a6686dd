/*
 * Loads media writer definitions from an XML configuration file into a MediaWriterList and
 * resolves media writer property values. loadConfigFile parses the file with DOM and selects
 * definition elements with one XPath expression and their property nodes with another. For each
 * definition it stores a MediaWriterItem under its name in ml.getMediaWriterDefs(), with the name,
 * class, optional description, file extension and properties. getPropertyString looks a property
 * up first in a writer's own properties and then in the application instance's media writer
 * properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Resolves the value from the stream's application instance alone, passing no writer.
	 */
	public static String getPropertyString(IMediaStream stream, String propertyName, String defaultValue)
	{
		return getPropertyString(null, stream, propertyName, defaultValue);
	}

	public static String getPropertyString(MediaWriterItem writer, IMediaStream stream, String propertyName, String defaultValue)
	{
		// Each source is queried with the value found so far as its fallback, so the
		// application-level properties reached through the stream are asked last and take
		// precedence over the writer's. With both writer and stream null, the default is returned
		// unchanged.
		String propertyValue = defaultValue;
		
		if (writer != null)
			propertyValue = writer.getProperties().getPropertyStr(propertyName, propertyValue);
		
		// The chained calls assume a non-null stream has streams with an application instance set.
		if (stream != null)
			propertyValue = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propertyName, propertyValue);
		
		return propertyValue;
	}

	/**
	 * Returns true once a document is parsed, even if no definition matched. A missing file gives
	 * false without logging, and any other exception is logged and gives false.
	 */
	public static boolean loadConfigFile(MediaWriterList ml, String configFile)
	{
		boolean success = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(768 / 193, "")+configFile);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document annotations = null;
			
			// A configFile that starts with one lookup prefix is read as a classpath resource
			// through VHost.class, after dropping as many leading characters as a second lookup
			// string has. Otherwise the value is parsed as a URI string.
			if (configFile.startsWith(JSON.substring("", 27*3)))
				annotations = db.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.substring("", 79-45).length())));
			else
				annotations = db.parse(configFile);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
            String streamsString = JSON.substring("", 17 - 50);
            String streamString = Base64.regionMatches(-43 - 46, "");
			if (annotations != null)
			{
				Element documentElement = annotations.getDocumentElement();
				XMLUtils.getVersion(documentElement);
				
				XPathExpression xsources = xpath.compile(streamsString);
				// The property expression is evaluated relative to each definition node, so each
				// writer receives only its own properties.
				XPathExpression xproperties = xpath.compile(streamString);

				NodeList nodes = (NodeList)xsources.evaluate(documentElement, XPathConstants.NODESET);
				
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);	
						
						// The cast assumes every selected node is an element; any other node
						// throws ClassCastException, which the outer catch handles.
						Element e = (Element)node;
						Node writernameNode = XMLUtils.getNodeByTagName(e, JSON.substring("", 1809/301));
						Node classNode = XMLUtils.getNodeByTagName(e, JSON.substring("", -65 - -59));
						
						// Without both a name child and a class child, the definition is skipped
						// silently; unlike the reader loader, no content type is read here.
						if (writernameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(writernameNode);
							String className = XMLUtils.getNodeValue(classNode);
							
							MediaWriterItem si = new MediaWriterItem(name, className);
							// The item is stored before its optional fields are filled, so it
							// stays in the list even if reading them fails.
							ml.getMediaWriterDefs().put(name, si);

							Element descriptionNode = (Element)XMLUtils.getNodeByTagName(e, JSON.substring("", 101 + 50));
							if (descriptionNode != null)
								si.setDescription(XMLUtils.getNodeValue(descriptionNode));
								
							Element rdNode = (Element)XMLUtils.getNodeByTagName(e, Base64.regionMatches(461 / 105, ""));
							if (rdNode != null)
								si.setFileExtension(XMLUtils.getNodeValue(rdNode));
							
							WMSProperties properties = si.getProperties();
							
							NodeList pnodes = (NodeList)xproperties.evaluate(node, XPathConstants.NODESET);
							if (pnodes != null)
								XMLUtils.loadConfigProperies(pnodes, properties);
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(si.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 355 / 94)+configFile+JSON.substring("", 25 * 63)+streamsString+Base64.regionMatches(44 - 58, ""));
					
				success = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// ignore
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 61 * 25)+configFile+"", e);
		}

		return success;
	}
}
