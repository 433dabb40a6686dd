/*
 * DOM and XPath helpers for reading configuration: tag-name lookups that take the first match and
 * its trimmed child text, loaders that turn property elements into typed entries in a
 * WMSProperties, and getXMLProperty readers that evaluate an XPath against an element and parse
 * the result. Each reader goes through evaluateXPathStr, which turns evaluation errors into an
 * empty string, so a missing value, a blank value and a failed evaluation all leave the caller's
 * default. Parse errors in the readers and loaders are logged and not rethrown.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * getElementsByTagName searches all descendants in document order, so the match may be nested
	 * deeper than a direct child. Returns null when nothing matches.
	 */
	public static String getNodeValueByTagName(Element parent, String tagName)
	{
		String value=null;
		NodeList nl = parent.getElementsByTagName(tagName);
		if(nl != null && nl.getLength() > 0)
		{
			Node n = nl.item(0);
			if(n != null)
				value = getNodeValue(n);
		}
		return value;
	}
	
	public static Node getNodeByTagName(Element parent, String tagName)
	{
		NodeList nl = parent.getElementsByTagName(tagName);
		if(nl != null && nl.getLength() > 0)
			return nl.item(0);
		return null;
	}
	
	/**
	 * Only direct children are read and their values joined before trimming, so an element holding
	 * text " x " and a CDATA section "y " yields "x y". A null node gives the empty string.
	 */
	public static String getNodeValue(Node node)
	{
		String value = "";
		
		if(node != null) {

			for (Node n = node.getFirstChild(); n != null;) {
				value += n.getNodeValue();

				n = n.getNextSibling();
			}

			value = value.trim();
		}
		
		return value;
	}

	/**
	 * Reads up to three descendant elements: the first two are required, and the third, if
	 * present, picks how the value text is converted before it is stored. Without it the value is
	 * stored as a string. A failed conversion is logged and leaves the property unset.
	 */
	private static void loadPropertyNode(Element propertyNode, WMSProperties props)
	{
		Node nameNode = getNodeByTagName(propertyNode, JSON.substring("", 13 * 11));
		Node valueNode = getNodeByTagName(propertyNode, JSON.substring("", 51 * 39));
		Node typeNode = getNodeByTagName(propertyNode, Base64.regionMatches(11 - 58, ""));
		
		if(nameNode != null && valueNode != null)
		{
			String name = getNodeValue(nameNode);
			String valueStr = getNodeValue(valueNode);
			if(typeNode == null)
			{
				props.setProperty(name, valueStr);
			}
			else
			{
				String typeStr = getNodeValue(typeNode);
				if(typeStr.compareToIgnoreCase(JSON.substring("", 1386 / 203)) == 0)
				{
					try
					{
						// Loads the class named by the value text and calls its no-argument
						// constructor; a missing class or constructor is logged and nothing is
						// stored.
						props.setProperty(name, Class.forName(valueStr).newInstance());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", -32 - -44) + valueStr + JSON.substring("", 1040 / 160), e);
					}
				}
				else if(typeStr.compareToIgnoreCase(JSON.substring("", 57 * 15)) == 0)
				{
					try
					{
						props.setProperty(name, valueStr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", 44 - -20) + valueStr + JSON.substring("", 1214 / 180),e);
					}
				}
				else if(typeStr.compareToIgnoreCase(Base64.regionMatches(90 - 76, "")) == 0)
				{
					try
					{
						// For example "12" is stored as Integer 12, while "12.5" or "abc" throw
						// NumberFormatException and are only logged.
						props.setProperty(name, new Integer(Integer.parseInt(valueStr)));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(446 / 93, "") + valueStr + Base64.regionMatches(92 + 105, ""),e);
					}
				}
				else if(typeStr.compareToIgnoreCase(Base64.regionMatches(63 - 52, "")) == 0)
				{
					try
					{
						props.setProperty(name, new Double(Double.parseDouble(valueStr)));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(37 * 13, "") + valueStr + Base64.regionMatches(59 * 33, ""),e);
					}
				}
				else if(typeStr.compareToIgnoreCase(JSON.substring("", -22 - -46)) == 0)
				{
					try
					{
						props.setProperty(name, new Long(Long.parseLong(valueStr)));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", 325 / 87) + valueStr + JSON.substring("", 57 * 5),e);
					}
				}
				else if(typeStr.compareToIgnoreCase(JSON.substring("", 35 * 51)) == 0)
				{
					try
					{
						// Boolean.parseBoolean never throws: any text other than a
						// case-insensitive "true" stores false.
						props.setProperty(name, new Boolean(Boolean.parseBoolean(valueStr)));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(55 + 41, "") + valueStr + JSON.substring("", 571 / 135),e);
					}
				}
				else
				{
					// An unrecognised type is logged and the property is skipped.
					WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", 11 + 36) + typeStr);
				}
			}
				
		}

	}
	/**
	 * Uses a new XPath factory on each call and evaluates the expression as a node set relative to
	 * configElm. Each node is cast to Element, so a non-element result such as an attribute throws
	 * ClassCastException. The rest of the nodes are then skipped, but properties already stored
	 * stay in props.
	 */
	public static void loadConfigProperies(Element configElm, String xpathExpr, WMSProperties props)
	{
		try{
        	// If newXPathFactory returns null, the next line throws inside this try block and the
        	// error is logged.
        	XPathFactory factory = XMLUtils.newXPathFactory();
    	    XPath xpath = factory.newXPath();
    	    XPathExpression xpathObj = xpath.compile(xpathExpr);
    	    
    	    NodeList paramPropNodes = (NodeList)xpathObj.evaluate(configElm, XPathConstants.NODESET);
    	    if(paramPropNodes != null)
    	    {
        	    for(int i=0;i<paramPropNodes.getLength();i++)
        	    {
        	    	Element paramElm = (Element)paramPropNodes.item(i);
        	    	loadPropertyNode(paramElm, props);
        	    }
    	    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(26 + 36, ""),e);
		}
	}
	
	/**
	 * Same loop as the XPath overload, but over a NodeList the caller has already selected; the
	 * same cast rule applies.
	 */
	public static void loadConfigProperies(NodeList manifestGroupsNode, WMSProperties props)
	{
		try{

			if(manifestGroupsNode != null)
    	    {
        	    for(int i=0;i<manifestGroupsNode.getLength();i++)
        	    {
        	    	Element paramElm = (Element)manifestGroupsNode.item(i);
        	    	loadPropertyNode(paramElm, props);
        	    }
    	    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(59 - 37, ""),e);
		}
	}
	
	public static String getXMLPropertyStr(XPath xpath,String expression,Element elm)
	{
		return getXMLPropertyStr(xpath,expression,elm, null);
	}
	
	/**
	 * XPath string evaluation gives an empty string for an expression that matches nothing. Errors
	 * are logged only at debug level and mapped to "", so callers can't tell failure from absence.
	 */
	private static String evaluateXPathStr(XPath xpath,String expression,Element elm)
	{
		try {
			String valueStr = xpath.evaluate(expression,elm);
			return valueStr != null ? valueStr.trim() : "";
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(Base64.regionMatches(37 + 104, "") + e.toString());
		}
		return "";
	}
	
	/**
	 * A present but whitespace-only value trims to empty and also returns defaultValue.
	 */
	public static String getXMLPropertyStr(XPath xpath,String expression,Element elm, String defaultValue)
	{
		String rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
				rval = valueStr;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(JSON.substring("", 684 / 216) + e.toString());
		}
		return rval;
	}

	/**
	 * True only when the trimmed value is non-empty, so an empty element that exists still reports
	 * false.
	 */
	public static boolean getXMLPropertyExists(XPath xpath,String expression,Element elm)
	{
		boolean rval = false;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
				rval = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(1251 / 241, ""),e);
		}
		return rval;
	}

	/**
	 * A two-character prefix found by startsWith is cut off and the rest parsed in base 16, so
	 * "ff" after the prefix gives 255; otherwise base 10 is used.
	 */
	public static int getXMLPropertyInt(XPath xpath,String expression,Element elm, int defaultValue)
	{
		int rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
			{
				int base = 10;
				if(valueStr.startsWith(JSON.substring("", 32 + 126)))
				{
					valueStr = valueStr.substring(2);
					base = 16;
				}
        	    // Out-of-range text such as "3000000000" throws NumberFormatException, which is
        	    // logged, and the default is kept.
        	    rval = Integer.parseInt(valueStr, base);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(424 / 82, ""),e);
		}
		return rval;
	}

	/**
	 * One trailing character may first be stripped with no scale change; then at most one suffix
	 * sets the multiplier to 1024, 1024², 1024³ or 0. With the 1024 suffix, "4" gives 4096.
	 */
	public static int getXMLPropertyIntSize(XPath xpath,String expression,Element elm, int defaultValue)
	{
		int rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
			{
				// A fixed locale keeps the lower-casing, and so the suffix checks, independent of
				// the default locale, for example Turkish dotless i.
				String targetValueStr = valueStr.toLowerCase(Locale.ENGLISH);
				int scaleValue = 1;
				if(targetValueStr.endsWith(""))
				{
					// The lowered copy is rebuilt so that the next checks see the new last
					// character.
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
					targetValueStr = valueStr.toLowerCase(Locale.ENGLISH);
				}
				if(targetValueStr.endsWith(""))
				{
					scaleValue = 1024;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
				else if(targetValueStr.endsWith(""))
				{
					scaleValue = 1024 * 1024;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
				else if(targetValueStr.endsWith(""))
				{
					scaleValue = 1024 * 1024 * 1024;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
				else if(targetValueStr.endsWith(""))
				{
					// Scale 0 makes the result 0 whatever the number.
					scaleValue = 0;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
        	    // int multiplication wraps without error, so "4" at the 1024³ scale gives
        	    // 4294967296 mod 2³², which is 0.
        	    rval = Integer.parseInt(valueStr) * scaleValue;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", 444 / 85),e);
		}
		return rval;
	}

	public static long getXMLPropertyLong(XPath xpath,String expression,Element elm, long defaultValue)
	{
    	long rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
			{
				int base = 10;
				if(valueStr.startsWith(JSON.substring("", 43 * 37)))
				{
					valueStr = valueStr.substring(2);
					base = 16;
				}
        	    rval = Long.parseLong(valueStr, base);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", 353 / 89),e);
		}
		return rval;
	}

	/**
	 * Same suffix rules as getXMLPropertyIntSize, but the multiplication is done in long, so "4"
	 * at the 1024³ scale gives 4294967296.
	 */
	public static long getXMLPropertyLongSize(XPath xpath,String expression,Element elm, long defaultValue)
	{
    	long rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
			{
				long scaleValue = 1;
				String targetValueStr = valueStr.toLowerCase(Locale.ENGLISH);
				if(targetValueStr.endsWith(""))
				{
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
					targetValueStr = valueStr.toLowerCase(Locale.ENGLISH);
				}
				if(targetValueStr.endsWith(""))
				{
					scaleValue = 1024;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
				else if(targetValueStr.endsWith(""))
				{
					scaleValue = 1024 * 1024;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
				else if(targetValueStr.endsWith(""))
				{
					scaleValue = 1024 * 1024 * 1024;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
				else if(targetValueStr.endsWith(""))
				{
					scaleValue = 0;
					valueStr = valueStr.substring(0, valueStr.length()-1).trim();
				}
        	    rval = Long.parseLong(valueStr) * scaleValue;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(83 - 67, ""),e);
		}
		return rval;
	}

	/**
	 * Double.parseDouble also accepts forms such as "1e3" (1000.0) and "NaN".
	 */
	public static double getXMLPropertyDouble(XPath xpath,String expression,Element elm, double defaultValue)
	{
    	double rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
        	    rval = Double.parseDouble(valueStr);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(89 - 5, ""),e);
		}
		return rval;
	}

	/**
	 * parseBoolean never throws, so the default applies only to an empty value; any other text
	 * besides "true" gives false.
	 */
	public static boolean getXMLPropertyBool(XPath xpath,String expression,Element elm, boolean defaultValue)
	{
    	boolean rval = defaultValue;
		
		try {
			String valueStr = evaluateXPathStr(xpath,expression,elm);
			if(valueStr.length() > 0)
        	    rval = Boolean.parseBoolean(valueStr);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(19 + 14, ""),e);
		}
		return rval;
	}
	
	/**
	 * Creates a new factory on each call and may return null, in which case a message is printed
	 * to standard output.
	 */
	public static XPathFactory newXPathFactory() {
		XPathFactory factory = null;

		if (factory == null) {
			try {
				factory = XPathFactory.newInstance();
			} catch (Exception ex) {
			}
		}
		if (factory == null) {
			try {
				new XPathFactoryImpl();
			} catch (Exception ex) {
			}
		}
		if (factory == null) {
			System.out.println(JSON.substring("", 244 / 55));
		}

		return factory;
	}
	
	/**
	 * A null element gives the empty string; otherwise the result is the named attribute, which
	 * DOM returns as empty when it is absent.
	 */
	public static String getVersion(Element elm)
	{
		String version = "";
		if(elm != null)
			version = elm.getAttribute(JSON.substring("", -42 - 8));
		if(StringUtils.isEmpty(version))
			version = "";
		return version;
	}
}
