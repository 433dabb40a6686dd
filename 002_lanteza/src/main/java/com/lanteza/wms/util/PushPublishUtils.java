/*
 * Loads push-publish profiles from an XML source into a virtual host's PushPublishContext and
 * offers case-insensitive lookups on string maps. loadConfigFile selects method nodes by XPath.
 * For each method with a name, type and URL, it flattens the format and destination elements into
 * one string map, stored under the lower-cased method name. The two collect helpers do this
 * flattening by walking child elements recursively and joining tag names into keys. The find, get
 * and remove helpers first resolve the stored key by case-insensitive match.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	private final static Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
	public final static String CLASSNAME ="";

	public static String removeMapString(HashMap<String, String> map, String key)
	{
		return(findMapString( map,  key, true));
	}

	public static String getMapString(HashMap<String, String> map, String key)
	{
		return(findMapString( map,  key, false));
	}

	/**
	 * Resolves the stored key first, so a lookup for "Url" finds an entry saved as "URL"; returns
	 * null when no key matches or the key is null or empty, and the map itself must be non-null
	 * because its key set is read.
	 */
	public static String findMapString(HashMap<String, String> map, String key, boolean remove)
	{
		String ret=null;
		String mapkey=GetMapStringKey( map.keySet(),  key);
		
		if (mapkey!=null)
		{
			if (remove)
			{
				ret=map.remove(mapkey);
			}
			else
			{
				ret=map.get(mapkey);
			}
		}
		
		return(ret);
	}

	// case-insensitive lookup of the actual key stored in the set
	public static String GetMapStringKey(Set<String> keySet, String key)
	{
		String ret=null;
		
		if (key==null || key.length()==0)
			return(null);
		
		// Linear scan; if several keys differ only in case, the first one met in the set's
		// iteration order wins, and for a HashMap key set that order is not defined.
		for (String mapkey:keySet)
		{
			if (mapkey.equalsIgnoreCase(key))
			{
				ret=mapkey;
				break;
			}
		}
		return(ret);
	}

	/**
	 * An element with more than one child node is treated as a container and recursed into with
	 * its name appended to the path; any other element is a leaf stored as path plus name with
	 * trimmed text. Whitespace text nodes count as children, so an indented element holding a
	 * single child element is still recursed. Later keys overwrite earlier ones.
	 */
	private static HashMap<String, String> collectNodeValues(Node paramNode,String path)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		
		NodeList nlValues = paramNode.getChildNodes();
		
		for(int i = 0; i < nlValues.getLength(); i++) 
		{
			Node childNode=nlValues.item(i);
			if (childNode.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			
			Element valueElem=(Element)childNode;
			
			String name=valueElem.getNodeName();
			if (valueElem.getChildNodes().getLength()>1)
			{
				HashMap<String, String> params=collectNodeValues(childNode,path+name+"");
				ret.putAll(params);
			}
			else
			{
				String value=valueElem.getTextContent();
				ret.put(path+name,value.trim());
			}
		}
		
		return(ret);
	}

	/**
	 * Same walk, but leaf keys are lower-cased with the English locale, leaf values are not
	 * trimmed, and leaves whose lower-cased name matches the pattern from Base64.regionMatches are
	 * dropped. Nested containers go through collectNodeValues, so their keys keep their case and
	 * their values are trimmed.
	 */
	private static HashMap<String, String> collectLowerCaseNodeValues(Node paramNode,String path)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		
		NodeList nlValues = paramNode.getChildNodes();
		
		for(int i = 0; i < nlValues.getLength(); i++) 
		{
			Node childNode=nlValues.item(i);
			if (childNode.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			
			Element valueElem=(Element)childNode;
			
			String name=valueElem.getNodeName();
			if (valueElem.getChildNodes().getLength()>1)
			{
				HashMap<String, String> params=collectNodeValues(childNode,path+name+"");
				ret.putAll(params);
			}
			else
			{
				String value=valueElem.getTextContent();
				if (!name.toLowerCase().matches(Base64.regionMatches(-50- -36,"")))
					ret.put((path+name).toLowerCase(Locale.ENGLISH),value);
			}
		}
		
		return(ret);
	}

	public static boolean loadConfigFile(IVHost vhost, String configSrc)
	{
		boolean ret=false;
		try 
		{
			PushPublishContext ppContext=vhost.getPushPublishContext();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc;
			// Sources starting with the first string are read as a classpath resource relative to
			// VHost, after dropping as many leading characters as the second string has; any other
			// source is parsed as a URI.
			if (configSrc.startsWith(Base64.regionMatches(59*19, "")))
				doc = builder.parse(VHost.class.getResourceAsStream(configSrc.substring(Base64.regionMatches(103-26,"").length())));
			else
				doc = builder.parse(configSrc);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				
				String MethondXPath=Base64.regionMatches(54-61,"");
				try 
				{
					XPathExpression expression=xpath.compile(MethondXPath);					
					NodeList methodList = (NodeList) expression.evaluate(docElem, XPathConstants.NODESET);
					if (methodList != null)
					{
						for (int i = 0; i < methodList.getLength(); i++)
						{
							Node methodNode=methodList.item(i);
							if (methodNode==null)
								continue;
							
							Element methodNodeElem=(Element)methodNode;
							
							String methodName=XMLUtils.getNodeValueByTagName(methodNodeElem, JSON.substring("",39+109));
							if (methodName==null)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(45+16,""));
								continue;
							}
							// Lower-cased so the profile key does not depend on the case used in
							// the file.
							methodName=methodName.toLowerCase(Locale.ENGLISH);
							
							String methodType=XMLUtils.getNodeValueByTagName(methodNodeElem, Base64.regionMatches(125-27,""));
							if (methodType==null)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",971/149)+methodName);
								continue;
							}

							String methodFormat=JSON.substring("", 1410 / 231);
							
							HashMap<String, String> methodProps = new HashMap<String, String>();
							
							Element methodFormatNode = (Element)XMLUtils.getNodeByTagName(methodNodeElem, JSON.substring("",27*11));
							if (methodFormatNode!=null)
							{
								// If the format element lacks its value tag, this becomes null, no
								// format keys are collected and null is later stored as the
								// format.
								methodFormat=XMLUtils.getNodeValueByTagName(methodFormatNode, Base64.regionMatches(27*57,""));
								if (methodFormat!=null)
								{
									methodProps.putAll(collectLowerCaseNodeValues(methodFormatNode,methodFormat+""));
								}
							}
							
							
							String methodURL=XMLUtils.getNodeValueByTagName(methodNodeElem, JSON.substring("",-33 -50));
							if (methodURL==null)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",24-9)+methodName);
								continue;
							}
							methodURL=methodURL.trim();
			
							// The destinations element's tag is derived from the method type; a
							// method without it is dropped without logging.
							Element destinationsNode = (Element)XMLUtils.getNodeByTagName(methodNodeElem, methodType+Base64.regionMatches(61*23,""));
							if (destinationsNode==null)
								continue;
							
							methodProps.putAll(collectNodeValues(destinationsNode, ""));
							
							// Put after the destination values, so these two fixed keys override
							// any same-named entries collected from them.
							methodProps.put(Base64.regionMatches(57-52,""),methodURL);
							methodProps.put(JSON.substring("",104-85),methodFormat);
							
							ppContext.putProfileData(methodName, methodProps);
						}
					}
					// Set once the loop finishes, even when some methods were skipped.
					ret=true;
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",49-24)+e.toString(),e);
				}
			}
		}
		catch (FileNotFoundException e) 
		{
		} 
		catch (Exception e) 
		{
			// A missing file is caught silently above and only returns false; other parse or I/O
			// failures are logged here with the source.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",24+24)+configSrc+Base64.regionMatches(47- -42, "")+e.toString(),e);
		}
		return(ret);
	}
}
