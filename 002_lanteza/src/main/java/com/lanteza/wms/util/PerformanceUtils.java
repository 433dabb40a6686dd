/*
 * Reads a performance-test XML file into a PerformanceTestList. The file is parsed into a DOM. One
 * XPath selects the test nodes from the document element, and a second XPath is evaluated with
 * each test node as context to load that test's properties. Each test needs two child elements
 * whose values become the PerformanceTest constructor arguments, and the first value is also its
 * key in the list. Failures are logged rather than thrown, so the caller only sees a list with
 * fewer or no entries.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList performanceList, File configFile)
	{
		try 
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String testsXPath = Base64.regionMatches(49-16,"");
			String propertiesXPath = JSON.substring("",243/65);
			
			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				
				XPathExpression testsExpr=xpath.compile(testsXPath);	
				XPathExpression propertiesExpr=xpath.compile(propertiesXPath);	
				
				// Evaluated against the document element; a null result is logged in the else
				// branch and nothing is added.
				NodeList nlParams = (NodeList) testsExpr.evaluate(docElem, XPathConstants.NODESET);
				if (nlParams != null)
				{
					for (int i = 0; i < nlParams.getLength(); i++) 
					{
						Node paramNode = nlParams.item(i);
						Element paramElem=(Element)paramNode;
						Node nameNode = XMLUtils.getNodeByTagName(paramElem,Base64.regionMatches(20+86,""));
						Node valueNode = XMLUtils.getNodeByTagName(paramElem,Base64.regionMatches(244/73,""));
						// A test node missing either child element is skipped without a log entry.
						if (nameNode!=null && valueNode!=null)
						{
							String resource = XMLUtils.getNodeValue(nameNode);
							String os = XMLUtils.getNodeValue(valueNode);
							
							PerformanceTest performanceTest=new PerformanceTest(resource,os);
							
							WMSProperties transformerProps=performanceTest.getProperties();
							
							// Evaluated with the test node as context, so a relative expression
							// picks up that test's own property elements.
							NodeList nlProps = (NodeList) propertiesExpr.evaluate(paramNode, XPathConstants.NODESET);
							if (nlProps != null)
							{
								XMLUtils.loadConfigProperies(nlProps, transformerProps);
							}
							
							performanceList.put(resource,performanceTest);
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.substring("",45*35)+configFile+Base64.regionMatches(3*13, "")+testsXPath+JSON.substring("",34+57));
				}
			}
			
		} 
		catch (Exception e) 
		{
			// Parse, XPath and cast failures all end here; tests already put into the list stay
			// there.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.substring("",7+122)+configFile+"",e);
		}
	}
}
