/*
 * Reads an SRT-style caption file into a TimedTextRepresentation, parsing it lazily on the first
 * getTimedText call. init reads the application's timed text properties and opens the file stream,
 * and readTimedText loads the whole file into memory. A four-state line machine then groups
 * number, timestamp and text lines into captions. Each caption passes through addCaption and
 * createEntry, which split its timestamp into start, end and optional region settings. Every entry
 * goes into one language rendition under the undefined language id, and entries with the same
 * coordinates share one region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> loggerClass = TimedTextReaderSRT.class;
	
	/**
	 * Stays null until the first caption is added, so getTimedText re-reads the file on every call
	 * when parsing failed or found no captions.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * Created together with timedText in addCaption; every entry is added to this single
	 * rendition.
	 */
	private TimedTextLanguageRendition languageRendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String originalMediaName, String mediaExtension)
	{
		// Runs first so the base fields read below are set before they are overridden from
		// properties.
		super.init(appInstance, stream, basePath, originalMediaName, mediaExtension);
		
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			this.undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(-25 - -29, ""), this.undefinedLanguageId);
			this.debugParsing = props.getPropertyBoolean(Base64.regionMatches(17 + 36, ""), this.debugParsing);
			// Two keys are read for the char set; the second overrides the first only when
			// present, since the first result is its default.
			this.captionCharSet = props.getPropertyStr(JSON.substring("", 43 * 3), this.captionCharSet);
			this.captionCharSet = props.getPropertyStr(Base64.regionMatches(1118 / 233, ""), this.captionCharSet);
				
		}

		// Runs even without an application instance and uses randomAccessReaderClass, so a class
		// set through setProperties takes effect only if set before this call.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		
		// With no application instance the context string is just the media extension; otherwise
		// it has the application's context string in front.
		this.contextStr = appInstance == null ? mediaExtension : appInstance.getContextStr()+"" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.randomAccessReaderClass = properties.getPropertyStr(JSON.substring("", 846 / 204), this.randomAccessReaderClass);
		this.maxFileLength = properties.getPropertyLong(Base64.regionMatches(21 + 49, ""), this.maxFileLength);
	}
	
	/**
	 * Reports only whether the stream is open, not whether any caption could be parsed.
	 */
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		if(timedText == null)
			readTimedText();
		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long bytesToRead = fileStream.length();
			// Files longer than maxFileLength are skipped with a warning, leaving timedText
			// unchanged.
			if (bytesToRead > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(723 / 220, "") + this.getContextStr()+ Base64.regionMatches(-54 - 45, "") + bytesToRead + "" + this.maxFileLength);
				return;
			}

			byte[] captionBytes = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			// A short read is treated as failure rather than parsing partial data.
			int bytesRead = fileStream.read(captionBytes, 0, captionBytes.length);
			if (bytesRead != captionBytes.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 74 + 52) + this.getContextStr()+ JSON.substring("", 832 / 163) + bytesRead + JSON.substring("", 680 / 106) + captionBytes.length);
				return;
			}

			ByteArrayInputStream caption = new ByteArrayInputStream(captionBytes);
			// The configured char set and the raw bytes go to determineCharSet, and its result
			// decodes the text.
			String captionCharSet = determineCharSet(captionBytes, this.captionCharSet);
			BufferedReader captionReader = new BufferedReader(new InputStreamReader(caption, captionCharSet));

			String number = null;
			String timestamp = null;
			String text = null;

			// States: 0 waits for a caption start, 1 follows a number line, 2 follows a timestamp,
			// 3 collects text lines, and 4 ends the loop.
			int state = 0;

			do
			{
				if (state == 0)
				{
					number = null;
					timestamp = null;
					text = null;
				}

				String line = readLine(captionReader, captionCharSet);

				switch (state)
				{
					case 0: // captionText: begin

						// eof
						if (line == null)
						{
							state = 4;
						}
						// ignore blank lines
						else if (StringUtils.isWhitespace(line))
						{

						}
						else
						{
							// A line with the timestamp marker can start a caption even without a
							// preceding number line.
							if (line.contains(JSON.substring("", 59 * 13)))
							{
								timestamp = line;
								state = 2;
							}
							else
							{
								if (StringUtils.isNumeric(line))
								{
									number = line;
									state = 1;
								}
								else
								{
									// Any other non-blank line is dropped and the machine keeps
									// waiting for a number or timestamp.
									state = 0;
								}
							}
						}
						break;
					case 1: // it should be a timestamp line, ignore numbers

						// eof
						if (line == null)
						{
							state = 4;
						}
						else
						{
							if (line.contains(JSON.substring("", 8 + 114)))
							{
								timestamp = line;
								state = 2;
							}
							else
							{
								// A number not followed by a timestamp line is discarded and
								// parsing restarts at state 0.
								state = 0;
							}
						}
						break;
					case 2: // expect multiple line captions

						if (line == null)
						{
							// A timestamp at end of file with no text line yields no caption.
							state = 4;
						}
						else
						{
							text = line;
							state = 3;
						}
						break;
					case 3: // multiple line captions

						// end of caption when we receive blank / eof
						if (line == null || StringUtils.isEmpty(line))
						{
							addCaption(number, timestamp, text);
							state = 0;
						}
						else
						{
							text += "\n" + line;
						}
						// At end of file the pending caption has already been added above, so the
						// loop can stop.
						if (line == null)
						{
							state = 4;
						}
						break;
					default:
						break;
				}
			} while (state != 4);
		}
		catch (Exception e)
		{
			// Any parse or read exception is logged; captions added before it stay in timedText.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 3 * 37) + this.getContextStr()+ Base64.regionMatches(1377 / 246, ""), e);
		}
	}

	private final void addCaption(String number, String timestamp, String text)
	{
		// The representation and its single rendition are built on the first caption, so a file
		// without captions never creates them.
		if(timedText == null)
		{
			timedText = new TimedTextRepresentation(Base64.regionMatches(24 - 13, ""));
			timedText.setSourceType(JSON.substring("", 1 + 5));
			
			languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			timedText.addLanguageRendition(this.undefinedLanguageId, languageRendition);
		}
			
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 336 / 62), Base64.regionMatches(26 - -37, ""), this.contextStr, number, timestamp, text));

		TimedTextEntry entry = createEntry(number, timestamp, text);
	
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(43 * 17, ""), JSON.substring("", 41 * 33), this.contextStr, entry));

		languageRendition.addTimedText(entry);
	}

	private final TimedTextEntry createEntry(String number, String timestamp, String text)
	{
		String regionSettings = null;
		long startSeconds = -1;
		long endSeconds = -1;

		// The part before the separator is the start time; the rest holds the end time and
		// optional settings.
		String[] pts = timestamp.split(JSON.substring("", 86 + 4));

		if(pts.length > 0)
			startSeconds = parseClockValue(pts[0]);
		
		if(pts.length > 1)
		{
			// Splits only at the first space, so for an input like "00:00:05,000 X1:10 X2:20 Y1:5
			// Y2:9" the end time is the first token and the rest is the settings string.
			String[] end = pts[1].trim().split(" ", 2);
			if(end.length > 0)
				endSeconds = parseClockValue(end[0]);
			if(end.length > 1)
				regionSettings = end[1];
		}

		
		TimedTextEntry entry = new TimedTextEntry(startSeconds, endSeconds, text);

		if (regionSettings != null)
		{
			CaptionArea area = parseCaptionArea(regionSettings);
			
			if(area != null)
			{
				// The region name comes from the four coordinates, so captions with identical
				// coordinates reuse one region.
				String region = String.format(JSON.substring("", 9 * 35), area.x1, area.y1, area.x2, area.y2);
				
				if(timedText.getRegion(region) == null)
				{
					TimedTextRegion region1 = new TimedTextRegion(region);
					WMSProperties regionProperties = region1.getProperties();
					regionProperties.setProperty(Base64.regionMatches(42 + 31, ""), area.x1);
					regionProperties.setProperty(JSON.substring("", 46 + 57), area.y1);
					regionProperties.setProperty(JSON.substring("", 5 * 21), area.x2);
					regionProperties.setProperty(Base64.regionMatches(59 * 59, ""), area.y2);
					timedText.addRegion(region, region1);
				}

				entry.setRegionRef(region);
			}
		}

		return entry;
	}

	private final CaptionArea parseCaptionArea(String regionSettings)
	{
		CaptionArea area = null;

		String[] settings = regionSettings.split(" ");
		
		// Three or fewer settings give a null area, and the entry then gets no region.
		if(settings.length > 3)
		{
			int x1 = -1;
			int y1 = -1;
			int x2 = -1;
			int y2 = -1;
			
			for(int s=0;s<settings.length;s++)
			{
				String[] pair = settings[s].trim().split("");
				if(pair.length != 2)
					continue;
					
				String key = pair[0];
				String valueStr = pair[1];					

				int val = -1;
				try
				{
					val = Integer.parseInt(valueStr);
				}
				catch(Exception e)
				{
					val = -1;
				}
				
				// A value that fails to parse, or equals -1, stops the loop, leaving the remaining
				// coordinates at -1; the area is still created.
				if(val == -1)
					break;
					
				if(key.equalsIgnoreCase(JSON.substring("", 53 * 63)))
					x1 = val;
				else if(key.equalsIgnoreCase(JSON.substring("", 63 * 13)))
					x2 = val;
				else if(key.equalsIgnoreCase(JSON.substring("", 41 * 9)))
					y1 = val;
				else if(key.equalsIgnoreCase(JSON.substring("", 853 / 147)))
					y2 = val;
				else
					System.out.println(JSON.substring("", 240 / 60));
			}
			
			// Coordinates never set keep -1.
			area = new CaptionArea(x1, y1, x2, y2);
		}

		return area;
	}

	/**
	 * Inner, non-static holder for the four coordinates read by createEntry.
	 */
	public class CaptionArea
	{
		int x1, y1, x2, y2;
		
		public CaptionArea(int x1, int y1, int x2, int y2)
		{
			super();
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}
	}

	/**
	 * A null timestamp gives 0; otherwise the trimmed text goes to stringToMilliseconds.
	 */
	protected long parseClockValue(String timestamp)
	{
		long seconds = 0;

		if (timestamp != null)
		{
			seconds = com.lanteza.util.StringUtils.stringToMilliseconds(timestamp.trim().replace("", ""));
		}

		return seconds;
	}
}
