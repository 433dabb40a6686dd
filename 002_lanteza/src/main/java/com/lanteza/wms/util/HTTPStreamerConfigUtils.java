package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the HTTP streamer definitions of a vhost (HTTPStreamers.xml):
 * <pre>
 * &lt;Root&gt;&lt;HTTPStreamers&gt;
 *   &lt;HTTPStreamer&gt;
 *     &lt;Name/&gt; &lt;Description/&gt; &lt;BaseClass/&gt; &lt;ApplicationContextClass/&gt;
 *     &lt;RequestFilters/&gt; &lt;LiveStreamPacketizer/&gt; &lt;LiveStreamRepeater/&gt; &lt;IdleFrequency/&gt;
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/HTTPStreamer&gt;
 * &lt;/HTTPStreamers&gt;&lt;/Root&gt;
 * </pre>
 */
public class HTTPStreamerConfigUtils
{
	public static final String HTTPSTREAMERS_XPATH = "/Root/HTTPStreamers/HTTPStreamer";
	public static final String PROPERTIES_XPATH = "Properties/Property";

	/**
	 * Loads the definitions from the file or URL configFile into the vhost's HTTPStreamerList;
	 * false if it cannot be read.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean loaded = false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFile);

			Element docElem = doc.getDocumentElement();
			XMLUtils.getVersion(docElem);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression streamersExpr = xpath.compile(HTTPSTREAMERS_XPATH);
			XPathExpression propertiesExpr = xpath.compile(PROPERTIES_XPATH);

			HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
			NodeList nodes = (NodeList)streamersExpr.evaluate(docElem, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				if (name == null || name.length() == 0 || baseClass == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerConfigUtils.class).error("loadConfigFile: HTTPStreamer without Name or BaseClass: " + configFile);
					continue;
				}

				HTTPStreamerItem item = new HTTPStreamerItem(name, baseClass);
				String value = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (value != null)
					item.setDescription(value);
				value = XMLUtils.getNodeValueByTagName(elem, "ApplicationContextClass");
				if (value != null)
					item.setApplicationContextClass(value);
				value = XMLUtils.getNodeValueByTagName(elem, "RequestFilters");
				if (value != null)
					item.setRequestFilter(value);
				value = XMLUtils.getNodeValueByTagName(elem, "LiveStreamPacketizer");
				if (value != null)
					item.setLiveStreamPacketizer(value);
				value = XMLUtils.getNodeValueByTagName(elem, "LiveStreamRepeater");
				if (value != null)
					item.setLiveStreamRepeater(value);
				value = XMLUtils.getNodeValueByTagName(elem, "IdleFrequency");
				if (value != null && value.length() > 0)
					item.setIdleFrequency(Integer.parseInt(value));

				NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

				synchronized (httpStreamerList.getHTTPStreamerDefs())
				{
					httpStreamerList.getHTTPStreamerDefs().put(name, item);
				}
			}
			loaded = true;
		}
		catch (FileNotFoundException e)
		{
			// no such file: not loaded
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerConfigUtils.class).error("loadConfigFile: " + configFile + ": ", e);
		}
		return loaded;
	}
}
