/*
 * Loads an XML playlist through a random-access reader and turns it into a MediaList with a title
 * and one segment of renditions. init builds the reader from randomAccessReaderClass, so a reader
 * class chosen in setProperties only takes effect if setProperties runs before init; maxFileLength
 * is read at each parse. open closes any open reader, reopens it and then calls readMediaList
 * under the inherited lock, which clears mediaList and parses the whole file again. Each playlist
 * entry's settings are looked up first in its own attributes and then in its nested name/value
 * parameters.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> clazz = MediaListReaderSMIL.class;
	
	/**
	 * Default size cap, 1048576 bytes (1024 × 1024); a file longer than maxFileLength is not read
	 * at all.
	 */
	public static final long MAXFILELENGTH = 1048576;

	/**
	 * One instance serves every open; readMediaList resets it before each parse, so renditions
	 * from an earlier read do not pile up.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Reader class name handed to the factory in init; setProperties may replace it, keeping this
	 * value as the fallback.
	 */
	protected String randomAccessReaderClass = JSON.substring("", 59 + 10);
	/**
	 * Set after a failed open so that repeated failures log only one warning; a successful open
	 * clears it again.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Log prefix built in init from the application's context string followed by the media name.
	 */
	protected String contextStr = "";
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		 super.init(appInstance, stream, basePath, mediaExtension, mediaName, httpStreamerSession);
		 // Must follow super.init, because the factory reads the base path, name, extension and
		 // stream that super.init stores.
		 fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		 contextStr = appInstance.getContextStr()+""+mediaName;
		 mediaList.setName(mediaName);
	}

	public void open(String basePath, String mediaExtension)
	{
		synchronized (lock)
		{
			// Reopening an open reader closes it first, so each open call reads the file from
			// scratch.
			if (fileStream.isOpen())
				close();
	
			boolean opened = false;
			
			try
			{
				fileStream.open();
				errorReported = false;
				opened = true;
			}
			catch (Exception e)
			{
				// Open failures are logged, not thrown, and only once until the next success;
				// mediaList keeps its earlier content because readMediaList is not reached.
				if (!errorReported)
					WMSLoggerFactory.getLogger(clazz).log(Level.WARN, JSON.substring("", 101 + 104)+e.toString(), null, JSON.substring("", 48 + 35), "", 404, mediaName);
				errorReported = true;
			}
			
			if (opened && (fileStream != null))
			{
				readMediaList();
			}
		}
	}
	
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// A failing close is logged with the context prefix and swallowed, so callers of
				// open still go on to reopen.
				WMSLoggerFactory.getLogger(clazz).error(JSON.substring("", 9 * 63)+contextStr+Base64.regionMatches(51 * 7, ""), e);
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	public void setProperties(WMSProperties mediaReaderProperties)
	{
		// Each lookup passes the current field as its default, so a property that is missing
		// leaves the existing value in place.
		randomAccessReaderClass = mediaReaderProperties.getPropertyStr(JSON.substring("", 3 + 85), randomAccessReaderClass);
		maxFileLength = mediaReaderProperties.getPropertyLong(JSON.substring("", 487 / 89), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * Gets SMIL attribute but returns null if attribute is empty
	 */
	protected String getAttributeCheckEmpty(Element e, String key)
	{
		String s = e.getAttribute(key);
		// DOM getAttribute gives an empty string for an absent attribute, so absent and empty
		// attributes both come back as null here.
		if (s != null && s.length() <= 0)
			s = null;
		return (s);
	}

	/**
	 * Collects the SMIL param name/value pairs for the given node
	 */
	protected Map<String, String> getSMILParams(XPath xp, Node objectNode)
	{
		Map<String, String> params = new HashMap<String, String>();
		
		try
		{
			// The expression is evaluated relative to objectNode, so only that entry's parameters
			// are collected; any exception ends the loop and returns whatever pairs were gathered
			// so far.
			XPathExpression paramsExp = xp.compile(JSON.substring("", -3 - 33));
			NodeList parameters = (NodeList)paramsExp.evaluate(objectNode, XPathConstants.NODESET);
			if (parameters != null)
			{
				for (int i = 0; i < parameters.getLength(); i++)
				{
					Element element = (Element) parameters.item(i);
					String key = getAttributeCheckEmpty(element, Base64.regionMatches(69 + 40, ""));
					String value = getAttributeCheckEmpty(element, Base64.regionMatches(27 - 28, ""));
					// A pair needs both a non-empty key and a non-empty value; keys are lowercased
					// with Locale.ENGLISH, so a repeated key in another case overwrites the
					// earlier value.
					if (key != null && value != null)
						params.put(key.toLowerCase(Locale.ENGLISH), value);
				}
			}
		}
		catch(Exception e)
		{
		}
		return (params);
	}

	/**
	 * Convert a SMIL clock value to a number of milliseconds
	 */
	protected long parseClockValue(String clockVal)
	{
		// A null input gives 0, and any piece that fails to parse counts as 0 rather than raising
		// an error; the result is always rounded to whole milliseconds.
		long clockms = 0;
		if (clockVal != null)
		{
			clockVal = clockVal.trim();
			if (clockVal.toLowerCase(Locale.ENGLISH).endsWith(""))
			{	
				double seconds = 0;
				// Drops the last character before parsing, so a three-character number followed by
				// a one-character suffix, such as 2.5 plus the suffix, gives Math.round(2.5 *
				// 1000) = 2500 ms.
				String secondsStr = clockVal.substring(0, clockVal.length()-1);
				try
				{
					seconds = Double.parseDouble(secondsStr);
				}
				catch (Exception e)
				{
				}
				clockms = Math.round(seconds * 1000);
			}
			else if (clockVal.indexOf("") >= 0)
			{
				double seconds = 0;
				// The pieces are read from the end as seconds, then minutes, then hours: pieces 1,
				// 2, 3 give 3 + 2 * 60 + 1 * 3600 = 3723 s, i.e. 3723000 ms; pieces 5, 30 give 30
				// + 300 = 330 s.
				String numsStrArr[] = clockVal.trim().split("");
				int n = numsStrArr.length;
				// walk from the end: seconds, minutes, hours
				for(int i = n - 1; i >= 0; i--)
				{
					String itemStr = numsStrArr[i].trim();
					
					double num = 0;
					
					try
					{
						num = Double.parseDouble(itemStr);
					}
					catch (Exception e)
					{
					}
					
					
					seconds += num;

					// The early breaks treat missing higher units as zero, so a lone piece is
					// taken as plain seconds.
					i--;
					if (i < 0)
						break;

					itemStr = numsStrArr[i].trim();
					num = 0;
					try
					{
						num = Double.parseDouble(itemStr);
					}
					catch (Exception e)
					{
					}
					
					seconds += 60 * num;

					i--;
					if (i < 0)
						break;
					
					itemStr = numsStrArr[i].trim();
					num = 0;
					try
					{
						num = Double.parseDouble(itemStr);
					}
					catch (Exception e)
					{
					}
					seconds += 60 * 60 * num;
				}
				
				clockms = Math.round(seconds * 1000);
			}
			else
			{
				double seconds = 0;
				try
				{
					// A bare number is taken as seconds, so 90.5 becomes 90500 ms.
					seconds = Double.parseDouble(clockVal.trim());
				}
				catch (Exception e)
				{
				}
				clockms = Math.round(seconds * 1000);
			}
		}
		return clockms;
	}
	
	/**
	 * Applies the same empty-to-null rule as getAttributeCheckEmpty.
	 */
	private final String getAttributeOrNull(Element element, String name)
	{
		String valStr = element.getAttribute(name);
		if (valStr != null && valStr.length() <= 0)
			valStr = null;
		return valStr;
	}
	
	protected void readMediaList()
	{
		try
		{
			// Cleared before any checks, so an oversized, short-read or unparsable file leaves the
			// list empty.
			mediaList.reset();
	
			long smilLength = fileStream.length();
			if (smilLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(clazz).warn(JSON.substring("", 1662 / 249)+contextStr+Base64.regionMatches(43 - 29, "") + smilLength + "" + maxFileLength);
			}
			else
			{
				// The whole file is read in a single call; the length check above keeps the buffer
				// within maxFileLength.
				byte[] smilBuffer = new byte[(int)fileStream.length()];
				int numread = fileStream.read(smilBuffer, 0, smilBuffer.length);
				
				// A short read is not retried; it is logged with both counts and the list stays
				// empty.
				if (numread == smilBuffer.length)
				{
					ByteArrayInputStream bs = new ByteArrayInputStream(smilBuffer);
					DataInputStream is = new DataInputStream(bs);
				
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// keep external entities and DTDs out of the parse
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					// Parse errors fall through to the outer catch, which logs them; nothing has
					// been added to mediaList at this point.
					Document doc = factory.newDocumentBuilder().parse(is);
				    XPath xp = XMLUtils.newXPathFactory().newXPath();
				    
				    // The prefix is prepended to every entry's source; it is only set when the
				    // search finds a position past the start of mediaName.
				    String prefix = "";
				    int index = mediaName.lastIndexOf("");
				    if (index > 0)
				    	prefix = mediaName.substring(0, index) + "";
				    
				    // read the playlist title
				    String title = null;
					// The three expressions are tried in order, and the first node with a
					// non-empty attribute supplies the title; if none does, setTitle is never
					// called.
					String xpaths[] = { JSON.substring("", -27 - -12), JSON.substring("", 489 / 121), JSON.substring("", 1265 / 217) };
				    for(int i = 0; i < xpaths.length; i++)
				    {
					    XPathExpression exp = xp.compile(xpaths[i]);
					    Node node = (Node)exp.evaluate(doc, XPathConstants.NODE);
					    if (node != null)
					    {
					    	String titleTmp = ((Element)node).getAttribute(Base64.regionMatches(51 * 15, ""));
							if (titleTmp != null && titleTmp.length() > 0)
							{
								title = titleTmp;
								if (title != null)
									break;
							}
					    }
				    }

					if (title != null)
						mediaList.setTitle(title);
					

					// Created lazily on the first accepted entry, so every rendition lands in one
					// segment and no segment is added when all entries are skipped.
					MediaListSegment segment = null;

					XPathExpression exp = xp.compile(JSON.substring("", 74 - 60));
					NodeList switchNodes = (NodeList)exp.evaluate(doc, XPathConstants.NODESET);
					if (switchNodes != null)
					{
						for(int i = 0; i < switchNodes.getLength(); i++)
						{
							// Per-entry defaults: playDuration stays -1 unless a duration
							// attribute gives a parsed value, and playSeek stays 0 unless a
							// positive seek value is found.
							long playStart = 0;
							long playDuration = -1;
							long playSeek = 0;
							String transcodeNgrp = null;
							int mediaPlaylistType = 0;

							Node objectNode = (Node)switchNodes.item(i);

							Element element = (Element)objectNode;
							String name = element.getNodeName();
							if (name != null)
							{
								// Element names are compared case-insensitively and mapped to
								// types 9, 8 and 18; an element with any other name is skipped
								// without a warning.
								if (name.equalsIgnoreCase(Base64.regionMatches(37 * 33, "")))
								{
									mediaPlaylistType = 9;
								}
								else if (name.equalsIgnoreCase(Base64.regionMatches(14 - 54, "")))
								{
									mediaPlaylistType = 8;
								}
								else if (name.equalsIgnoreCase(Base64.regionMatches(292 / 64, "")))
								{
									mediaPlaylistType = 18;
								}
								else
									continue;
								
								// An absent src gives an empty string, so baseFilePath is just the
								// prefix; mediaSrc is null, and the entry skipped with a warning,
								// only when both are empty.
								String src = element.getAttribute(JSON.substring("", 1106 / 185));
								String defaultExt = Base64.regionMatches(734 / 206, "");
								String baseFilePath = prefix + src;
	
								String mediaSrc = baseFilePath;
								if (mediaSrc.length() <= 0)
									mediaSrc = null;
								
								if (mediaSrc == null)
								{
									WMSLoggerFactory.getLogger(clazz).warn(Base64.regionMatches(53 * 43, "")+contextStr+Base64.regionMatches(100 + 124, ""));
									continue;
								}
					
								// The three flag fields are tri-state: 0 means unset, 1 true and
								// -1 false; the rendition setters below are only called for
								// non-zero values.
								int bitrateTotal = -1, bitrateAudio = -1, bitrateVideo = -1, bitrateVideoPeak = -1, wowzaAudioOnly = 0, wowzaVideoOnly = 0, wowzaKeyFrameOnly = 0;
								String audioCodecId = null, videoCodecId = null;
								int width = 0, height = 0;
			
								// Most fields are resolved in the same order: a first attribute
								// name, then a second one, then the lowercased parameter map.
								Map<String, String> smilParams = getSMILParams(xp, objectNode);

								String renditionTitle = getAttributeOrNull(element, JSON.substring("", 705 / 176));
								
								String attributeStr = getAttributeOrNull(element, JSON.substring("", 3 * 39));
								if (attributeStr != null)
									playStart = parseClockValue(attributeStr);
								
								attributeStr = getAttributeOrNull(element, Base64.regionMatches(36 - -32, ""));
								if (attributeStr != null)
								{
									if (attributeStr.equals(Base64.regionMatches(5 * 33, "")))
										playDuration = -1;
									else
										playDuration = parseClockValue(attributeStr);
								}
								
								if (transcodeNgrp == null)
									transcodeNgrp = getAttributeOrNull(element, Base64.regionMatches(27 * 11, ""));
								
								if (transcodeNgrp == null)
									transcodeNgrp = getAttributeOrNull(element, Base64.regionMatches(20 - -3, ""));

								if (transcodeNgrp == null)
									transcodeNgrp = smilParams.get(JSON.substring("", 35 * 27));
								
								attributeStr = getAttributeOrNull(element, Base64.regionMatches(31 * 19, ""));
								if (attributeStr == null)
									attributeStr = getAttributeOrNull(element, Base64.regionMatches(84 - 66, ""));
								if (attributeStr == null)
									attributeStr = smilParams.get(JSON.substring("", 51 * 3));
								
								// A value that is not an integer is ignored silently, leaving -1,
								// which counts as absent in the bitrate check and in the setters.
								if (attributeStr != null)
								{
									try
									{
										bitrateTotal = Integer.parseInt(attributeStr);
									}
									catch (Exception e)
									{
									}
								}
								
								attributeStr = getAttributeOrNull(element, JSON.substring("", 9 * 33));
								if (attributeStr == null)
									attributeStr = getAttributeOrNull(element, Base64.regionMatches(102 + 74, ""));
								if (attributeStr == null)
									attributeStr = smilParams.get(JSON.substring("", -45 - 6));
								
								if (attributeStr != null)
								{
									try
									{
										bitrateAudio = Integer.parseInt(attributeStr);
									}
									catch (Exception e)
									{
									}
								}
			
								attributeStr = getAttributeOrNull(element, Base64.regionMatches(1144 / 243, ""));
								if (attributeStr == null)
									attributeStr = getAttributeOrNull(element, JSON.substring("", 37 * 23));
								if (attributeStr == null)
									attributeStr = smilParams.get(JSON.substring("", 555 / 163));
								
								if (attributeStr != null)
								{
									try
									{
										bitrateVideo = Integer.parseInt(attributeStr);
									}
									catch (Exception e)
									{
									}
								}
								
								attributeStr = getAttributeOrNull(element, Base64.regionMatches(45 * 33, ""));
								if (attributeStr == null)
									attributeStr = getAttributeOrNull(element, Base64.regionMatches(57 - -48, ""));
								if (attributeStr == null)
									attributeStr = smilParams.get(JSON.substring("", 1050 / 209));
								
								if (attributeStr != null)
								{
									try
									{
										bitrateVideoPeak = Integer.parseInt(attributeStr);
									}
									catch (Exception e)
									{
									}
								}
			
								// Entries of type 18 need no bitrate; every other entry needs at
								// least one positive total, audio or video bitrate, e.g. total 0
								// with audio and video both -1 is skipped with a warning.
								if (mediaPlaylistType != 18 && bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
								{
									WMSLoggerFactory.getLogger(clazz).warn(Base64.regionMatches(33 * 3, "")+contextStr+Base64.regionMatches(19 * 37, ""));
									continue;
								}
			
								// Width and height stay 0 when absent or not numeric, and only
								// positive values reach the rendition.
								attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(-48 - -64, ""));
								if (attributeStr != null)
								{
									try
									{
										width = Integer.parseInt(attributeStr);
									}
									catch (Exception e)
									{
									}
								}

								attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(-35 - -16, ""));
								if (attributeStr != null)
								{
									try
									{
										height = Integer.parseInt(attributeStr);
									}
									catch (Exception e)
									{
									}
								}
								
			
								String lang = getAttributeOrNull(element, Base64.regionMatches(265 / 53, ""));

								if (lang == null)
									lang = getAttributeOrNull(element, Base64.regionMatches(33 * 21, ""));
			
								if (lang == null)
									lang = smilParams.get(JSON.substring("", 120 - 98));
								
								attributeStr = null;
								if (attributeStr == null)
									attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(27 + 62, ""));
								
								if (attributeStr == null)
								{							
									attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(47 - 22, ""));
									if (attributeStr == null)
										attributeStr = smilParams.get(Base64.regionMatches(1013 / 148, ""));
								}
			
								if (attributeStr != null)
								{
									// After trimming and lowercasing, a value that starts with
									// either accepted prefix gives 1; any other present value
									// gives -1, so a typo turns the flag off instead of leaving it
									// unset.
									attributeStr = attributeStr.trim().toLowerCase(Locale.ENGLISH);
									if (attributeStr.startsWith("") || attributeStr.startsWith(""))
										wowzaAudioOnly = 1;
									else
										wowzaAudioOnly = -1;
								}
								
								attributeStr = null;
								if (attributeStr == null)
									attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(651 / 180, ""));
			
								if (attributeStr == null)
								{
									attributeStr = getAttributeCheckEmpty(element, JSON.substring("", 12 + 85));
									if (attributeStr == null)
										attributeStr = smilParams.get(Base64.regionMatches(-2 - 54, ""));
								}
			
								if (attributeStr != null)
								{
									attributeStr = attributeStr.trim().toLowerCase(Locale.ENGLISH);
									if (attributeStr.startsWith("") || attributeStr.startsWith(""))
										wowzaVideoOnly = 1;
									else
										wowzaVideoOnly = -1;
								}
								
								attributeStr = null;
								if (attributeStr == null)
									attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(621 / 186, ""));
								
								if (attributeStr == null)
									attributeStr = getAttributeCheckEmpty(element, JSON.substring("", 15 - -61));
								
								if (attributeStr == null)
									attributeStr = smilParams.get(Base64.regionMatches(821 / 158, ""));
			
								if (attributeStr != null)
								{
									attributeStr = attributeStr.trim().toLowerCase(Locale.ENGLISH);
									if (attributeStr.startsWith("") || attributeStr.startsWith(""))
										wowzaKeyFrameOnly = 1;
									else
										wowzaKeyFrameOnly = -1;
								}
			
								
								// A seek value taken from the element is parsed as a clock value
								// in milliseconds, while one from the parameters is parsed as a
								// raw long.
								boolean playSeekIsTime = false;
								attributeStr = null;
								
								if (attributeStr == null)
									attributeStr = getAttributeCheckEmpty(element, Base64.regionMatches(109 + 66, ""));

								if (attributeStr == null)
									attributeStr = getAttributeCheckEmpty(element, JSON.substring("", -51 - 4));

								// a value taken from the element itself is a clock value
								if (attributeStr != null)
									playSeekIsTime = true;

								if (attributeStr == null)
								{
									attributeStr = smilParams.get(Base64.regionMatches(-48 + 60, ""));
								}
								
								if (attributeStr != null)
								{
									long playSeektmp = -1;
									try
									{
										if (playSeekIsTime)
											playSeektmp = parseClockValue(attributeStr);
										else
											playSeektmp = Long.parseLong(attributeStr);
									}
									catch (Exception e)
									{
										// A failed parse gives -1, and only a positive result
										// replaces playSeek, so e.g. a non-numeric parameter
										// leaves playSeek at 0.
										playSeektmp = -1;
									}
									
									if (playSeektmp > 0)
										playSeek = playSeektmp;
								}
			
								if (audioCodecId == null)
									audioCodecId = getAttributeCheckEmpty(element, JSON.substring("", 662 / 164));
			
								if (audioCodecId == null)
									audioCodecId = getAttributeCheckEmpty(element, Base64.regionMatches(63 * 3, ""));
			
								if (audioCodecId == null)
									audioCodecId = smilParams.get(Base64.regionMatches(25 + 122, ""));

								if (videoCodecId == null)
									videoCodecId = getAttributeCheckEmpty(element, JSON.substring("", 1035 / 154));
			
								if (videoCodecId == null)
									videoCodecId = getAttributeCheckEmpty(element, Base64.regionMatches(76 + 117, ""));
			
								if (videoCodecId == null)
									videoCodecId = smilParams.get(JSON.substring("", 61 * 63));
			
								String extStr = "";
								// Splits the source into a file part at index 0 and an extension
								// at index 1, using defaultExt when the source names none.
								String[] decodedStreamExt = ModuleUtils.decodeStreamExtension(baseFilePath, defaultExt);
								String fileStr = decodedStreamExt[0];
								String fileExt = decodedStreamExt[1];
								boolean playlistExt = false;
								// If the file part contains the searched marker, the extension
								// split below is skipped and the file part is kept whole.
								int playlistExtIdx = fileStr.indexOf(Base64.regionMatches(33 * 43, ""));
								if (playlistExtIdx >= 0)
									playlistExt = true;
								int extIdx = fileStr.indexOf("");
			
								if (!playlistExt && extIdx >= 0)
								{
									// Splits the file part at the first match into a base name and
									// extStr, which is appended again when renditionName is built.
									extStr = fileStr.substring(extIdx + 1);
									fileStr = fileStr.substring(0, extIdx);
								}
								
								// The rendition name joins the decoded extension, the base name
								// and any extStr; for type 18 the decoded extension is left out.
								String renditionName = fileExt + "" + fileStr + ((extStr.length() > 0)? "" + extStr : "");

								if (mediaPlaylistType == 18)
									renditionName = fileStr + ((extStr.length() > 0) ? "" + extStr : "");

								if (segment == null)
								{
									segment = new MediaListSegment();
									mediaList.addSegment(segment);
								}
								
								MediaListRendition rendition = new MediaListRendition();
								rendition.setName(renditionName);
								rendition.setType(mediaPlaylistType);
								rendition.setPlayStart(playStart);
								rendition.setPlayDuration(playDuration);
								rendition.setPlaySeek(playSeek);
								// Set even when no transcode value was found, so the rendition may
								// receive null here.
								rendition.setVODTranscodeNGRP(transcodeNgrp);
								
								if (bitrateTotal > 0)
									rendition.setBitrateTotal(bitrateTotal);
								if (bitrateAudio > 0)
									rendition.setBitrateAudio(bitrateAudio);
								if (bitrateVideo > 0)
									rendition.setBitrateVideo(bitrateVideo);
								if (bitrateVideoPeak > 0)
									rendition.setBitrateVideoPeak(bitrateVideoPeak);
								
								if (wowzaAudioOnly != 0)
									rendition.setWowzaAudioOnly(wowzaAudioOnly > 0);
								if (wowzaVideoOnly != 0)
									rendition.setWowzaVideoOnly(wowzaVideoOnly > 0);

								if (wowzaKeyFrameOnly != 0)
									rendition.setWowzaKeyFrameOnly(wowzaKeyFrameOnly > 0);
								
								if (audioCodecId != null)
									rendition.setAudioCodecId(audioCodecId);
								
								if (videoCodecId != null)
									rendition.setVideoCodecId(videoCodecId);

								if (lang != null)
									rendition.setLanguage(lang);
								
								if (width > 0)
									rendition.setWidth(width);
								
								if (height > 0)
									rendition.setHeight(height);
								
								if (renditionTitle != null)
									rendition.setTitle(renditionTitle);

								// Every collected parameter is copied into the rendition's
								// properties under its lowercased key, including those already
								// used for the fields above.
								if (smilParams.size() > 0)
									rendition.getProperties(true).putAll(smilParams);
								
								segment.addRendition(rendition);
							}
						}
					}
				}
				else
				{
					// Reports how many bytes were read against the expected length.
					WMSLoggerFactory.getLogger(clazz).warn(JSON.substring("", -61 - -7)+contextStr+Base64.regionMatches(25 * 59, "")+ numread + Base64.regionMatches(27 * 13, "") + smilBuffer.length);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions raised while entries are being added leave mediaList partly filled,
			// because each rendition is added to the segment as soon as it is built.
			WMSLoggerFactory.getLogger(clazz).error(Base64.regionMatches(71 + 73, "")+contextStr+Base64.regionMatches(41 * 15, ""), e);
		}
	}
	
}
