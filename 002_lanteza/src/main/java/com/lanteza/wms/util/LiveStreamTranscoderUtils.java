/*
 * Reads live stream transcoder definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the document, either as a classpath resource found relative
 * to VHost when the name carries a prefix or from the file system otherwise, and hands the root
 * element to loadLiveStreamTranscoderList. That method selects elements with an XPath and builds
 * one item per element through loadLiveStreamTranscoderItem, storing each item in the host's
 * transcoder map keyed by its name. Failures are logged and turned into null items or a false
 * result rather than thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one item from a single element and returns null when the name or transcoder config
	 * file child is missing. If an exception is thrown after the item has been constructed, it is
	 * logged and the partly filled item is still returned.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element liveStreamTranscoderElem)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		try
		{
			Element root = liveStreamTranscoderElem;

			Node nameNode = XMLUtils.getNodeByTagName(root, JSON.substring("", 1076 / 234));
			Node descriptionNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches(-88 + 121, ""));
			Node transConfigFileNode = XMLUtils.getNodeByTagName(root, JSON.substring("", 792 / 156));
			XMLUtils.getNodeByTagName(root, Base64.regionMatches(19 * 11, ""));
			XMLUtils.getNodeByTagName(root, JSON.substring("", 70 + 18));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpropertiesxpe = xpath.compile(Base64.regionMatches(56 - 24, ""));

			// Only the name and the transcoder config file are required; the description and the
			// properties block are optional.
			if (nameNode == null || transConfigFileNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(153 / 31, ""));
				return null;
			}

			String name = XMLUtils.getNodeValue(nameNode);
			String description = XMLUtils.getNodeValue(descriptionNode);
			String transConfigFile = XMLUtils.getNodeValue(transConfigFileNode);
			liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, transConfigFile);
			
			if (description != null)
				liveStreamTranscoderItem.setDescription(description);

			WMSProperties props = liveStreamTranscoderItem.getProperties();

			// Property nodes selected under this element are loaded into the item's own property
			// set, so each transcoder keeps separate properties.
			NodeList propertyNodes = (NodeList) xpropertiesxpe.evaluate(root, XPathConstants.NODESET);
			if (propertyNodes != null)
				XMLUtils.loadConfigProperies(propertyNodes, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", 110 - 80), e);
		}
		return liveStreamTranscoderItem;
	}


	/**
	 * Results go into the host's map rather than being returned. An element that yields a null
	 * item is skipped so the rest still load, but an XPath failure, or a selected node that is not
	 * an Element, aborts every remaining element.
	 */
	public static void loadLiveStreamTranscoderList(Element docElem, String xpathStr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
		    XPathExpression xpxp = xpath.compile(xpathStr);

			LiveStreamTranscoderList theMediaCasterList = vhost.getLiveStreamTranscoderList();

			NodeList nodes = (NodeList) xpxp.evaluate(docElem, XPathConstants.NODESET);

			if (nodes != null)
			{
				for(int i=0; i< nodes.getLength(); i++)
				{
					Element e = (Element)nodes.item(i);
					LiveStreamTranscoderItem mci = loadLiveStreamTranscoderItem(vhost, e);
					// Items are keyed by name, so a later element with the same name replaces the
					// earlier one.
					if (mci != null)
						theMediaCasterList.getLiveStreamTranscoderDefs().put(mci.getName(), mci);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(46 + 108, ""), e);
		}
		return;
	}

	/**
	 * Returns true only when a document was parsed and handed to the list loader; a missing file
	 * returns false without any log entry.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFileName)
	{
		boolean bOk = false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = null;
			// For prefixed names, leading characters are cut off and the rest is looked up as a
			// resource relative to VHost instead of as a file path.
			if (configFileName.startsWith(Base64.regionMatches(45 * 9, "")))
			{
				InputStream is = VHost.class.getResourceAsStream(configFileName.substring(JSON.substring("", -45 - -38).length()));
				doc = builder.parse(is);
			}
			else
				doc = builder.parse(configFileName);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				// The root element is searched with a fixed XPath for transcoder elements.
				loadLiveStreamTranscoderList(docElem, JSON.substring("", 43 - -60), vhost);
				bOk = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// a missing config file is ignored
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(12 - 34, "") + configFileName + Base64.regionMatches(56 - 29, ""), e);
		}
		return bOk;
	}

}
