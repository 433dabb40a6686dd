/*
 * Reads DVR recorder and DVR store definitions from an XML configuration into a virtual host.
 * loadConfigFile parses the file and calls loadDvrRecorderList and then loadDVRStoreList, each
 * with a fixed XPath expression. Each list loader evaluates its expression against the root
 * element, builds one item per matched element through the matching item loader, and puts the item
 * into the host's definition map under its name. An item loader returns null when required nodes
 * are missing or when an error occurs before the item is built. The list loaders skip a null item,
 * so one bad element does not stop the rest.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
    public final static String CLASSNAME = "";
    /**
     * Used as the logger key for every message in this class.
     */
    public final static Class<DvrUtils> CLASS = DvrUtils.class;

    /**
     * Returns null and logs an error when the name node is absent. If an exception occurs after
     * the item is constructed, the partly filled item is still returned.
     */
    public static DvrStoreItem loadDvrStoreItem(Element dvrStoreElem)
    {
        DvrStoreItem item = null;
        try
        {
            Node fileNameNode = XMLUtils.getNodeByTagName(dvrStoreElem, JSON.substring("", 1034/212));
            Node descriptionNode = XMLUtils.getNodeByTagName(dvrStoreElem, JSON.substring("", 10+106));

            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // The property expression is compiled again on each call.
            XPathExpression propertyExp = xpath.compile(JSON.substring("", 1426 / 205));

            if (fileNameNode != null)
            {
                String name = XMLUtils.getNodeValue(fileNameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);

                item = new DvrStoreItem(name);
                // A description is applied only when a non-null value was read.
                if (description != null)
                    item.setDescription(description);

                WMSProperties properties = item.getProperties();
                NodeList pList = (NodeList)propertyExp.evaluate(dvrStoreElem, XPathConstants.NODESET);
                if (pList != null)
                    XMLUtils.loadConfigProperies(pList, properties);


                // Each item built here is logged at debug level through its toString.
                WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
            }
            else
                WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 49 - 61));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 57*31), e);
        }
        return item;
    }

    /**
     * Works like loadDvrStoreItem, but needs both a name node and an application instance node,
     * which together construct the DvrRecorderItem. If either is missing, an error is logged and
     * null is returned. An exception after construction still returns the partly filled item.
     */
    public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderElem)
    {
        DvrRecorderItem item = null;
        try
        {
            Node nameNode = XMLUtils.getNodeByTagName(dvrRecorderElem, JSON.substring("", 1573/225));
            Node descriptionNode = XMLUtils.getNodeByTagName(dvrRecorderElem, JSON.substring("", 41*3));
            Node appInstanceNode = XMLUtils.getNodeByTagName(dvrRecorderElem, JSON.substring("", 776/151));

            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression propertyExp = xpath.compile(Base64.regionMatches(37*41, ""));

            if (nameNode != null && appInstanceNode != null)
            {
                String name = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String appInstance = XMLUtils.getNodeValue(appInstanceNode);

                item = new DvrRecorderItem(name, appInstance);
                if (description != null)
                    item.setDescription(description);

                WMSProperties properties = item.getProperties();
                NodeList pList = (NodeList)propertyExp.evaluate(dvrRecorderElem, XPathConstants.NODESET);
                if (pList != null)
                    XMLUtils.loadConfigProperies(pList, properties);


                WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
            }
            else
                WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(229/73, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", -75+103), e);
        }
        return item;
    }

    /**
     * expString comes from the caller and is compiled on every call. An item with an existing name
     * replaces the earlier entry in the host's recorder map, so the last definition wins. A
     * compile or evaluation error adds nothing. A failed Element cast partway through keeps the
     * items already added.
     */
    public static void loadDvrRecorderList(Element configElement, String expString, IVHost vhost)
    {
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression exp = xpath.compile(expString);

            NodeList dList = (NodeList)exp.evaluate(configElement, XPathConstants.NODESET);

            if (dList != null)
            {
                for (int i = 0; i < dList.getLength(); i++)
                {
                    // Assumes the expression selects only elements. Any other node type throws and
                    // ends the loop.
                    Element dvrRecorderElem = (Element)dList.item(i);
                    DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(dvrRecorderElem);
                    if (dvrRecorderItem != null)
                        vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(67+126, ""), e);
        }
    }

    /**
     * Mirrors loadDvrRecorderList for store definitions. Duplicate names overwrite earlier
     * entries, and null items are skipped.
     */
    public static void loadDVRStoreList(Element configElement, String expString, IVHost vhost)
    {
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression exp = xpath.compile(expString);

            NodeList dList = (NodeList)exp.evaluate(configElement, XPathConstants.NODESET);

            if (dList != null)
            {
                for (int i = 0; i < dList.getLength(); i++)
                {
                    Element dvrStoreElem = (Element)dList.item(i);
                    DvrStoreItem dvrStoreItem = loadDvrStoreItem(dvrStoreElem);
                    if (dvrStoreItem != null)
                        vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 830/246), e);
        }
    }

    /**
     * Returns true once parsing succeeds and both list loaders have run. The loaders log and
     * swallow their own errors, so true does not mean every definition loaded. A missing file
     * returns false without logging, and any other exception is logged with the file name.
     */
    public static boolean loadConfigFile(IVHost vhost, String configFile)
    {
        boolean ok = false;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream iStream = null;
            Document doc = null;
            // Paths with a looked-up prefix are loaded as classpath resources relative to VHost,
            // with a prefix length from another lookup removed first. Other paths are parsed as
            // URIs.
            if (configFile.startsWith(JSON.substring("", 3*17)))
                doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.substring("", 329/57).length())));
            else
                doc = builder.parse(configFile);

            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            if (doc != null)
            {
                Element configElement = doc.getDocumentElement();
                XMLUtils.getVersion(configElement);
                
                // Recorders load before stores, and each uses its own expression. A failure in one
                // list does not stop the other.
                loadDvrRecorderList(configElement, Base64.regionMatches(37-11, ""), vhost);
                loadDVRStoreList(configElement, Base64.regionMatches(9*29, ""), vhost);
                
                ok = true;
            }

        }
        catch (FileNotFoundException e)
        {
            ok = false;
        }
        catch (Exception e)
        {
            ok = false;
            WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1189/230, "") + configFile + JSON.substring("", 59*9), e);
        }
        return ok;
    }
}
