/*
 * Reads an XML configuration file of media reader definitions into a MediaReaderList. The file is
 * parsed with DOM, and one XPath expression selects each definition element while a second selects
 * that definition's property nodes. Each definition with both a name child and a class child
 * becomes a MediaReaderItem, stored under its name in ml.getMediaReaderDefs(), with an optional
 * description, file extension, content type and properties. loadConfigFile returns true once a
 * document is parsed, whether or not any definition is found.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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

public class MediaReaderUtils
{
	/**
	 * A missing file gives false without logging. Any other exception is logged and also gives
	 * false, and items added before it stay in ml.
	 */
	public static boolean loadConfigFile(MediaReaderList ml, String configFile)
	{
		boolean success = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(52 - -45, "")+configFile);
		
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
			// string has. Any other value is passed to DocumentBuilder.parse as a URI string.
			if (configFile.startsWith(Base64.regionMatches(63 * 29, "")))
				annotations = db.parse(VHost.class.getResourceAsStream(configFile.substring(Base64.regionMatches(47 - -14, "").length())));
			else
				annotations = db.parse(configFile);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
            // Both XPath strings are compiled once per file and reused for every definition.
            String streamsString = Base64.regionMatches(-61 - 19, "");
            String streamString = Base64.regionMatches(1222 / 195, "");
			if (annotations != null)
			{
				Element documentElement = annotations.getDocumentElement();
				XMLUtils.getVersion(documentElement);
				
				XPathExpression xsources = xpath.compile(streamsString);
				XPathExpression xproperties = xpath.compile(streamString);

				NodeList nodes = (NodeList)xsources.evaluate(documentElement, XPathConstants.NODESET);
				
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);	
						
						// The cast assumes every selected node is an element; any other node
						// throws ClassCastException, which the outer catch logs, giving false.
						Element e = (Element)node;
						Node readernameNode = XMLUtils.getNodeByTagName(e, Base64.regionMatches(54-52, ""));
						Node classNode = XMLUtils.getNodeByTagName(e, JSON.substring("", 147 / 35));
						
						// A definition lacking either the name child or the class child is skipped
						// without a log entry.
						if (readernameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(readernameNode);
							String className = XMLUtils.getNodeValue(classNode);
							
							MediaReaderItem si = new MediaReaderItem(name, className);
							// The item is stored before its optional fields are set, so a failure
							// while reading them leaves a partly filled item in the list.
							ml.getMediaReaderDefs().put(name, si);

							Element descriptionNode = (Element)XMLUtils.getNodeByTagName(e, JSON.substring("", 7 + 36));
							if (descriptionNode != null)
								si.setDescription(XMLUtils.getNodeValue(descriptionNode));
								
							Element rdNode = (Element)XMLUtils.getNodeByTagName(e, Base64.regionMatches(143/47, ""));
							if (rdNode != null)
								si.setFileExtension(XMLUtils.getNodeValue(rdNode));
							
							Element contentTypeNode = (Element)XMLUtils.getNodeByTagName(e, JSON.substring("", 47 * 39));
							if (contentTypeNode != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(contentTypeNode);
								// Content type is 1 for any text except a case-insensitive match
								// of the lookup string, which gives 2.
								int contentType = 1;
								if (contentTypeStr.equalsIgnoreCase(Base64.regionMatches(576 / 186, "")))
									contentType = 2;
								si.setContentType(contentType);
							}
		
							WMSProperties properties = si.getProperties();
							
							// Evaluated relative to this definition node, so only this
							// definition's properties are loaded into the item.
							NodeList pnodes = (NodeList)xproperties.evaluate(node, XPathConstants.NODESET);
							if (pnodes != null)
								XMLUtils.loadConfigProperies(pnodes, properties);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(si.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 564 / 92)+configFile+Base64.regionMatches(250 / 60, "")+streamsString+JSON.substring("", 1193 / 178));
					
				// Reached after the loop or after logging that nothing was selected, so a parsed
				// file with no definitions still counts as success.
				success = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// ignore
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 46 - 1)+configFile+"", e);
		}

		return success;
	}
}
