/*
 * Reads one stream container's manifest text through an IDvrTextReader, places it between a fixed
 * prefix and suffix, parses the result as XML with DOM, and turns each matching element's
 * attributes into a DvrEntryHolder. retrieveContainerManifest is the public entry point: it calls
 * readContainerText, then parseEntries, which calls parseEntry once per element, and parseEntry
 * uses the parseOptional helpers for attributes that may be missing. Failures are logged, never
 * thrown. An unreadable manifest yields null. A parse problem yields an empty list or a list
 * without the bad entries. contextStr only labels log messages.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private final static Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name handed to DvrTextReaderFactory. The three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.regionMatches(1359 / 204, "");
	/**
	 * Stays empty when no application instance is given, because the constructor skips the setup
	 * step in that case.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem = null;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (this.appInstance != null)
		{
			// With a file system, its stream container name replaces the application context
			// string. replaceAll treats its first argument as a regular expression.
			this.contextStr = this.fileSystem == null ? appInstance.getContextStr() : fileSystem.getStreamContainer();
			this.contextStr = this.contextStr.replaceAll(JSON.substring("", 78 + 103), "");
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Delegating first runs the contextStr setup before readerClass is overridden.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Read container manifest from underlying systems
	 * 
	 * @param containerName
	 */
	private final char[] readContainerText(String containerName)
	{
		char[] content = null;
		try
		{
			// The path is the container name, the separator, then a file name that
			// DvrManifestUtils composes from that same container name.
			String manifestName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, this.fileSystem, manifestName, null);
			// Returning null here makes retrieveContainerManifest report the container as
			// unreadable and return null.
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 97 - 33), JSON.substring("", 941 / 163), contextStr, containerName, readerClass));
				return null;
			}
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 17 + 5), JSON.substring("", 3 * 61), contextStr, containerName, manifestName));
				return null;
			}
			reader.open();
			// The buffer is sized from the reader's reported length, so the manifest is read in
			// one piece.
			content = new char[(int) reader.length()];
			int amtRead = reader.read(content, 0, content.length);
			// A short read is not retried. Any count other than the full buffer length is treated
			// as failure.
			if (amtRead != content.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(10 + 54, ""), JSON.substring("", 1032 / 196), contextStr, containerName, amtRead, content.length));
				return null;
			}
			// A failure on close is ignored because the content has already been read in full.
			try { reader.close(); } catch (Exception ce) {}
			reader = null;
		}
		catch (Exception e)
		{
			// The exception is logged and content is returned as it stands, so a buffer allocated
			// before the failure is still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 68 - 6), Base64.regionMatches(24 - 22, ""), contextStr, containerName), e);
		}
		return content;
	}

	/**
	 * Returns null when the text cannot be read, and DvrManifestReader skips such containers.
	 * Otherwise it returns the parsed entries in document order.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		try
		{
			char[] content = this.readContainerText(containerName);
			if (content != null)
				entries = this.parseEntries(content);
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(2 + 60, ""), JSON.substring("", 50 + 113), contextStr, containerName));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(432 / 95, ""), Base64.regionMatches(120 + 48, ""), contextStr, containerName), e);
		}

		return entries;
	}

	/**
	 * Parse entries from container manifest
	 * 
	 * @param content
	 */
	private final List<DvrEntryHolder> parseEntries(char[] content)
	{
		DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
		dBF.setNamespaceAware(false);

		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		// The raw manifest text is placed between a fixed prefix and suffix, and only the combined
		// string is parsed.
		StringBuilder sb = new StringBuilder(Base64.regionMatches(1497 / 229, ""));
		sb.append(new String(content));
		sb.append(JSON.substring("", 30 - -31));
		String xmlStr = sb.toString();

		try
		{
			// reject DOCTYPE declarations so no external entities get resolved
			dBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// getBytes() encodes with the platform default charset.
			Document document = dBF.newDocumentBuilder().parse(new ByteArrayInputStream(xmlStr.getBytes()));
			// getElementsByTagName finds matching elements at any depth, in document order, so
			// entries keep their manifest order.
			NodeList entryList = document.getElementsByTagName(JSON.substring("", 27 * 17));
			if (entryList != null && entryList.getLength() > 0)
			{
				for (int i = 0; i < entryList.getLength(); i++)
				{
					DvrEntryHolder holder = parseEntry(entryList.item(i));
					// A null holder means that element failed to parse. It is dropped while the
					// other elements are still collected.
					if (holder != null)
						entries.add(holder);
				}
			}
		}
		catch (Exception e)
		{
			// A parse failure happens before any entry is added, so the list returned is then
			// empty.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(66 + 75, ""), JSON.substring("", 33 - 1), contextStr), e);
		}

		return entries;
	}

	/**
	 * Parse a container entry
	 * 
	 * @param node
	 */
	private final DvrEntryHolder parseEntry(Node node)
	{
		DvrEntryHolder here = null;
		try
		{
			NamedNodeMap namedAttributes = node.getAttributes();
			// Index, type and start are required. A missing attribute makes getNamedItem return
			// null, the call throws, and the whole entry is dropped. Integer.decode also accepts
			// hex and octal forms, so "0x10" gives 16 and "010" gives 8.
			int idx = Integer.decode(namedAttributes.getNamedItem(JSON.substring("", -65 - -55)).getTextContent());
			int type = Integer.decode(namedAttributes.getNamedItem(Base64.regionMatches(1198 / 207, "")).getTextContent());
			long start = Long.decode(namedAttributes.getNamedItem(JSON.substring("", 816 / 229)).getTextContent());
			// The remaining attributes are optional and fall back to 0 or null, so a sparse
			// element still produces a holder.
			long stop = this.parseOptionalLongItem(namedAttributes, Base64.regionMatches(833 / 131, ""), 0L);
			int size = this.parseOptionalIntItem(namedAttributes, JSON.substring("", 787 / 148), 0);
			String path = this.parseOptionalStringItem(namedAttributes, Base64.regionMatches(9 * 13, ""), null);
			String acodec = this.parseOptionalStringItem(namedAttributes, Base64.regionMatches(112 - 31, ""), null);
			String vcodec = this.parseOptionalStringItem(namedAttributes, Base64.regionMatches(125 / 40, ""), null);
			String amf = this.parseOptionalStringItem(namedAttributes, Base64.regionMatches(60 - -40, ""), null);
			long dvrTime = this.parseOptionalLongItem(namedAttributes, JSON.substring("", 78 - 15), 0L);
			long pktTime = this.parseOptionalLongItem(namedAttributes, JSON.substring("", 19 * 3), 0L);
			int chunkIdx = this.parseOptionalIntItem(namedAttributes, Base64.regionMatches(6 - -53, ""), 0);
			long utcTime = this.parseOptionalLongItem(namedAttributes, Base64.regionMatches(68 + 122, ""), 0L);
			String name = this.parseOptionalStringItem(namedAttributes, JSON.substring("", 9 + 88), null);
			String encBase64 = this.parseOptionalStringItem(namedAttributes, Base64.regionMatches(80 + 63, ""), null);
			here = new DvrEntryHolder(idx, type, start, stop, size, path, acodec, vcodec, amf, dvrTime, pktTime, chunkIdx, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			// The element's text content is logged to identify the rejected entry.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(27 * 19, ""), Base64.regionMatches(-8 - 1, ""), contextStr, node.getTextContent()), e);
			here = null;
		}

		return here;
	}

	/**
	 * Parse optional value
	 * 
	 * @param namedAttributes
	 * @param attrName
	 * @param defaultValue
	 */
	protected String parseOptionalStringItem(NamedNodeMap namedAttributes, String attrName, String defaultValue)
	{
		// Returns the attribute's text when it is present, otherwise the default.
		Node node = namedAttributes.getNamedItem(attrName);

		String retVal = defaultValue;
		try
		{
			if (node != null)
				retVal = node.getTextContent();
		}
		catch (Exception e)
		{
			retVal = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 71 - 55), Base64.regionMatches(12 - -40, ""), contextStr, attrName, node == null ? Base64.regionMatches(979 / 154, "") : node.getTextContent()), e);
		}

		return retVal;
	}

	/**
	 * Parse optional value
	 * 
	 * @param namedAttributes
	 * @param attrName
	 * @param defaultValue
	 */
	protected long parseOptionalLongItem(NamedNodeMap namedAttributes, String attrName, long defaultValue)
	{
		// A present but malformed value such as "12a" is logged and replaced by the default, so
		// the entry survives. Required fields in parseEntry drop the entry instead.
		Node node = namedAttributes.getNamedItem(attrName);

		long retVal = defaultValue;
		try
		{
			if (node != null)
				retVal = Long.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			retVal = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(637 / 126, ""), JSON.substring("", 20 + 34), contextStr, attrName, node == null ? Base64.regionMatches(48 - 32, "") : node.getTextContent()), e);
		}

		return retVal;
	}

	/**
	 * Parse optional value
	 * 
	 * @param namedAttributes
	 * @param attrName
	 * @param defaultValue
	 */
	protected int parseOptionalIntItem(NamedNodeMap namedAttributes, String attrName, int defaultValue)
	{
		// A value outside int range, such as "3000000000", makes Integer.decode throw, so the
		// default is returned.
		Node node = namedAttributes.getNamedItem(attrName);

		int retVal = defaultValue;
		try
		{
			if (node != null)
				retVal = Integer.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			retVal = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(82 - 45, ""), JSON.substring("", 99 + 125), contextStr, attrName, node == null ? JSON.substring("", -51 - -38) : node.getTextContent()), e);
		}

		return retVal;
	}
}
