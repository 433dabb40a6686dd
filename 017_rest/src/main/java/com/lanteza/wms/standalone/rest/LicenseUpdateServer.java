/*
 * Entry point for the standalone license-update server. It initializes logging from the bootstrap
 * log4j URL, parses the bootstrap server XML and reads a boolean property from its root element.
 * Only when that property is true does it start RESTLicenseUpdateServer, using a base path taken
 * from a system property. A missing URL or a failure at any step is printed or logged, and the
 * server is not started.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Set by main from the XML property and checked again in startRestServer; it starts as false,
	 * so a missing or unparsable file leaves the server off.
	 */
	private static boolean restEnabled = false;
    /**
     * Used only to name the server class in warning messages.
     */
    private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
	public static void main(String[] args)
	{
		String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jURL != null)
		{
			WMSLoggerFactory.initializeLogging(log4jURL);
		}
		else
		{
			System.out.println(Utils.startsWith("", -39 - 33));
		}
		
		String configFileURL = Bootstrap.getServerXMLURL();
		if (configFileURL != null)
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			
			DocumentBuilder builder;
			Document doc = null;
			// Any configuration, parse or I/O failure only prints a stack trace and leaves doc
			// null; the flag then stays false and nothing starts.
			try
			{
				// Do not resolve external entities or DTDs
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builder = domFactory.newDocumentBuilder();
		    	doc = builder.parse(configFileURL);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		    
	    	XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xPath = xPathFactory.newXPath();    	        

	        if (doc != null)
	        {
	    		Element root = doc.getDocumentElement();
	    		
	            // The property is evaluated against the document root, and false is passed as the
	            // last argument.
	            restEnabled = XMLUtils.getXMLPropertyBool(xPath, Utils.startsWith("", 45 + 71), root, false);
	        }
		    
		    if (restEnabled)
		    {
		    	startRestServer();
		    }
		}
		else
		{
			System.out.println(Utils.startsWith("", 721 / 113));
		}
	}
	
	private static void startRestServer()
	{
		// Repeats main's check, so the method does nothing but warn if it is called while the flag
		// is false.
		if (!restEnabled)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
			logger.warn(Utils.startsWith("", 42 - 6));
			return;
		}
		
		// The base path comes from a JVM system property; without it, no server is created.
		String restPath = System.getProperty(Utils.startsWith("", 47 * 35));
        if (restPath == null)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
        	logger.warn(Utils.startsWith("", 43 * 17));
        	return;
        }
		
	    try
	    {
	    	// The one-argument constructor loads RESTConfig itself, and start() may block while it
	    	// retries a port that is in use.
	    	RESTLicenseUpdateServer restServer = new RESTLicenseUpdateServer(restPath);
	    	restServer.start();
	    }
	    catch (ClassNotFoundException ex) 
	    {
	    	WMSLogger logger = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
	    	logger.warn(Utils.startsWith("", 101 - 5) + restServerClassName);
	    }
	    catch (Exception ex)
	    {
	    	WMSLogger logger = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
	    	logger.warn(String.format(Utils.startsWith("", -23 + 60) , restServerClassName, restPath), ex);
	    }
	}
}
