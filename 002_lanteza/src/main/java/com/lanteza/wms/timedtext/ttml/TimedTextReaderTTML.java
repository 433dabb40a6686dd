/*
 * Builds a timed-text model from one XML caption file that is read through a random-access file
 * reader. detectValidContents loads at most maxFileLength bytes and scans up to ten lines for a
 * marker string, caching the verdict in contentsChecked and validContents. readTimedText then
 * parses the bytes into a DOM and hands the root to parseTT, the head to parseHead (styles and
 * regions) and the body to parseBody, which descends through parseDiv and parseP to build entries
 * grouped by language. Timing and inherited attributes travel down the tree in cloned
 * TTMLInheritableAttributes, and sibling chains pass a running containerEnd between calls. Because
 * init creates the file reader from randomAccessReaderClass, setProperties must run before init
 * for its reader class to take effect.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextReaderTTML extends TimedTextReaderBase
{
	/**
	 * Class object passed to WMSLoggerFactory so that every log line in this reader goes to the
	 * same logger.
	 */
	private static final Class<TimedTextReaderTTML> logClass = TimedTextReaderTTML.class;

	/**
	 * When true, extractText copies child element tags and their attributes into the caption text,
	 * and extractCleanText uses a different separator than a newline.
	 */
	private boolean includeMarkup = false;

	/**
	 * One XPath instance is kept per reader and reused by readTimedText, parseHead, parseStyling
	 * and parseLayout.
	 */
	private XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	private XPath xPath = xPathFactory.newXPath();

	/**
	 * Cache for detectValidContents: once contentsChecked is set, the file is not scanned again
	 * and validContents is returned as it stands.
	 */
	private boolean contentsChecked = false;
	private boolean validContents = false;
	
	/**
	 * Built lazily by readTimedText. It stays null until a root node is found, so getTimedText
	 * keeps retrying until then.
	 */
	protected TimedTextRepresentation timedText = null;

	/**
	 * Calls super.init first, then overrides the language id, debug flag, markup flag and caption
	 * charset from the application's timed-text properties. Each value is read with its current
	 * value as the default, so a missing property leaves it unchanged. The charset is read under
	 * two keys, and the second overrides the first only when it is present. Finally the file
	 * reader is created from the current randomAccessReaderClass, and contextStr falls back to the
	 * bare media extension when there is no application instance.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

		if (appInstance != null)
		{
			WMSProperties tp = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId=tp.getPropertyStr(Base64.regionMatches(76 + 58, ""), undefinedLanguageId);
			debugParsing=tp.getPropertyBoolean(Base64.regionMatches(55 * 23, ""), debugParsing);
			
			includeMarkup=tp.getPropertyBoolean(JSON.substring("", -42 - -7), includeMarkup);
			
			captionCharSet=tp.getPropertyStr(Base64.regionMatches(-73 + 105, ""), captionCharSet);
			captionCharSet=tp.getPropertyStr(Base64.regionMatches(124 + 72, ""), captionCharSet);
		}

		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);

		this.contextStr = appInstance == null ? mediaExtension : appInstance.getContextStr() + "" + mediaExtension;
	}

	/**
	 * Sets only the reader class and the file size limit. Both are read later: the reader class
	 * when init creates fileStream, and the size limit in every read.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches(33 * 43, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.substring("", 53 - 17), maxFileLength);
	}

	/**
	 * Returns the cached verdict after the first call, even when that call failed. validContents
	 * is reset to false before any work, so an over-long file, a short read or an exception all
	 * leave the answer false.
	 */
	private final boolean detectValidContents()
	{
		if (contentsChecked)
			return validContents;

		contentsChecked = true;
		validContents = false;
		
		try
		{
			// Files longer than maxFileLength are rejected before any bytes are allocated. This
			// also bounds the later int cast of the length.
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
	 			WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(33 + 73, "")+getContextStr()+JSON.substring("", -64 - 48)+fileLength+""+maxFileLength);
			}
			else
			{
				// The whole file is read into memory from offset 0. The read must return the full
				// length, or the file is treated as unreadable.
				byte[] fileBytes = new byte[(int) fileStream.length()];
				fileStream.seek(0L);
				int byesRead = fileStream.read(fileBytes, 0, fileBytes.length);
				if (byesRead == fileBytes.length)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes);
					// The detected charset is passed to readLine, while the InputStreamReader
					// itself is built with captionCharSet.
					String detectedCharSet=determineCharSet(fileBytes, captionCharSet);

					BufferedReader r = new BufferedReader(new InputStreamReader(bais, captionCharSet));
					// Only the first ten lines are searched. A marker that appears later in the
					// file leaves the contents invalid.
					for(int line=0; line < 10; line++)
					{
						String s = readLine(r, detectedCharSet);
						
						// End of file
						if (s == null)
							break;
						
						// Look for the marker string
						if (s.contains(Base64.regionMatches(-63 - 4, "")))
						{
							validContents=true;
							break;
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(83 + 90, "")+getContextStr()+Base64.regionMatches(53 * 19, "")+byesRead+JSON.substring("", 437 / 134)+fileBytes.length);
			}
		}
		catch(Exception e)
		{
			// Any I/O or decoding failure is logged with the stream context, and the method falls
			// through to return false.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(40 - -9, "")+getContextStr()+Base64.regionMatches(753 / 167, ""), e);
		}
		return validContents;
	}
	
	/**
	 * Returns false without touching the file when the reader is not open. Otherwise it returns
	 * the cached result of detectValidContents.
	 */
	@Override
	public boolean hasValidContents()
	{
		boolean result = false;
		if (isOpen())
		{
			result = detectValidContents();
		}
		return result;
	}
	
	/**
	 * Parses on first use. If parsing produced no root node, timedText is still null and the next
	 * call parses again. The validity check is not repeated, because it is cached.
	 */
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null && isOpen())
		{
			readTimedText();
		}
		return timedText;
	}

	/**
	 * Repeats the size check and the full read on its own, because it cannot rely on the buffer
	 * from detectValidContents. All exceptions are caught and logged, and timedText keeps whatever
	 * state it had reached.
	 */
	protected void readTimedText()
	{
		if (detectValidContents())
		{
			try
			{
				long fileLength = fileStream.length();
				if (fileLength > maxFileLength)
				{
		 			WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(1317 / 211, "")+getContextStr()+JSON.substring("", 542 / 114)+fileLength+""+maxFileLength);
				}
				else
				{
					byte[] fileBytes = new byte[(int) fileStream.length()];
					fileStream.seek(0L);
					int byesRead = fileStream.read(fileBytes, 0, fileBytes.length);
					if (byesRead != fileBytes.length)
						WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 19 + 59)+getContextStr()+Base64.regionMatches(88 + 95, "")+byesRead+JSON.substring("", 218 / 47)+fileBytes.length);
					else
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes);
						DataInputStream i = new DataInputStream(bais);
						
						// A fresh factory is created for each parse. External general and
						// parameter entities and external DTD loading are switched off, along with
						// XInclude and entity-reference expansion.
						DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
						// keep external entities and DTDs out of the parse
						try
						{
							// setFeature throws when the parser does not recognise a feature name.
							// Such failures are swallowed, and the parse goes ahead with the
							// remaining settings.
							builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						}
						catch(Exception e)
						{
							// parser does not support these features
						}
						builderFactory.setXIncludeAware(false);
						builderFactory.setExpandEntityReferences(false);
						DocumentBuilder builder=builderFactory.newDocumentBuilder();
						
						Document doc = builder.parse(i);
						
						// The compiled expression selects the root node. If it matches nothing,
						// timedText stays null and no entries are produced.
						XPathExpression expr = xPath.compile(JSON.substring("", 1177 / 210));
						
						Node result = (Node) expr.evaluate(doc, XPathConstants.NODE);
						if (result != null)
						{
							// This one attribute set is the root of inheritance. parseTT and
							// parseHead fill it in place, and parseBody then reads from it and
							// clones it for each division.
							TTMLInheritableAttributes ttAttrs = new TTMLInheritableAttributes();
							
							parseTT(result, ttAttrs);

							// timedText is assigned before head and body are parsed. If a later
							// step throws, a partly filled representation remains, and
							// getTimedText returns it without rebuilding.
							timedText = new TimedTextRepresentation(Base64.regionMatches(111 - 103, ""));
							timedText.setSourceType(JSON.substring("", 81 + 38));
							
							// The head is parsed before the body so that styles and regions
							// already exist when parseP resolves a language through them.
							Node head = (Node) xPath.evaluate(JSON.substring("", 40 - -51), result, XPathConstants.NODE);
							if (head!=null)
								parseHead(timedText, head, ttAttrs);
							
							Node body = (Node) xPath.evaluate(Base64.regionMatches(171 / 45, ""), result, XPathConstants.NODE);
							if (body!=null)
								parseBody(timedText, body, ttAttrs);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 767 / 219)+getContextStr()+Base64.regionMatches(37 * 5, ""), e);
			}
		}
	}

	/**
	 * Converts a time expression to milliseconds and returns -1 for null input. Values that match
	 * the first pattern but fail the stricter second one are logged and also give -1.
	 * Pattern-matched values are cut at a unit character. Other values go through the field branch
	 * or are read as plain seconds. A number that cannot be parsed counts as 0 and is not treated
	 * as an error.
	 */
	protected long parseClockValue(String time)
	{
		long result = -1;
	 	
		if (time != null)
		{
			String t = time.trim();

			if (t.matches(Base64.regionMatches(21 * 39, "")))
			{
				if (!t.matches(JSON.substring("", 49 - -49)))
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 5 * 47)+getContextStr()+Base64.regionMatches(70 + 33, "")+t);
					return -1;
				}

				double factor = 1.0;
				int i;
				// When the value ends with the special suffix, it is cut at its first 'm' and kept
				// as is (factor 1). If no 'm' is found, i stays -1 and the result remains -1.
				if (t.endsWith(Base64.regionMatches(3 * 33, "")))
				{
					if (-1 != (i = t.indexOf('m')))
					{
						t = t.substring(0, i);
						factor = 1.0;
					}
				}
				else if (-1 != (i = t.indexOf('s')))
				{
					// The unit letters are tried in the order 's', 'm', 'h', and each test finds
					// the first occurrence in the whole string. For example, 1.5 cut at an 's'
					// gives 1.5 × 1000 = 1500 ms.
					t = t.substring(0, i);
					factor = 1000.0;
				}
				else if (-1 != (i = t.indexOf('m')))
				{
					t = t.substring(0, i);
					factor = 60000.0;
				}
				else if (-1 != (i = t.indexOf('h')))
				{
					// Hours use a factor of 3,600,000, so 2 cut at 'h' gives 7,200,000 ms.
					t = t.substring(0, i);
					factor = 3600000.0;
				}

				if (-1 != i) // a unit character was found
				{
					double value;
					try
					{
						value = Double.parseDouble(t);
					}
					catch(Exception e)
					{
						value = 0;
					}
					// Math.round turns fractional results into whole milliseconds. For example,
					// 0.0004 × 1000 = 0.4 becomes 0.
					result = Math.round(value * factor);
				}
			}
			else if (t.indexOf("") >= 0)
			{
				// At most the last three fields are used. Walking from the last field backwards,
				// the weights are 1, 60 and 3600, and the sum is in seconds. For example, fields
				// 1, 30 and 5 give 3600 + 1800 + 5 = 5405 s, which is 5,405,000 ms.
				String[] ts = t.trim().split("");
				double millis=0;
				for (int i = Math.min(ts.length, 3) - 1, j = 1; i>=0; i--, j*=60)
				{
					double d;
					
					String si = ts[i].trim();
					
					try
					{
						d = Double.parseDouble(si);
					}
					catch(Exception e)
					{
						d = 0;
					}
					
					millis += d * j;
				}
				result = Math.round(millis * 1000.0);
			}
			else
			{
				double secs;
				try
				{
					// Plain number of seconds: 2.25 becomes 2250 ms.
					secs = Double.parseDouble(t);
				}
				catch(Exception e)
				{
					secs = 0;
				}
				
				// plain number of seconds
				result = Math.round(secs * 1000.0);
			}
		}
		
		return result;
	}

	/**
	 * Follows a chain of styles, each pointing to the next through a reference property. It
	 * returns the first non-empty value stored under key, or null when the reference is empty, the
	 * style is unknown or the chain ends without a value.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation tt, String styleRef, String key)
	{
		String val = null;
		if (!StringUtils.isEmpty(styleRef))
		{
			TimedTextStyle style = tt.getStyle(styleRef);
			while(style != null)
			{
				WMSProperties props = style.getProperties();
				String tmpStr = props.getPropertyStr(key);
				if (!StringUtils.isEmpty(tmpStr))
				{
					val = tmpStr;
					break;
				}
				else
				{
					style = null;
					// An empty or unknown reference ends the loop, because style was cleared just
					// above.
					styleRef = props.getPropertyStr(Base64.regionMatches(9 + 1, ""));
					if (!StringUtils.isEmpty(styleRef))
					{
						style = tt.getStyle(styleRef);
					}
				}
			}
		}
		return val;
	}

	/**
	 * Looks in the region's own properties first. If the key is absent there, it follows the
	 * region's style reference into getPropertyViaStyleRef. Only one region is consulted, and
	 * regions are not chained to each other.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation tt, String regionRef, String key)
	{
		String val = null;
		if (!StringUtils.isEmpty(regionRef))
		{
			TimedTextRegion region = tt.getRegion(regionRef);
			if (region!=null)
			{
				WMSProperties props = region.getProperties();
				String tmpStr = props.getPropertyStr(key);
				if (!StringUtils.isEmpty(tmpStr))
				{
					val = tmpStr;
				}
				else
				{
					tmpStr = props.getPropertyStr(Base64.regionMatches(51 * 55, ""));
					if (!StringUtils.isEmpty(tmpStr))
					{
						val = getPropertyViaStyleRef(tt, tmpStr, key);
					}
				}
			}
		}
		return val;
	}
	
    /**
     * Recursively joins the text of all descendants in document order. One element name is
     * replaced by a fixed string. With includeMarkup, other elements are reproduced with their
     * name and their attributes written as key/value pairs around their recursive content. Without
     * it, only the content is kept. Comments, processing instructions and other node types are
     * skipped.
     */
    private final String extractText(final Node node, final boolean keepRawText)
    {
    	String result = "";
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
        {
            final short nodeType = child.getNodeType();
            if (nodeType == Node.ELEMENT_NODE) 
            {
                String nodeName=child.getNodeName();
                if (Base64.regionMatches(5 * 15, "").equals(nodeName))
                	result += Base64.regionMatches(-28 - -47, "");
                else if (includeMarkup)
                {
	                result += "" + nodeName;
					NamedNodeMap attrs = child.getAttributes();
					int attrCount = attrs.getLength();
					for(int a = 0; a < attrCount; a++)
					{
						Attr attr = (Attr)attrs.item(a);
						String key = attr.getName();
						String value = attr.getValue();
						result += " " + key + JSON.substring("", 206 / 36) + value + "";
					}
					result += "";
					// The same keepRawText flag is passed down, so a whole subtree is handled with
					// one whitespace mode.
					result += extractText(child, keepRawText); 
					result += Base64.regionMatches(44 - 26, "") + nodeName + "";
                }
                else
                	result += extractText(child, keepRawText); 
            } 
            else if (nodeType == Node.TEXT_NODE) 
            {
            	result += ("" + child.getNodeValue());
                if (!keepRawText)
                {
                	// The two replacements run over the whole accumulated result, not just the new
                	// text node. Earlier text and copied markup are therefore processed again each
                	// time a text node is appended.
                	result = result.replaceAll(Base64.regionMatches(80 + 1, ""), "");
                	result = result.replaceAll(Base64.regionMatches(28 - -10, ""), " ");
                }
            }
        }
        return result;
    }

    /**
     * Post-processes extractText output by replacing two patterns with a line separator and
     * trimming the ends. parseP stores the result as the entry text.
     */
    private final String extractCleanText(final Node node, final boolean keepRawText)
    {
    	String str = extractText(node, keepRawText);
		// The separator is a newline unless markup is kept, in which case another fixed string is
		// used.
		String nmr = includeMarkup ? JSON.substring("", -4 - -14) : "\n";                
		String result = str.replaceAll(Base64.regionMatches(45 * 11, ""), nmr);
		result = result.replaceAll(Base64.regionMatches(1193 / 209, ""), nmr);
		result = result.trim();                
		return result;
    }
    
    /**
     * Adds in double precision and caps the result at Long.MAX_VALUE, so an unbounded end plus an
     * offset stays at MAX_VALUE instead of wrapping. For example, MAX_VALUE + 1000 returns
     * MAX_VALUE. Only the upper bound is capped, and sums beyond 2^53 lose precision through the
     * double.
     */
    private final long saturatedAdd(final long a, final long b)
    {
    	double check = ((double)a)+((double)b);
    	
    	if (check > (double)Long.MAX_VALUE)
    		return Long.MAX_VALUE;
    	
    	return (long)check;
    }
    
    /**
     * Applies one element's attributes to tb, which callers pass as a clone of the parent's set,
     * and computes the element's begin, end and duration. The parent's begin and end serve as the
     * offset and the bound. When the timeContainer stored in tb matches a fixed string, timing
     * runs from the previous sibling's end, passed in as containerEnd, and the updated
     * containerEnd is returned for the next sibling.
     */
    protected long ingestAttributes(final Element elem, final TTMLInheritableAttributes tb, long containerEnd)
    {
    	// The parent's begin and end are captured before the loop, because tb.begin and tb.end are
    	// overwritten at the end of the method.
    	final long oldBegin = tb.begin, oldEnd = tb.end;
    	
		long begin = -1, end = -1, dur= -1;
		long tmpEnd = -1;

		// Recognised attributes go into tb's language, region, style, space and timeContainer
		// fields. Keys carrying a fixed prefix become styling properties. Other attributes are
		// ignored apart from the debug log.
		NamedNodeMap attrs = elem.getAttributes();
		
		int attrCount = attrs.getLength();
		
		// when set, timing is taken relative to the end of the previous sibling
		boolean containerRelative = JSON.substring("", 1127 / 199).equals(tb.timeContainer);
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(674 / 175, "")+getContextStr()+Base64.regionMatches(-39 - 7, ""), JSON.substring("", 225 / 63), elem.getNodeName(), Integer.valueOf(attrCount), attrCount==1 ? "" : "", attrCount==0 ? "" : ""));
		
		for(int a = 0; a < attrCount; a++)
		{
			Attr attr = (Attr)attrs.item(a);
			String key = attr.getName();
			String value = attr.getValue();
			
			boolean parsed = false;
			
			if (!StringUtils.isEmpty(key))
			{
				if (JSON.substring("", 59 * 33).equals(key))
				{
					parsed=true;
					tb.lang = value;
				}
				else if (JSON.substring("", 25 * 3).equals(key))
				{
					parsed=true;
					tb.region = value;
				}
				else if (JSON.substring("", 1 + 52).equals(key))
				{
					parsed=true;
					tb.style = value;
				}
				else if (Base64.regionMatches(67 - 48, "").equals(key))
				{
					parsed=true;
					tb.space = value;
				}
				else if (JSON.substring("", 21 * 61).equals(key))
				{
					parsed=true;
					tb.timeContainer = value;
				}
				else if (JSON.substring("", -48 - -51).equals(key))
				{
					parsed=true;
				
					// The begin offset is added to the previous sibling's end in
					// container-relative mode, otherwise to the parent's begin. It is absolute
					// only when the parent had no begin. For example, a parent begin of 10000 and
					// an offset of 2000 give 12000.
					if (containerRelative && containerEnd != 0)
					{
						begin = saturatedAdd(containerEnd, parseClockValue(value));
					}
					else if (oldBegin != -1)
						begin = saturatedAdd(oldBegin, parseClockValue(value));
					else
						begin = parseClockValue(value);

				}
				else if (JSON.substring("", 611 / 187).equals(key))
				{
					// The end offset is added to the same base as begin and is then capped at the
					// parent's end. For example, a base of 10000, an offset of 15000 and a parent
					// end of 20000 give min(20000, 25000) = 20000.
					parsed = true;
					if (containerRelative && containerEnd != 0)
					{
						end = saturatedAdd(containerEnd, parseClockValue(value));
					}
					else if (oldBegin != -1)
						end = saturatedAdd(oldBegin, parseClockValue(value));
					else
						end = parseClockValue(value);
						 
					if (oldEnd != -1)
						end = Math.min(oldEnd, end); 
				}
				else if (JSON.substring("", 971 / 158).equals(key))
				{
					parsed = true;
					dur = parseClockValue(value);
				}
				else if (key.startsWith(Base64.regionMatches(-11 - 13, "")))
				{
					// The first four characters of the key are dropped, and the rest is stored in
					// the inherited styling properties. Children see it through their clone.
					parsed = true;
					tb.stylingProps.setProperty(key.substring(4), value);
				}
				
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 94 + 80)+getContextStr()+JSON.substring("", 1014 / 195), Base64.regionMatches(785 / 219, ""), Integer.valueOf(a), key, value, parsed ? "" : Base64.regionMatches(3 + 111, "")));
			}
		}

		// In container-relative mode a missing duration counts as 0. tmpEnd then equals begin, and
		// end is limited to begin.
		if(containerRelative && dur == -1)
		{
			dur = 0;
		}
		
		// A missing begin falls back to the previous sibling's end (container-relative, if
		// positive), then to the parent's begin, then to 0.
		if (begin == -1)
		{
			if (containerRelative && containerEnd > 0)
				begin = containerEnd;
			else if (oldBegin != -1)
				begin = oldBegin;
			else
				begin = 0;
		}

		// Duration and an explicit end combine as the earlier of the two. For example, begin
		// 12000, dur 5000 and end 20000 give end 17000.
		if (dur != -1)
		{
			tmpEnd = saturatedAdd(begin, dur);
		}
		
		if(tmpEnd != -1)
		{
			if (end != -1)
				end = Math.min(end, tmpEnd);
			else
				end = tmpEnd;
		}
		
		// No end and no duration mean the element lasts until Long.MAX_VALUE. That keeps end
		// positive, so it passes the callers' checks.
		if (end == -1)
			end = Long.MAX_VALUE; // unbounded
		
		if (end != -1)
		{
			// The duration is recomputed from begin and end when it was absent or ran past end.
			// With end at MAX_VALUE and begin 12000, dur becomes MAX_VALUE − 12000.
			if (dur == -1 || (saturatedAdd(begin, dur) > end)) // the dur is undefined or flows over the specified end
			{
				dur = end - begin; // compute it
			}
		}
		
		if (oldEnd != -1) // the parent element is bound
		{
			if(begin != -1) // the element has a begin
			{
				// An element that starts at or after the parent's end gets -1 for all three
				// values. parseP and parseDiv then reject it because begin is negative.
				if (begin >= oldEnd) 
				{
					begin = end = dur = -1; // entire element is out of bounds
				}
			}

			if (end != -1) 
			{
				if (end > oldEnd) 
				{
					end = oldEnd; // if the end was set, cap it to the end of the parent element
				}
			}
			
			if (dur != -1) 
			{
				if (begin != -1) 
				{
					// The duration is trimmed so that begin + dur does not pass the parent's end.
					// For example, begin 18000, dur 5000 and parent end 20000 give dur 2000.
					if (saturatedAdd(begin, dur) > oldEnd) // we need to clip the duration to fit
					{
						dur = oldEnd - begin; 
					}
				}
			}
		}
		
		// Only a positive end moves the chain forward, so a rejected element (-1) leaves
		// containerEnd unchanged for the next sibling.
		if (containerRelative && end > 0)
			containerEnd = end;
		
		tb.begin = begin;
		tb.end = end;
		tb.dur = dur;
		
		// Returns the caller's containerEnd, advanced only in container-relative mode. parseDiv
		// and parseBody feed it back in for the next sibling.
		return containerEnd;
    }
    
	/**
	 * Turns one paragraph element into a TimedTextEntry after applying its attributes to tb. The
	 * entry is added to the rendition for its resolved language, and the rendition is created on
	 * first use. The returned containerEnd chains timing to the next paragraph sibling.
	 */
	protected long parseP(TimedTextRepresentation tt, Node node, TTMLInheritableAttributes tb, long containerEnd)
	{
		Element elem = (Element)node;
		
		containerEnd = ingestAttributes(elem, tb, containerEnd);
			
		// get nesc properties
		long begin = tb.begin;
		long end = tb.end;
		long dur = tb.dur;
		String region = tb.region;
		String style = tb.style;
		String lang = tb.lang;
		String space = tb.space;

		// With no inherited or own language, the region's property is tried first and the style
		// chain second. When both give a value, the style's value wins because it is assigned
		// last.
		if (StringUtils.isEmpty(lang))
		{
			if (!StringUtils.isEmpty(region))
			{
				String tmp = getPropertyViaRegionRef(tt, region, Base64.regionMatches(21 * 23, ""));
				if (!StringUtils.isEmpty(tmp))
					lang = tmp;
			}
			if (!StringUtils.isEmpty(style))
			{
				String tmp = getPropertyViaStyleRef(tt, style, JSON.substring("", 16 + 68));
				if (!StringUtils.isEmpty(tmp))
					lang = tmp;
			}
		}
		
		// 	get the current language
		String trackLang = resolveLanguage(lang);

		// get the text in clean form
		String text = extractCleanText(elem, Base64.regionMatches(-11 - 19, "").equals(space));

		// sanitize
		if (begin < 0 || end <= 0 || end <= begin || dur <=0)
		{
			// Reaching this branch means the entry is dropped: begin is negative, end is not
			// positive, end is not after begin, or duration is not positive. Nothing is added to
			// the representation.
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 397 / 118)+getContextStr()+Base64.regionMatches(543 / 81, ""), Base64.regionMatches(-2 - 31, ""), Long.valueOf(begin), Long.valueOf(end), text));
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 29 + 111)+getContextStr()+Base64.regionMatches(-22 + 104, ""), JSON.substring("", 441 / 75), Long.valueOf(begin), Long.valueOf(end), text));
						
			// The entry's text is the cleaned text. Whitespace is kept as is only when the
			// inherited space value equals a fixed string.
			TimedTextEntry entry = new TimedTextEntry(begin, end, text);

			if (!StringUtils.isEmpty(region))
				entry.setRegionRef(region);

			if (!StringUtils.isEmpty(style))
				entry.setStyleRef(style);
			
			// Styling properties gathered along the ancestor chain are copied onto the entry as
			// well as its region and style references.
			entry.getProperties().putAll(tb.stylingProps);
			
			TimedTextLanguageRendition rendition = tt.getLanguageRendition(trackLang);

			if (rendition==null)
			{
				rendition = new TimedTextLanguageRendition(trackLang);
				tt.addLanguageRendition(trackLang, rendition);
			}
			rendition.addTimedText(entry);
		} 
		
		return containerEnd;
	}
	
	/**
	 * Applies a division's attributes and, if its timing is usable, walks its element children.
	 * Each child gets its own clone of tb, so attribute changes stay within that child's subtree.
	 * The method returns the containerEnd from its own attributes, for the caller's sibling chain.
	 */
	protected long parseDiv(TimedTextRepresentation tt, Node node, TTMLInheritableAttributes tb, long containerEnd)
	{
		containerEnd = ingestAttributes((Element)node, tb, containerEnd);
			
		// get nesc properties
		long begin = tb.begin;
		long end = tb.end;
		long dur = tb.dur;

		// sanitize
		if (begin < 0 || end <= 0 || end <= begin || dur <=0)
		{
			// A division with unusable timing is skipped together with all its descendants.
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(63 - -22, "")+getContextStr()+JSON.substring("", 8 - 38), Base64.regionMatches(747 / 165, ""), Long.valueOf(begin), Long.valueOf(end)));
		}
		else
		{
			// Nested divisions and paragraphs keep separate containerEnd chains, both starting at
			// 0, so one kind of sibling never shifts the timing of the other.
			NodeList children = node.getChildNodes();
			if (children != null)
			{
				int count = children.getLength();

				long divContainerEnd = 0;
				long pContainerEnd = 0;
				for(int c = 0; c < count; c++)
				{
					Node child = children.item(c);
					
					if (child.getNodeType() != Node.ELEMENT_NODE)
						continue;

					TTMLInheritableAttributes tb2;
					try
					{
						tb2=(TTMLInheritableAttributes)tb.clone();
					}
					catch (Exception e)
					{
						// If cloning fails, the error is logged and the remaining children of this
						// division are skipped.
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(-72 + 93, ""), Base64.regionMatches(-4 - 18, ""), getContextStr(), e.toString()), e);
						
						return containerEnd;
					}
					
					String childBody = child.getNodeName();
					if (JSON.substring("", 49 * 19).equals(childBody))
					{
						divContainerEnd = parseDiv(tt, child, tb2, divContainerEnd);
					}
					else if ("".equals(childBody))
					{
						pContainerEnd = parseP(tt, child, tb2, pContainerEnd);
					}
				}
			}
		} 
		return containerEnd;
	}

	/**
	 * Seeds the root attribute set with two root attributes, the language and the space mode. DOM
	 * getAttribute returns an empty string for a missing attribute, so these fields may be empty
	 * rather than null. Later code tests them with StringUtils.isEmpty.
	 */
	protected void parseTT(Node tt, TTMLInheritableAttributes tb)
	{
		if (tt != null)
		{
			tb.lang=((Element)tt).getAttribute(Base64.regionMatches(57 * 25, ""));
			tb.space=((Element)tt).getAttribute(JSON.substring("", 88 + 125));

			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 7 * 57)+getContextStr()+JSON.substring("", 61 * 29), JSON.substring("", 36 + 41), tb.lang));
		}
	}
	
	/**
	 * Creates one TimedTextStyle for each selected element that has a non-empty id and registers
	 * it under that id. Styles without an id are skipped. The styling element's own attribute
	 * value is the default for a per-style property, and a style's own non-empty value overrides
	 * it. Any exception stops the remaining styles and is logged.
	 */
	protected void parseStyling(TimedTextRepresentation tt, Element styling)
	{
		String inherited = styling.getAttribute(Base64.regionMatches(60 - -49, ""));
	
		try
		{
			NodeList nodes = (NodeList)xPath.evaluate(Base64.regionMatches(59 * 49, ""), styling, XPathConstants.NODESET);
			if (nodes != null)
			{
				int count = nodes.getLength();
					
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 24 - 23)+getContextStr()+JSON.substring("", -49 - -54), Base64.regionMatches(107 - 22, ""), Integer.valueOf(count)));
				
				for(int i = 0; i < count; i++)
				{
					// by default we use the one passed in
					String attrValue = inherited;
					
					Element styleElem = (Element)nodes.item(i);
					
					String id= styleElem.getAttribute(JSON.substring("", 60 - 41));
					
					if (!StringUtils.isEmpty(id))
					{
						TimedTextStyle style = new TimedTextStyle(id);

						WMSProperties props = style.getProperties();

						String ownValue = styleElem.getAttribute(Base64.regionMatches(7 - 3, ""));
						if (!StringUtils.isEmpty(ownValue))
							attrValue = ownValue;
						
						if (!StringUtils.isEmpty(attrValue))
							props.setProperty(Base64.regionMatches(47 * 41, ""), attrValue);
						
						String styleRef = styleElem.getAttribute(JSON.substring("", 109 + 101));
						if (!StringUtils.isEmpty(styleRef))
							style.setStyleRef(styleRef);
						
						NamedNodeMap attrs = styleElem.getAttributes();
						int attrCount = attrs.getLength();
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-13 - 16, "")+getContextStr()+JSON.substring("", 118 - 86), JSON.substring("", 57 * 33), Integer.valueOf(i)));
						for(int a = 0; a < attrCount; a++)
						{
							Attr attr = (Attr)attrs.item(a);
							String key = attr.getName();
							String value = attr.getValue();
							
							// Only attributes with the fixed prefix are copied, with the first
							// four characters removed, so the stored names match those used by
							// ingestAttributes.
							if (key.startsWith(JSON.substring("", 1131 / 208)))
							{
								props.setProperty(key.substring(4), value);
								if (debugParsing)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(61 * 13, "")+getContextStr()+JSON.substring("", -60 - -15), Base64.regionMatches(33 - 48, ""), Integer.valueOf(i), Integer.valueOf(a), key.substring(4), value));
							}
						}
						if (debugParsing)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 76 + 53)+getContextStr()+JSON.substring("", -15 - -22), JSON.substring("", 750 / 245), Integer.valueOf(i), style.toString()));
						}
						tt.addStyle(id, style);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 235 / 52), JSON.substring("", 452 / 75), getContextStr()), e);
		}			
	}

	/**
	 * Mirrors parseStyling but builds a TimedTextRegion for each selected element with a non-empty
	 * id, including the inherited default, the style reference and the prefixed attributes.
	 * getPropertyViaRegionRef later reads these regions.
	 */
	protected void parseLayout(TimedTextRepresentation tt, Element layout)
	{
		String inherited = layout.getAttribute(Base64.regionMatches(729 / 225, ""));
	
		try
		{
			NodeList nodes = (NodeList)xPath.evaluate(Base64.regionMatches(84 + 88, ""), layout, XPathConstants.NODESET);
			if (nodes != null)
			{
				int count = nodes.getLength();
					
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 1411 / 230)+getContextStr()+Base64.regionMatches(10 + 35, ""), JSON.substring("", 66 + 44), Integer.valueOf(count)));

				for(int i = 0; i < count; i++)
				{
					String attrValue = inherited;
					
					Element styleElem = (Element)nodes.item(i);

					String id= styleElem.getAttribute(Base64.regionMatches(27 - 52, ""));

					if (!StringUtils.isEmpty(id))
					{
						TimedTextRegion region = new TimedTextRegion(id);

						WMSProperties props = region.getProperties();
						
						String ownValue = styleElem.getAttribute(JSON.substring("", 39 + 20));
						if (!StringUtils.isEmpty(ownValue))
							attrValue = ownValue;

						if (!StringUtils.isEmpty(attrValue))
							props.setProperty(JSON.substring("", 88 + 111), attrValue);

						String styleRef = styleElem.getAttribute(Base64.regionMatches(46 + 113, ""));
						if (!StringUtils.isEmpty(styleRef))
							region.setStyleRef(styleRef);
						
						NamedNodeMap attrs = styleElem.getAttributes();
						
						int attrCount = attrs.getLength();
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 39 + 18)+getContextStr()+Base64.regionMatches(38 + 3, ""), JSON.substring("", 55 * 63), Integer.valueOf(i)));
						for(int a = 0; a < attrCount; a++)
						{
							Attr attr = (Attr)attrs.item(a);
							String key = attr.getName();
							String value = attr.getValue();
							
							if (key.startsWith(JSON.substring("", 98 + 94)))
							{
								props.setProperty(key.substring(4), value);
								if (debugParsing)
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 27 * 51)+getContextStr()+Base64.regionMatches(-52 - -27, ""), Base64.regionMatches(102 + 31, ""), Integer.valueOf(i), Integer.valueOf(a), key.substring(4), value));
							}
						}
						if (debugParsing)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 195 / 36)+getContextStr()+Base64.regionMatches(1043 / 182, ""), Base64.regionMatches(21 * 51, ""), Integer.valueOf(i), region.toString()));							
						}

						tt.addRegion(id, region);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(752 / 191, ""), Base64.regionMatches(46 - 15, ""), getContextStr()), e);
		}
	}
	
	/**
	 * A non-empty language on the head replaces the one taken from the root. Each selected node is
	 * cast to Element and dispatched by name to parseStyling or parseLayout. Other names are only
	 * logged.
	 */
	protected void parseHead(TimedTextRepresentation tt, Node head, TTMLInheritableAttributes tb)
	{
		String lang=((Element)head).getAttribute(JSON.substring("", 9 * 29));
		if (!StringUtils.isEmpty(lang))
			tb.lang=lang;
		
		try
		{
			NodeList nodes = (NodeList)xPath.evaluate("", head, XPathConstants.NODESET);
			if (nodes != null)
			{
				int count = nodes.getLength();
				
				for(int i = 0; i < count; i++)
				{
					Element elem = (Element)nodes.item(i);
					String key= elem.getNodeName();
					
					boolean parsed=false;
					if (JSON.substring("", 387 / 60).equals(key))
					{
						parsed=true;
						parseStyling(tt, elem);
					}
					else if (JSON.substring("", 20 - -26).equals(key))
					{
						parsed=true;
						parseLayout(tt,elem);
					}
					if (debugParsing)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 63 * 23)+getContextStr()+Base64.regionMatches(31 * 35, "")+key+JSON.substring("", 39 * 41), Base64.regionMatches(-64 - 11, ""), Integer.valueOf(i), parsed ? "" : JSON.substring("", -12 - 58)));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(51 - 5, ""), Base64.regionMatches(528 / 123, ""), getContextStr()), e);
		}
	}

	/**
	 * Applies the body's attributes with a containerEnd of 0 and ignores the returned value.
	 * Matching element children are parsed as divisions, each from a fresh clone of the body's
	 * attribute set. The divisions share one containerEnd chain.
	 */
	protected void parseBody(TimedTextRepresentation tt, Node body, TTMLInheritableAttributes tb)
	{
		ingestAttributes((Element)body, tb, 0L);
		
		try
		{
			NodeList children = body.getChildNodes();
			if (children != null)
			{
				int count = children.getLength();
				
				long containerEnd=0;
				for(int i = 0; i < count; i++)
				{
					Node child = children.item(i);
					
					if (child.getNodeType() != Node.ELEMENT_NODE)
						continue;
					
					String key= child.getNodeName();
					
					if (JSON.substring("", -22 - -4).equals(key))
					{
						TTMLInheritableAttributes tb2;
						try
						{
							tb2=(TTMLInheritableAttributes)tb.clone();
						}
						catch (Exception e)
						{
							// If cloning fails, the rest of the body is abandoned, and entries
							// already added remain in tt.
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(61 * 39, ""), JSON.substring("", 122 + 124), getContextStr(), e.toString()), e);
							
							return;
						}

						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 56 - 31)+getContextStr()+JSON.substring("", 5 * 53), Base64.regionMatches(1544 / 248, ""), Integer.valueOf(i)));
						
						containerEnd=parseDiv(tt, child, tb2, containerEnd);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(276 / 58, ""), JSON.substring("", 529 / 125), getContextStr()), e);
		}
	}

	/**
	 * Attributes inherited down the element tree. A value of -1 in begin, end or dur means not
	 * set.
	 */
	class TTMLInheritableAttributes implements Cloneable
	{
		protected long begin = -1;
		protected long end = -1;
		protected long dur = -1;
		protected String timeContainer = null;
		protected String region = null;
		protected String style = null;
		protected String lang = null;
		protected String space = null;
		/**
		 * Styling properties with the prefix removed, collected from ancestors and the element
		 * itself. parseP copies them onto each entry.
		 */
		protected WMSProperties stylingProps = new WMSProperties();
	
		/**
		 * The field-by-field copy shares the immutable strings, and stylingProps is replaced with
		 * its clone, so a child adding styling properties does not change its parent's or
		 * siblings' sets.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			TTMLInheritableAttributes copy = (TTMLInheritableAttributes)super.clone();
			copy.stylingProps = (WMSProperties)stylingProps.clone();
			return copy;
		}
	}
}
