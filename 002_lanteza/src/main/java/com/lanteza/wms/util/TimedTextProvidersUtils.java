package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the timed text (caption) provider definitions of a vhost (TimedTextProviders.xml):
 * <pre>
 * &lt;Root&gt;&lt;TimedTextProviders&gt;
 *   &lt;VODTimedTextProviders&gt;&lt;VODTimedTextProvider&gt;
 *     &lt;Name/&gt; &lt;Type/&gt; &lt;BaseClass/&gt; &lt;Description/&gt;
 *     &lt;OutputTypes/&gt; &lt;FileExtensions/&gt; (comma separated lists)
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/VODTimedTextProvider&gt;&lt;/VODTimedTextProviders&gt;
 *   &lt;LiveTimedTextProviders&gt;&lt;LiveTimedTextProvider&gt;
 *     &lt;Name/&gt; &lt;Type/&gt; &lt;IngestType/&gt; &lt;BaseClass/&gt; &lt;Description/&gt; &lt;OutputTypes/&gt;
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/LiveTimedTextProvider&gt;&lt;/LiveTimedTextProviders&gt;
 * &lt;/TimedTextProviders&gt;&lt;/Root&gt;
 * </pre>
 */
public class TimedTextProvidersUtils
{
	public static final String VODPROVIDERS_XPATH = "/Root/TimedTextProviders/VODTimedTextProviders/VODTimedTextProvider";
	public static final String LIVEPROVIDERS_XPATH = "/Root/TimedTextProviders/LiveTimedTextProviders/LiveTimedTextProvider";
	public static final String PROPERTIES_XPATH = "Properties/Property";

	private static String[] splitList(String value)
	{
		List<String> ret = new ArrayList<String>();
		if (value != null)
		{
			for (String part : value.split(","))
			{
				part = part.trim();
				if (part.length() > 0)
					ret.add(part);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Loads the definitions from the file or URL configFile into the vhost's timed text provider
	 * configuration; false if it cannot be read.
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
			XPathExpression propertiesExpr = xpath.compile(PROPERTIES_XPATH);
			TimedTextProviderConfiguration config = vhost.getTimedTextProviderConfig();

			NodeList nodes = (NodeList)xpath.compile(VODPROVIDERS_XPATH).evaluate(docElem, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String type = XMLUtils.getNodeValueByTagName(elem, "Type");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				if (name == null || name.length() == 0 || baseClass == null)
				{
					WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).error("loadConfigFile: VODTimedTextProvider without Name or BaseClass: " + configFile);
					continue;
				}

				VODTimedTextProviderItem item = new VODTimedTextProviderItem(name, type, baseClass);
				String value = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (value != null)
					item.setDescription(value);
				item.setOutputTypes(splitList(XMLUtils.getNodeValueByTagName(elem, "OutputTypes")));
				item.setFileExtensions(splitList(XMLUtils.getNodeValueByTagName(elem, "FileExtensions")));

				NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

				config.getVODTimedTextProviderDefs().put(name, item);
			}

			nodes = (NodeList)xpath.compile(LIVEPROVIDERS_XPATH).evaluate(docElem, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String type = XMLUtils.getNodeValueByTagName(elem, "Type");
				String ingestType = XMLUtils.getNodeValueByTagName(elem, "IngestType");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				if (name == null || name.length() == 0 || baseClass == null)
				{
					WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).error("loadConfigFile: LiveTimedTextProvider without Name or BaseClass: " + configFile);
					continue;
				}

				LiveTimedTextProviderItem item = new LiveTimedTextProviderItem(name, type, ingestType, baseClass);
				String value = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (value != null)
					item.setDescription(value);
				item.setOutputTypes(splitList(XMLUtils.getNodeValueByTagName(elem, "OutputTypes")));

				NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

				config.getLiveTimedTextProviderDefs().put(name, item);
			}
			loaded = true;
		}
		catch (FileNotFoundException e)
		{
			// no such file: not loaded
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).error("loadConfigFile: " + configFile + ": ", e);
		}
		return loaded;
	}
}
