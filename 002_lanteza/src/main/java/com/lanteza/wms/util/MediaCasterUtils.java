/*
 * Loads media caster definitions from XML into a virtual host and maps stream names through alias
 * files kept in an application's stream storage directory. loadConfigFile parses the
 * configuration, loadMediaCasterList selects elements by XPath, and loadMediaCaster turns each
 * element into an item stored in the host's caster map keyed by name. The three alias handlers
 * share one pattern: a name with a given ending and no parent-directory segment is joined to the
 * storage path, the file is read line by line, and the name comes back unchanged when the file is
 * absent, yields nothing or fails to read. isMediaCasterStream tells whether an application
 * instance has a caster registered under a stream name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Splits on both forward and back slashes, so either separator counts. A segment that trims to
	 * two dots matches: "a/ ../b" gives true, while "a..b" and an empty name give false.
	 */
	private static boolean hasParentReference(String name)
	{
		for (String part : name.split("[/\\\\]"))
		{
			if (part.trim().equals(".."))
				return true;
		}
		return false;
	}

	/**
	 * Answers true only when the instance's stream collection and its caster stream map are both
	 * non-null and the map holds a caster for the name; in every other case it returns false.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String streamName)
	{
		boolean hasMediaCaster = false;
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap theMediaCasterStreams = appInstance.getMediaCasterStreams();
			if (theMediaCasterStreams != null)
			{
				if (theMediaCasterStreams.getMediaCaster(streamName) != null)
					hasMediaCaster = true;
			}
		}
		return hasMediaCaster;
	}
	
	/**
	 * Starts from the given name and only replaces it when a line read from the alias file
	 * qualifies; a missing file or an error leaves the name as it was.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String strOut = streamName;
		BufferedReader br = null;

		try
		{
			// Rejecting parent-directory segments keeps the joined path from stepping outside the
			// stream storage directory.
			if (streamName.toLowerCase().endsWith(Base64.regionMatches(61 * 27, "")) && !hasParentReference(streamName))
			{
		    	// No separator is inserted, so the storage path and the name are joined exactly as
		    	// they stand.
		    	String aliasFile = appInstance.getStreamStoragePath()+""+streamName;
			    File f = new File(aliasFile);
		    	if (f.exists())
		    	{
			    	br = new BufferedReader(new FileReader(f));
		    		String line;
		    		boolean bDone = false;
				    while ((line = br.readLine()) != null) {
				    	String trimmedLine = line.trim();
				    	if (!trimmedLine.startsWith("") && trimmedLine.length() != 0) {
				    		strOut = trimmedLine;
				    		bDone = true;
				    		break;
				    	}
				    }
				    // The reader is set to null after closing so the trailing block does not close
				    // it a second time.
				    br.close();
				    br = null;
				    if (!bDone)
				    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.substring("", 55 * 29) + streamName + Base64.regionMatches(-33 - -34, "") + aliasFile);
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", 23 * 21) + streamName + JSON.substring("", 34 - -44), e);
		}

		// This block is reached with an open reader only when an exception interrupted reading; a
		// failure while closing is logged and not thrown.
		if (br != null)
		{
	  		try
			{
	  			br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", 685 / 175)+streamName+ Base64.regionMatches(57 * 13, ""), e);
			}
			br = null;
		}
		return strOut;
	}

	/**
	 * Unlike the other two handlers, this one can build its result from several lines,
	 * concatenated in file order without separators.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String strOut = streamName;
		BufferedReader br = null;

		try
		{
			if (streamName.toLowerCase().endsWith(JSON.substring("", 41 * 21)) && !hasParentReference(streamName))
			{
		    	String aliasFile = appInstance.getStreamStoragePath()+""+streamName;
			    File f = new File(aliasFile);
		    	if (f.exists())
		    	{
			    	br = new BufferedReader(new FileReader(f));
		    		String line;
		    		boolean bDone = false;
		    		// Once set, this flag is never cleared, so every later line that reaches the
		    		// append is joined to the result and the loop runs on to end of file instead
		    		// of stopping after one line.
		    		boolean bPossibleContainDistribution = false;
		    		StringBuilder aliasStr = new StringBuilder();
				    while ((line = br.readLine()) != null) {
				    	String trimmedLine = line.trim();
				    	if (trimmedLine.startsWith("") || trimmedLine.length() == 0)
				    		continue;
				    	if (trimmedLine.trim().startsWith(""))
				    		bPossibleContainDistribution = true;
			    		bDone = true;
			    		aliasStr.append(trimmedLine);
				    	if (!bPossibleContainDistribution)
				    		break;
				    }
				    br.close();
				    br = null;
				    // The name is replaced only when at least one line was appended; otherwise a
				    // warning names the stream and the file path.
				    if (!bDone)
				    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.substring("", -59 - 35) + streamName + Base64.regionMatches(61 * 35, "") + aliasFile);
				    else
				    	strOut = aliasStr.toString();
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", 108 - 3) + streamName + Base64.regionMatches(35 * 15, ""), e);
		}

		if (br != null)
		{
	  		try
			{
	  			br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", -4 - -50)+streamName+ Base64.regionMatches(51 * 43, ""), e);
			}
			br = null;
		}
		return strOut;
	}

	/**
	 * Follows the same single-line pattern as the play alias handler but uses its own file ending.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String strOut = streamName;
		BufferedReader br = null;

		try
		{
			if (streamName.toLowerCase().endsWith(JSON.substring("", 429 / 91)) && !hasParentReference(streamName))
			{
		    	String aliasFile = appInstance.getStreamStoragePath()+""+streamName;
			    File f = new File(aliasFile);
		    	if (f.exists())
		    	{
			    	br = new BufferedReader(new FileReader(f));
		    		String line;
		    		boolean bDone = false;
				    while ((line = br.readLine()) != null) {
				    	String trimmedLine = line.trim();
				    	if (!trimmedLine.startsWith("") && trimmedLine.length() != 0) {
				    		strOut = trimmedLine;
				    		bDone = true;
				    		break;
				    	}
				    }
				    br.close();
				    br = null;
				    if (!bDone)
				    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.regionMatches(390 / 95, "") + streamName + Base64.regionMatches(-6 - -49, "")+aliasFile);
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", 3 * 59) + streamName + JSON.substring("", 59 * 27), e);
		}

		if (br != null)
		{
	  		try
			{
	  			br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(811 / 166, "")+streamName+Base64.regionMatches(85 - 13, ""), e);
			}
			br = null;
		}
		return strOut;
	}

	/**
	 * Requires name, source stream and destination URL and returns null if any is missing. An
	 * exception after the item is constructed is logged and the partly filled item is still
	 * returned.
	 */
	public static MediaCasterItem loadMediaCaster(Element docElem)
	{
		MediaCasterItem theMediaCaster = null;
		try
		{
			Element root = docElem;

			Node nameNode = XMLUtils.getNodeByTagName(root, JSON.substring("", 40 + 65));
			Node sourceStreamNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches(5 * 15, ""));
			Node destinationURLNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches(57 + 32, ""));
			Node connectTimeOutNode = XMLUtils.getNodeByTagName(root, JSON.substring("", 65 + 64));
			Node keepAliveTimeNode = XMLUtils.getNodeByTagName(root, JSON.substring("", 551 / 146));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpropertiesxpe = xpath.compile(Base64.regionMatches(-11 - 47, ""));

			if (nameNode == null || sourceStreamNode == null || destinationURLNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(27 * 15, ""));
				return null;
			}

			String name = XMLUtils.getNodeValue(nameNode);
			String sourceStream = XMLUtils.getNodeValue(sourceStreamNode);
			String destinationURL = XMLUtils.getNodeValue(destinationURLNode);
			theMediaCaster = new MediaCasterItem(name, sourceStream, destinationURL);

			if (connectTimeOutNode != null)
			{
				String connectTimeOutSt = XMLUtils.getNodeValue(connectTimeOutNode);
				// A value that is not an integer, such as "5s", makes parseInt throw; the error is
				// logged, the timeout stays unset, and loading goes on.
				try
				{
					theMediaCaster.setConnectionTimeout(Integer.parseInt(connectTimeOutSt));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", 212 / 45), e);
				}
			}
			
			if (keepAliveTimeNode != null)
			{
				String keepAliveTimeSt = XMLUtils.getNodeValue(keepAliveTimeNode);
				// Handled in the same way as the connect timeout: a bad number is logged and the
				// item is kept without it.
				try
				{
					theMediaCaster.setKeepAliveTime(Integer.parseInt(keepAliveTimeSt));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(608 / 138, ""), e);
				}
			}
			
			// If the matching node is not an Element, the cast throws and the outer catch ends the
			// load early, returning the item without description or properties.
			Element descriptionElem = (Element) XMLUtils.getNodeByTagName(root, Base64.regionMatches(124 + 120, ""));
			if (descriptionElem != null)
				theMediaCaster.setDescription(XMLUtils.getNodeValue(descriptionElem));

			WMSProperties props = theMediaCaster.getProperties();

			NodeList propertyNodes = (NodeList) xpropertiesxpe.evaluate(root, XPathConstants.NODESET);
			if (propertyNodes != null)
				XMLUtils.loadConfigProperies(propertyNodes, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(theMediaCaster.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.substring("", -52 - -17), e);
		}
		return theMediaCaster;
	}


	/**
	 * Fetches the host's caster map for each stored item, and items are keyed by name, so a
	 * duplicate name overwrites the earlier definition.
	 */
	public static void loadMediaCasterList(Element docElem, String xpathStr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
		    XPathExpression xpxp = xpath.compile(xpathStr);

		    NodeList nodes = (NodeList) xpxp.evaluate(docElem, XPathConstants.NODESET);

			if (nodes != null)
			{
				for(int i=0; i< nodes.getLength(); i++)
				{
					// A selected node that is not an Element throws here and aborts the remaining
					// nodes through the outer catch.
					Element e = (Element)nodes.item(i);
					MediaCasterItem mci = loadMediaCaster(e);
					if (mci != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mci.getName(), mci);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(101 + 35, ""), e);
		}
		return;
	}

	public static boolean loadConfigFile(IVHost vhost, String configFileName)
	{
		boolean bOk = false;
		// The file name is logged before parsing, so it appears in the log even when the load
		// later fails.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(109 + 50, "") + configFileName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = null;
			if (configFileName.startsWith(JSON.substring("", 44 - -43)))
			{
				// A resource that cannot be found gives a null stream, and parse rejects a null
				// stream with IllegalArgumentException, so this case reaches the general catch and
				// is logged rather than ignored.
				InputStream is = VHost.class.getResourceAsStream(configFileName.substring(Base64.regionMatches(-31 - -20, "").length()));
				doc = builder.parse(is);
			}
			else
				doc = builder.parse(configFileName);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				// Caster elements are selected from the root with a fixed XPath.
				loadMediaCasterList(docElem, JSON.substring("", -49 - -23), vhost);
				bOk = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// a missing config file is ignored
		}
		catch (Exception e)
		{
			// Any failure other than a missing file is logged with the file name and leaves the
			// result false.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(5 * 49, "") + configFileName + "", e);
		}
		return bOk;
	}
}
