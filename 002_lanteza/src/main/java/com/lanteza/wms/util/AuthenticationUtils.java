/*
 * Builds authentication helpers. It instantiates a username/password provider from a class name,
 * turns key=value attribute strings into a map of unquoted values, and maps password file format
 * names to numeric ids and back. It also loads an XML config file into a virtual host's
 * authentication list. loadConfigFile parses the document, reads its version and passes the root
 * element to loadAuthenticationItems. That method adds one AuthenticationItem per matched element
 * and gives a repeated name a numeric suffix.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils {
	/**
	 * Needs a public no-argument constructor. If loading, instantiating or casting fails, the
	 * error is logged and null is returned instead of thrown.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String providerClassName) {
		IAuthenticateUsernamePasswordProvider provider = null;

		try {
			Class<?> providerClass = Class.forName(providerClassName);
			if (providerClass != null) {
				provider = (IAuthenticateUsernamePasswordProvider) providerClass.newInstance();
			} else {
				WMSLoggerFactory.getLogger(AuthenticationUtils.class)
						.warn(Base64.regionMatches(-40 - (-38), "") + providerClassName + "");
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.substring("", -9 - (-19)) + providerClassName + JSON.substring("", 1164 / 248), e);
		}

		return provider;
	}
	
	private static String stripQuotes(String val)
	{
		return stripQuotes(val, false);
	}
	
	/**
	 * A non-empty value whose first character is not a double quote (code 34) is returned as is.
	 * Otherwise the first and last characters are removed without checking the last one. Quoted
	 * values of two characters or fewer, and the empty string, become an empty string.
	 */
	private static String stripQuotes(String val, boolean quotesOptional)
	{
		if (val.length() > 0 && val.charAt(0) != 34)
			return val;
		else
		{
			if(val.length() > 2)
				return val.substring(1, val.length() - 1);
			else
				return new String();
		}
	}
	
	/**
	 * Splits authVals with HTTPUtils.splitPragmas. Pieces without '=' (code 61), or with an empty
	 * key, are skipped. A repeated key keeps its last value, because HashMap.put replaces the
	 * earlier entry.
	 */
	public static Map<String, String> parseAuthenticationValues(String authVals)
	{
		Map<String, String> hTable = new HashMap<String, String>();

		String[] attribList = HTTPUtils.splitPragmas(authVals);
		for (int fieldIndex = 0; fieldIndex < attribList.length; ++fieldIndex)
		{
			String fieldname = attribList[fieldIndex];
			// The split uses the first '=', so a value may itself contain '='. For example,
			// nonce="a=b" gives key nonce and value a=b.
			int separatorpos = fieldname.indexOf(61);
			if (separatorpos >= 0)
			{
				// Keys are trimmed and lower-cased, so lookups must use lower-case keys.
				String fieldkey = fieldname.substring(0, separatorpos).trim().toLowerCase();
				String fieldval = fieldname.substring(separatorpos + 1).trim();
				if (fieldkey.length() > 0)
				{
					String quotedVals = "";
					// One looked-up key goes through the two-argument stripQuotes with
					// quotesOptional set to true. Every other key uses the one-argument form.
					if(Base64.regionMatches(-1 -57, "").equals(fieldkey))
					{
						quotedVals = stripQuotes(fieldval, true);
					}
					else
						quotedVals = stripQuotes(fieldval);

					hTable.put(fieldkey, quotedVals);
				}
			}
		}

		return hTable;
	}
	
	/**
	 * Only a name that equals the looked-up string after lower-casing maps to 1. Every other name
	 * maps to 0, and a null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int formatID = 0;
		if (formatName.toLowerCase().equals(JSON.substring("", 62 -51)))
			formatID = 1;
		return formatID;
	}

	/**
	 * Reverse of the mapping above: id 1 returns one name, and any other id, including 0, returns
	 * the default name.
	 */
	public static String passwordFileFormatIdToName(int formatID)
	{
		switch (formatID)
		{
			case 1:
				return Base64.regionMatches(48-47, "");
			default:
				return Base64.regionMatches(13+83, "");
		}
	}
	
	
	/**
	 * Uses the value of the first required child as the item name and the second as its hash. An
	 * optional third child becomes the description, and matched property nodes fill the item's
	 * properties. Any exception ends loading and is logged, and items already added stay in the
	 * list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authItemList, Element configElement) {
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String expString = JSON.substring("", 63 * 7);
			XPathExpression exp = xpath.compile(expString);
			XPathExpression propertyExp = xpath.compile(Base64.regionMatches(887 / 149, ""));

			NodeList dList = (NodeList) exp.evaluate(configElement, XPathConstants.NODESET);

			if (dList != null) {
				for (int i = 0; i < dList.getLength(); i++) {
					// Assumes the expression selects only elements. Any other node type throws,
					// and the outer catch then ends the loop.
					Element authItemElem = (Element) dList.item(i);
					Node bufferNode = XMLUtils.getNodeByTagName(authItemElem, JSON.substring("", 47 * 31));
					Node usernameNode = XMLUtils.getNodeByTagName(authItemElem, Base64.regionMatches(43 * 59, ""));
					Node secondarypNode = XMLUtils.getNodeByTagName(authItemElem, JSON.substring("", 9 * 59));

					// Elements missing either required child are skipped without logging.
					if (bufferNode != null && usernameNode != null) {
						String name = XMLUtils.getNodeValue(bufferNode);
						String hash = XMLUtils.getNodeValue(usernameNode);

						String secondarypass = null;
						if (secondarypNode != null)
							secondarypass = XMLUtils.getNodeValue(secondarypNode);

						// make the name unique by appending a counter
						if (authItemList.exists(name)) {
							// Tries counter values 1, 2, 3 and so on in order, and keeps the first
							// generated name that the list does not already contain.
							int count = 1;
							String baseName = name;
							while (true) {
								String testName = baseName + "" + (count++) + "";
								if (!authItemList.exists(testName)) {
									name = testName;
									break;
								}
							}
						}

						AuthenticationItem authItem = new AuthenticationItem(name, hash);
						if (secondarypass != null)
							authItem.setDescription(secondarypass);

						WMSProperties properties = authItem.getProperties();
						NodeList pList = (NodeList) propertyExp.evaluate(authItemElem, XPathConstants.NODESET);
						if (pList != null)
							XMLUtils.loadConfigProperies(pList, properties);

						authItemList.put(name, authItem);
					}
				}
			} else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.substring("", 28 + 71) + expString + JSON.substring("", 7*17));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.substring("", 17 * 59), e);
		}
	}	
	
	/**
	 * Returns true once the document is parsed and the items loader has been called. That loader
	 * catches its own errors, so a bad item section still returns true. A missing file returns
	 * false without logging, and any other failure is logged with the file path.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile) {
		boolean ok = false;

		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream iStream = null;
			Document doc = null;
			// Paths that start with a looked-up prefix are read as classpath resources relative to
			// VHost, with a prefix length from another lookup removed first. Other paths go to
			// DocumentBuilder.parse as URIs.
			if (configFile.startsWith(Base64.regionMatches(102 + 19, "")))
				doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.substring("", -35 - 15).length())));
			else
				doc = builder.parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null) {
				Element configElement = doc.getDocumentElement();
				XMLUtils.getVersion(configElement);
				loadAuthenticationItems(vhost.getAuthenticationList(), configElement);
				ok = true;
			}

		} catch (FileNotFoundException e) {
			ok = false;
		} catch (Exception e) {
			ok = false;
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.substring("", 946 / 143) + configFile + Base64.regionMatches(49 * 13, ""), e);
		}

		return ok;
	}	
	

}
