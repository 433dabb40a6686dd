package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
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
 * Loads the live stream packetizer definitions of a vhost (LiveStreamPacketizers.xml):
 * <pre>
 * &lt;Root&gt;&lt;LiveStreamPacketizers&gt;
 *   &lt;LiveStreamPacketizer&gt;
 *     &lt;Name/&gt; &lt;Description/&gt; &lt;BaseClass/&gt;
 *     &lt;LiveRepeaterPlayerClass/&gt; &lt;LiveRepeaterReceiverClass/&gt; &lt;Repeater&gt;true|false&lt;/Repeater&gt;
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/LiveStreamPacketizer&gt;
 * &lt;/LiveStreamPacketizers&gt;&lt;/Root&gt;
 * </pre>
 */
public class LiveStreamPacketizerUtils
{
	public static final String LIVESTREAMPACKETIZERS_XPATH = "/Root/LiveStreamPacketizers/LiveStreamPacketizer";
	public static final String PROPERTIES_XPATH = "Properties/Property";

	/**
	 * Loads the definitions from the file or URL configFile into the vhost's LiveStreamPacketizerList;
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
			XPathExpression packetizersExpr = xpath.compile(LIVESTREAMPACKETIZERS_XPATH);
			XPathExpression propertiesExpr = xpath.compile(PROPERTIES_XPATH);

			LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
			NodeList nodes = (NodeList)packetizersExpr.evaluate(docElem, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				if (name == null || name.length() == 0 || baseClass == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("loadConfigFile: LiveStreamPacketizer without Name or BaseClass: " + configFile);
					continue;
				}

				LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name, baseClass);
				String value = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (value != null)
					item.setDescription(value);
				value = XMLUtils.getNodeValueByTagName(elem, "LiveRepeaterPlayerClass");
				if (value != null)
					item.setLiveRepeaterPlayerClass(value);
				value = XMLUtils.getNodeValueByTagName(elem, "LiveRepeaterReceiverClass");
				if (value != null)
					item.setLiveRepeaterReceiverClass(value);
				value = XMLUtils.getNodeValueByTagName(elem, "Repeater");
				if (value != null)
					item.setRepeater(Boolean.parseBoolean(value));

				NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

				packetizerList.getLiveStreamPacketizerDefs().put(name, item);
			}
			loaded = true;
		}
		catch (FileNotFoundException e)
		{
			// no such file: not loaded
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("loadConfigFile: " + configFile + ": ", e);
		}
		return loaded;
	}
}
