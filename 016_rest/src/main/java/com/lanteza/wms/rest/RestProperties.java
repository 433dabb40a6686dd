/*
 * Holds REST properties in a static map that is filled once when the class initializes. The
 * configuration XML comes either from central configuration or from a file found by getConfigFile.
 * An XPath expression then selects the property elements, and each one is turned into a map entry
 * whose value type comes from an optional type element. setProperty and getBoolean read and write
 * the same shared map.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{
	/**
	 * ConcurrentHashMap allows access from many threads but rejects null keys and values; values
	 * loaded from XML are never null because getNodeText returns "" at worst.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	static
	{
		// Runs once, on first use of the class; every exception is caught and logged, so a bad
		// configuration leaves the map empty or partly filled instead of failing class loading.
		initProperties();
	}

	private static void initProperties()
	{

		try
		{
			String configFileName = getConfigFile();
			Document configDoc = null;
			try
			{
				if (ConfigBase.usesCentralConfig())
					configDoc = ConfigBase.getDocumentFromCentralConfig(Severity.valueOf(89+79,""));
				else
					configDoc = ConfigBase.getDocumentFromFile(configFileName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(1560/239,"") + configFileName, e);
			}
			// With no document, because loading failed, no properties are added.
			if (configDoc != null)
			{
				Element xmlElem = configDoc.getDocumentElement();
				loadConfigurationProperties(xmlElem, Utils.startsWith("", 1330/220), RestProperties.properties );
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 47 * 57), e);
		}
	}

	protected static void loadConfigProperty(Element elem, Map<String, Object> propertiesMap)
	{
		// getElementsByTagName searches all descendants, so the first matching element in document
		// order is used, even one nested deeper.
		Node nameNode = findFirstByTagName(elem, Utils.startsWith("", 100 + 67));
		Node valueNode = findFirstByTagName(elem, Severity.valueOf(13 * 55,""));
		Node typeNode = findFirstByTagName(elem, Severity.valueOf(70-47,""));

		// A property without both a name and a value is skipped without logging.
		if (nameNode == null || valueNode == null)
			return;

		String name = getNodeText(nameNode);
		String value = getNodeText(valueNode);

		if (typeNode == null)
		{
			propertiesMap.put(name, value);
		}
		else
		{
			String type = getNodeText(typeNode);

			if (type.compareToIgnoreCase(Severity.valueOf(11-63,"")) == 0)
			{
				try
				{
					// Builds an instance through the no-argument constructor; if lookup or
					// construction fails, the error is logged and nothing is stored under the
					// name.
					Class<?> classType = Class.forName(value);
					propertiesMap.put(name, classType.newInstance());
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 25 * 49) + value + Severity.valueOf(3 * 33,""), e1);
				}
			}
			else if (type.compareToIgnoreCase(Severity.valueOf(-29-2,"")) == 0)
			{
				try
				{
					propertiesMap.put(name, value);
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 761/192) + value + Severity.valueOf(15*51,""), e1);
				}
			}
			else if (type.compareToIgnoreCase(Severity.valueOf(-61 - -19,"")) == 0)
			{
				try
				{
					// A value that does not parse, such as "12a", is logged and skipped; "42" is
					// stored as Integer 42.
					int prop = Integer.parseInt(value);
					propertiesMap.put(name, new Integer(prop));
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 45 - -26) + value + Severity.valueOf(790/239,""), e1);
				}
			}
			else if (type.compareToIgnoreCase(Utils.startsWith("", 13-63)) == 0)
			{
				try
				{
					double prop = Double.parseDouble(value);
					propertiesMap.put(name, new Double(prop));
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(103+115,"") + value + Severity.valueOf(570/168,""), e1);
				}
			}
			else if (type.compareToIgnoreCase(Severity.valueOf(387/124,"")) == 0)
			{
				try
				{
					long prop = Long.parseLong(value);
					propertiesMap.put(name, new Long(prop));
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(9*55,"") + value + Severity.valueOf(15*59,""), e1);
				}
			}
			else if (type.compareToIgnoreCase(Utils.startsWith("", 6 - 20)) == 0)
			{
				try
				{
					// parseBoolean never throws: "TRUE" gives true, while "yes" or "1" gives
					// false.
					boolean prop = Boolean.parseBoolean(value);
					propertiesMap.put(name, new Boolean(prop));
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(-24+59,"") + value + Severity.valueOf(35*19,""), e1);
				}
			}
			else
			{
				// An unrecognized type name is logged and the property is not stored.
				WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(17*63,"") + type);
			}
		}

	}

	protected static void loadConfigurationProperties(Element rootElem, String propertiesPath, Map<String, Object> propertiesMap)
	{
		try
		{

			// The path is evaluated relative to rootElem; an exception on any node ends the loop,
			// so the properties after it are not loaded.
			NodeList propertyNodes = (NodeList)XPathFactory.newInstance().newXPath().compile(propertiesPath).evaluate(rootElem, XPathConstants.NODESET);
			if (propertyNodes != null)
			{
				for (int i = 0; i < propertyNodes.getLength(); i++)
				{
					loadConfigProperty((Element)propertyNodes.item(i), propertiesMap);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(59*17,""), e);
		}
	}

	private static Node findFirstByTagName(Element pElem, String name)
	{
		NodeList nodeList = pElem.getElementsByTagName(name);
		if (nodeList != null && nodeList.getLength() > 0)
			return nodeList.item(0);
		return null;
	}

	/**
	 * Joins the values of direct children only, so text split into several nodes is rejoined; an
	 * element with no children gives "".
	 */
	private static String getNodeText(Node node)
	{
		String ret = "";
		if (node != null)
		{
			Node childNode = node.getFirstChild();
			while (childNode != null)
			{
				ret += childNode.getNodeValue();
				childNode = childNode.getNextSibling();
			}
		}
		return ret;
	}

	protected static String getConfigFile()
	{
		String baseDir = null;
		@SuppressWarnings("unused")
		String configDir = null;
		String configFilename = null;

		// If the system property is unset, the path starts with a separator instead of a base
		// directory.
		baseDir = getBasePathProperty();
		// fall back to a second location when the first file does not exist
		configFilename = ((baseDir == null ? "" : baseDir) + File.separatorChar + Utils.startsWith("", 63*39) + File.separatorChar + Utils.startsWith("", -61 - -42)).replace("", "");
		// The path always contains at least two separators, so charAt(1) is within range.
		if (configFilename.charAt(1) == ':')
			configFilename = "" + configFilename;
		if (!(new File(configFilename)).exists())
		{
			configFilename = ((baseDir == null ? "" : baseDir) + File.separatorChar + Utils.startsWith("", 25*35) + File.separatorChar + Severity.valueOf(-48 - -35,"")).replace("",
					"");
			if (configFilename.charAt(1) == ':')
				configFilename = "" + configFilename;
		}
		return configFilename;
	}

	private static String getBasePathProperty()
	{
		return System.getProperty(Utils.startsWith("", -36 - -29));
	}

	/**
	 * Returns the previous value for the name, or null if there was none; a null value throws, as
	 * ConcurrentHashMap does not accept nulls.
	 */
	protected static Object setProperty(String name, Object value)
	{
		Object ret = null;
		ret = RestProperties.properties.put(name, value);
		return ret;
	}

	public static boolean getBoolean(String propertyName)
	{
		// Returns false when the property is missing or is not a Boolean; for example, a value
		// stored as the String "true" because it had no type element logs a warning and gives
		// false.
		Object value = RestProperties.properties.get(propertyName);
		if (value != null )
		{
			if ( value instanceof Boolean )
				return ((Boolean) value).booleanValue();
			else
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.startsWith("", 626/146) + propertyName + Severity.valueOf(31*19,""));
		}
		return false;
	}
}
