/*
 * Loads media cache configuration from an XML file into a MediaCacheConfig. loadConfigFile parses
 * the document and hands its root element to three loaders in turn: cache-wide settings, then
 * sources, then stores. Each loader compiles XPath expressions, reads values into config objects
 * with the object's current value passed as the fallback argument, and copies nested property
 * nodes into that object's WMSProperties. Size values go through parseSizeInt or parseSizeLong,
 * which strip trailing unit characters and scale by powers of 1024. Each method catches and logs
 * its own exceptions instead of throwing, so a failing step leaves whatever was filled in before
 * it.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCacheUtils
{
	// Reads a size value that may carry a unit suffix and scales it accordingly
	private static int parseSizeInt(XPath xPath, String property, Element rootNode, int defaultValue)
	{
		// The default is returned when the expression yields no text or when parsing fails.
		int retVal = defaultValue;

		try
		{
			String sizeStr = xPath.evaluate(property, rootNode);
			// XPath string evaluation yields an empty string when nothing matches, so a missing
			// element keeps the default without an exception.
			if (sizeStr.length() > 0)
			{
				// Trimming happens after the length test, so whitespace-only text reaches parseInt
				// as an empty string, throws, and falls to the catch, which keeps the default.
				sizeStr = sizeStr.trim();
				String sizeStrLower = sizeStr.toLowerCase();

				int multiplyBy = 1;
				// This first check drops one trailing character and refreshes the lower-case copy,
				// so the unit checks below test the shortened text.
				if (sizeStrLower.endsWith(""))
				{
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
					sizeStrLower = sizeStr.toLowerCase();
				}

				// At most one of these branches runs; each drops one more character and sets the
				// scale. For example, a remaining "4" with the second branch gives 4 * 1048576 =
				// 4194304.
				if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				else if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 1024 * 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				else if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 1024 * 1024 * 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				else if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 0;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}

				// Any leftover non-digit text makes parseInt throw, and the catch below keeps the
				// default.
				retVal = Integer.parseInt(sizeStr) * multiplyBy;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(50 - -12, ""), e);
		}

		return retVal;
	}

	// Reads a size value that may carry a unit suffix and scales it accordingly
	private static long parseSizeLong(XPath xPath, String property, Element rootNode, long defaultValue)
	{
		// Same parsing as parseSizeInt but in long arithmetic, so larger sizes and the 1024^4
		// scale fit.
		long retVal = defaultValue;

		try
		{
			String sizeStr = xPath.evaluate(property, rootNode);
			if (sizeStr.length() > 0)
			{
				sizeStr = sizeStr.trim();
				String sizeStrLower = sizeStr.toLowerCase();

				long multiplyBy = 1;
				if (sizeStrLower.endsWith(""))
				{
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
					sizeStrLower = sizeStr.toLowerCase();
				}
				
				if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				else if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 1024 * 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				else if (sizeStrLower.endsWith(""))
				{
					multiplyBy = 1024 * 1024 * 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				else if (sizeStrLower.endsWith(""))
				{
					// The 1024L literal makes the product long; in int arithmetic 1024^4 would
					// overflow before widening.
					multiplyBy = 1024L * 1024 * 1024 * 1024;
					sizeStr = sizeStr.substring(0, sizeStr.length() - 1).trim();
				}
				
				// Example: a remaining "2" with the 1024^4 branch gives 2 * 1099511627776 =
				// 2199023255552.
				retVal = Long.parseLong(sizeStr) * multiplyBy;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(49 * 25, ""), e);
		}

		return retVal;
	}

	/**
	 * Starts from a freshly constructed item, so unset fields keep constructor values. If reading
	 * fails partway, the item is still returned, with only the fields set before the failure.
	 */
	private static MediaCacheConfigStoreItem loadStoreItem(Element store)
	{
		MediaCacheConfigStoreItem storeItem = new MediaCacheConfigStoreItem();
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			storeItem.setPath(XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 55 * 5), store, storeItem.getPath()));
			// Max size, write rate and bucket size go through parseSizeLong, so they accept unit
			// suffixes. Folder counts, file count and fill frequency use the plain integer reader.
			storeItem.setMaxSize(parseSizeLong(xPath, Base64.regionMatches(51 * 3, ""), store, storeItem.getMaxSize()));
			storeItem.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches(276 / 44, ""), store, storeItem.getLevel1FolderCount()));
			storeItem.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xPath, JSON.substring("", -13 - 54), store, storeItem.getLevel2FolderCount()));
			storeItem.setFileCount(XMLUtils.getXMLPropertyInt(xPath, JSON.substring("", 11 + 40), store, storeItem.getFileCount()));
			storeItem.setWriteRate(parseSizeLong(xPath, JSON.substring("", 49 * 15), store, storeItem.getWriteRate()));
			storeItem.setWriteRateMaxBucketSize(parseSizeLong(xPath, Base64.regionMatches(53 * 63, ""), store, storeItem.getWriteRateMaxBucketSize()));
			storeItem.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.substring("", 521 / 109), store, storeItem.getWriteRateFillFrequency()));

			XPathExpression xPathExpr;
			// Property nodes are evaluated relative to this store element and merged into the
			// item's own WMSProperties.
			xPathExpr = xPath.compile(JSON.substring("", 554 / 171));
			WMSProperties props = storeItem.getProperties();

			NodeList propertiesList = (NodeList) xPathExpr.evaluate(store, XPathConstants.NODESET);
			if (propertiesList != null)
				XMLUtils.loadConfigProperies(propertiesList, props);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", -40 - 19), e);
		}

		return storeItem;
	}

	/**
	 * Builds one store item per matched element and adds them in document order. The Element cast
	 * assumes every match is an element; a ClassCastException would be caught here and would end
	 * the loop, keeping the stores already added.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeList, Element root)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr;
			xPathExpr = xPath.compile(Base64.regionMatches(94 + 78, ""));
			NodeList stores = (NodeList) xPathExpr.evaluate(root, XPathConstants.NODESET);
			if (stores != null)
			{
				for (int i = 0; i < stores.getLength(); i++)
				{
					MediaCacheConfigStoreItem storeItem = loadStoreItem((Element) stores.item(i));
					if (storeItem != null)
						storeList.addItem(storeItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(-24 - -16, ""), e);
		}
	}

	/**
	 * Mirrors loadStoreItem for a source. It returns the item with fields read so far even when an
	 * exception interrupts reading.
	 */
	private static MediaCacheConfigSourceItem loadSourceItem(Element source)
	{
		MediaCacheConfigSourceItem sourceItem = new MediaCacheConfigSourceItem();

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			sourceItem.setName(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(7 * 23, ""), source, sourceItem.getName()));
			sourceItem.setBasePath(XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 41 * 43), source, sourceItem.getBasePath()));
			sourceItem.setPrefix(XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 49 - -40), source, sourceItem.getPrefix()));
			sourceItem.setBaseClass(XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 189 / 35), source, sourceItem.getBaseClass()));
			sourceItem.setReaderClass(XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 353 / 66), source, sourceItem.getReaderClass()));
			// Only the block size accepts unit suffixes, through parseSizeInt. The time-to-live
			// values are read as plain longs.
			sourceItem.setDefaultBlockSize(parseSizeInt(xPath, JSON.substring("", 330 / 54), source, sourceItem.getDefaultBlockSize()));
			sourceItem.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xPath, JSON.substring("", -59 - -1), source, sourceItem.getMaxTimeToLive()));
			sourceItem.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xPath, Base64.regionMatches(50 - -46, ""), source, sourceItem.getMinTimeToLive()));
			sourceItem.setReadAhead(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(-43 - -14, ""), source, sourceItem.isReadAhead()));
			sourceItem.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xPath, JSON.substring("", 33 * 43), source, sourceItem.getReadAheadThreshold()));
			sourceItem.setPassThru(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(29 * 19, ""), source, sourceItem.isPassThru()));

			XPathExpression xPathExpr;
			// Nested property nodes are read relative to the source element into the item's
			// WMSProperties.
			xPathExpr = xPath.compile(Base64.regionMatches(-18 - 4, ""));
			WMSProperties props = sourceItem.getProperties();

			NodeList propertiesList = (NodeList) xPathExpr.evaluate(source, XPathConstants.NODESET);
			if (propertiesList != null)
				XMLUtils.loadConfigProperies(propertiesList, props);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 842 / 174), e);
		}

		return sourceItem;
	}

	/**
	 * Sources are stored under their name. A name that is already taken gets a counter added, so
	 * duplicate names do not overwrite earlier entries.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceList, Element root)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr;

			xPathExpr = xPath.compile(JSON.substring("", 120 - 38));
			NodeList sources = (NodeList) xPathExpr.evaluate(root, XPathConstants.NODESET);

			if (sources != null)
			{
				for (int i = 0; i < sources.getLength(); i++)
				{
					MediaCacheConfigSourceItem sourceItem = loadSourceItem((Element) sources.item(i));
					
					if (sourceItem != null)
					{
						String name = sourceItem.getName();

						// make the source name unique by appending a counter
						int cnt = 0;
						while (sourceList.containsKey(name))
							name = sourceItem.getName() + "" + (++cnt) + "";

						sourceList.putSource(name, sourceItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.regionMatches(95 + 96, ""), e);
		}
	}

	/**
	 * Applies cache-wide settings between the tuning handler's start and stop calls. Thread counts
	 * and pending request sizes are handed to the handler as strings rather than set directly.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig mediaCacheConfig, Element root)
	{
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		// Start is called before the try and stop after the catch, so stop still runs when reading
		// throws.
		tuningHandler.tuneMediaCacheStart(mediaCacheConfig);

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr;
			
			xPathExpr = xPath.compile(Base64.regionMatches(267 / 53, ""));
			Node cache = (Node) xPathExpr.evaluate(root, XPathConstants.NODE);
			// When the cache node is absent, no settings change; only the tuning start and stop
			// calls happen.
			if (cache != null)
			{
				// These scalar settings are read relative to root. The property list further down
				// is read relative to the cache node.
				mediaCacheConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 31 * 13), root, mediaCacheConfig.getContextMapperClass()));

				// Defaults are kept as strings because the tuning handler receives and interprets
				// the raw text.
				String defThreadsWriter = Base64.regionMatches(41 * 7, "");
				String defThreadsReadAhead = JSON.substring("", 2 + 32);
				String defMaxPendingWriterRequestSize = JSON.substring("", -33 - -46);
				String defMaxPendingReadAheadRequestSize = JSON.substring("", 100 - 30);
				
				String threadsWriterStr = XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", -59 - -17), root, defThreadsWriter);
				String threadsReadAheadStr = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(13 + 62, ""), root, defThreadsReadAhead);
				
				String maxPendingWriterRequestSizeStr = XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 241 / 49), root, defMaxPendingWriterRequestSize);
				String maxPendingReadAheadRequestSizeStr = XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 29 - 3), root, defMaxPendingReadAheadRequestSize);

				// The four tuning calls run after all four strings are read, so a failure while
				// reading any of them skips every tuning call.
				tuningHandler.tuneMediaCacheThreadsWriter(mediaCacheConfig, threadsWriterStr);
				tuningHandler.tuneMediaCacheThreadsReadAhead(mediaCacheConfig, threadsReadAheadStr);
				
				tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mediaCacheConfig, maxPendingWriterRequestSizeStr);
				tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaCacheConfig, maxPendingReadAheadRequestSizeStr);
				
				// The remaining settings use the config's current values as fallbacks, so values
				// set earlier survive when an element is missing.
				mediaCacheConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.substring("", 63 * 7), root, mediaCacheConfig.getGCFrequency()));

				mediaCacheConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(9 * 39, ""), root, mediaCacheConfig.isAddFileExtensionIfNeeded()));
				mediaCacheConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(395 / 79, ""), root, mediaCacheConfig.isURLEscapeStreamNameSpaces()));
				mediaCacheConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(897 / 235, ""), root, mediaCacheConfig.isURLEscapeStreamNameAll()));
				mediaCacheConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xPath, JSON.substring("", 75 + 51), root, mediaCacheConfig.isOnStartReloadCache()));
				mediaCacheConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xPath, JSON.substring("", 42 - -50), root, mediaCacheConfig.isOnStartReloadCacheVerifySource()));
				mediaCacheConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xPath, JSON.substring("", -28 - 55), root, mediaCacheConfig.isDebugLog()));

				xPathExpr = xPath.compile(Base64.regionMatches(112 - 55, ""));
				WMSProperties props = mediaCacheConfig.getProperties();

				// Properties under the cache node are merged into the config-wide WMSProperties.
				NodeList propertiesList = (NodeList) xPathExpr.evaluate(cache, XPathConstants.NODESET);
				if (propertiesList != null)
					XMLUtils.loadConfigProperies(propertiesList, props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.substring("", 271 / 55), e);
		}
		
		tuningHandler.tuneMediaCacheStop(mediaCacheConfig);
	}

	/**
	 * Entry point: fills mediaCacheConfig from the file at xmlPath. Errors are logged with the
	 * path instead of being thrown to the caller.
	 */
	public static void loadConfigFile(MediaCacheConfig mediaCacheConfig, String xmlPath)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.regionMatches(891 / 150, "") + xmlPath);

		try
		{
			// If a parser does not support one of these features, setFeature throws, the catch
			// logs it, and nothing is loaded.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats the argument as a URI, so xmlPath must be
			// something the parser can resolve as one.
			Document document = docBuilder.parse(xmlPath);
			if (document != null)
			{
				Element rootNode = document.getDocumentElement();

				// The order is cache settings, sources, then stores. Each loader catches its own
				// errors, so a failure in one does not stop the ones after it.
				loadConfigMediaCache(mediaCacheConfig, rootNode);
				loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(), rootNode);
				loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(), rootNode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.substring("", 53 * 11) + xmlPath + "", e);
		}
	}
}
