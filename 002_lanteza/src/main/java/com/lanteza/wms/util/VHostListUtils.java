/*
 * Reads a virtual host XML configuration file and merges its entries into the map held by a
 * VHostList. loadConfigFile parses the file with external entities and external DTD loading turned
 * off. It then selects the host elements with an XPath expression and reads a name, a directory
 * and an optional connection limit from each one. Entries are keyed by name: an existing item is
 * reset and refilled, a missing one is created and inserted, and the list is then told whether the
 * item was created or updated. Any exception is logged with the path rather than thrown to the
 * caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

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

public class VHostListUtils
{
	/**
	 * Nothing is returned or thrown, so success or failure shows only in the log and in the state
	 * of the map.
	 */
	public static void loadConfigFile(VHostList vhostList, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 162 / 46)+path);
		NodeList nodeList;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(path);

			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			if (doc != null)
			{
	            Element docElement = doc.getDocumentElement();
	            XMLUtils.getVersion(docElement);
	            XPathExpression expr = xpath.compile(Base64.regionMatches(25 * 27, ""));
	            nodeList = (NodeList)expr.evaluate(docElement, XPathConstants.NODESET);
	            if (nodeList != null)
	            {
	                for (int i = 0; i < nodeList.getLength(); i++)
	                {
	                    Element vhostElement = (Element)nodeList.item(i);

	                    Node nameNode = XMLUtils.getNodeByTagName(vhostElement, JSON.substring("", 45 * 25));
	                    Node directoryNode = XMLUtils.getNodeByTagName(vhostElement, JSON.substring("", -46 - 27));
	                    Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostElement, JSON.substring("", 61 * 49));
	                    // An element that lacks either a name or a directory child is logged and
	                    // skipped, and the loop goes on with the next element.
	                    if (nameNode == null || directoryNode == null)
	                    {
	                        WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches(28 - 39, "")+path+Base64.regionMatches(52 - 19, ""));
	                        continue;
	                    }

	                    String name = XMLUtils.getNodeValue(nameNode);
	                    String directory = XMLUtils.getNodeValue(directoryNode);
	                    String connectionLimit = null;
	                    if (connectionLimitNode != null)
	                        connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);

	                    VHostItem item = null;
	                    boolean create = false;

	                    // The lookup and the insert happen under one lock on the map, so loaders
	                    // that also lock it agree on a single item per name. The item itself is
	                    // filled in after the lock is released.
	                    synchronized(vhostMap)
	                    {
	                        item = vhostMap.get(name);
	                        if (item == null)
	                        {
	                            create = true;
	                            item = new VHostItem();
	                            vhostMap.put(name, item);
	                        }
	                    }

	                    if (item != null)
	                    {
	                        item.reset();

	                        item.setVisited(true);
	                        item.setName(name);
	                        // Without a connection-limit child, the limit stays as reset left it.
	                        // A non-numeric value makes parseInt throw; the outer catch then logs
	                        // it, the remaining elements are not read, and this item stays in the
	                        // map.
	                        if (connectionLimit != null)
	                            item.setConnectionLimit(Integer.parseInt(connectionLimit));
	                        // Environment variable references in the directory text are expanded
	                        // before the value is stored.
	                        item.setConfigDir(SystemUtils.expandEnvironmentVariables(directory));

	                        // create records whether this call inserted the item, so listeners get
	                        // a create event for a newly inserted name and an update event
	                        // otherwise.
	                        if (create)
	                            vhostList.notifyVHostItemCreate(item);
	                        else
	                            vhostList.notifyVHostItemUpdate(item);
	                    }

	                    WMSLoggerFactory.getLogger(StreamUtils.class).debug(item.toString());
	                }
	            }
			}
			
		} catch (Exception e)
		{
			// Any failure, from parsing through XPath evaluation to a bad number, ends the whole
			// load and is logged with the path and the exception.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.substring("", 564 / 95)+path+"", e);
		}
		
	}
	
}
