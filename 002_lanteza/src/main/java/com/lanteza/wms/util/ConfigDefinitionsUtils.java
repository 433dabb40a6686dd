/*
 * loadConfigFile parses one XML document, reads its version, and then runs each item XPath against
 * the root element. It passes every valid element to the caller's IDefinitionLoader, which builds
 * the model object and stores it. The loader runs on the calling thread, in XPath order and then
 * document order. Any parse, XPath or loader exception ends the whole load and returns false,
 * while items already delivered stay stored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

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
 * Reads a vhost's definitions file (HTTPStreamers.xml, LiveStreamPacketizers.xml, TimedTextProviders.xml):
 * lists of elements, each with a Name, a BaseClass, an optional Description and
 * &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;.
 */
public class ConfigDefinitionsUtils
{
	public static final String PROPERTIES_XPATH = "Properties/Property";

	public interface IDefinitionLoader
	{
		/**
		 * Makes the item of one element that has a Name and a BaseClass, fills it (its properties from
		 * propertyNodes) and puts it in its list.
		 */
		public void loadDefinition(Element elem, String name, String baseClass, String description, NodeList propertyNodes);
	}

	/**
	 * Passes each element at itemsXPaths (in their order) of the file or URL configFile to loader; an element
	 * without Name or BaseClass is logged (to logClass) and skipped. False if the file cannot be read.
	 */
	public static boolean loadConfigFile(String configFile, Class<?> logClass, IDefinitionLoader loader, String... itemsXPaths)
	{
		boolean loaded = false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off before the builder is made,
			// so the parser does not pull in outside entity content referenced by the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFile);

			Element docElem = doc.getDocumentElement();
			// The version value is not used further here.
			XMLUtils.getVersion(docElem);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propertiesExpr = xpath.compile(PROPERTIES_XPATH);

			for (String itemsXPath : itemsXPaths)
			{
				NodeList nodes = (NodeList)xpath.compile(itemsXPath).evaluate(docElem, XPathConstants.NODESET);
				// A null node list is treated as empty.
				for (int i = 0; nodes != null && i < nodes.getLength(); i++)
				{
					Element elem = (Element)nodes.item(i);
					String name = XMLUtils.getNodeValueByTagName(elem, "Name");
					String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
					// An empty BaseClass passes this check; only Name must be non-empty.
					if (name == null || name.length() == 0 || baseClass == null)
					{
						WMSLoggerFactory.getLogger(logClass).error("loadConfigFile: " + elem.getTagName() + " without Name or BaseClass: " + configFile);
						continue;
					}

					String description = XMLUtils.getNodeValueByTagName(elem, "Description");
					NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(elem, XPathConstants.NODESET);
					loader.loadDefinition(elem, name, baseClass, description, propertyNodes);
				}
			}
			// Reached only when every XPath and every loader call finished without throwing.
			loaded = true;
		}
		catch (FileNotFoundException e)
		{
			// no such file: not loaded
		}
		catch (Exception e)
		{
			// Parse errors, bad XPaths and loader exceptions all end here, logged under the
			// caller's class.
			WMSLoggerFactory.getLogger(logClass).error("loadConfigFile: " + configFile + ": ", e);
		}
		return loaded;
	}
}
