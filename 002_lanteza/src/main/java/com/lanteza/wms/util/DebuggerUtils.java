/*
 * Loads debug server settings from an XML file. It parses the file, reads its version, evaluates a
 * fixed XPath against the root element and copies the matched property nodes into the server's
 * WMSProperties. Any failure, including a missing or malformed file, is logged with the file and
 * not rethrown. The server then keeps its existing properties plus any loaded before the failure.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer server, File conFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conFile);
	
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expString = JSON.substring("", 14- -49);
	
			if (doc != null)
			{
				Element confElem = doc.getDocumentElement();
				XMLUtils.getVersion(confElem);
	
				XPathExpression exp = xpath.compile(expString);
				WMSProperties properties = server.getProperties();
	
				NodeList dList = (NodeList)exp.evaluate(confElem, XPathConstants.NODESET);
	
				if (dList != null)
					XMLUtils.loadConfigProperies(dList, properties);
			}

		} 	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.regionMatches(57*41, "") + conFile + "", e);
		}
	}
}
