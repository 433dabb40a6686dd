package com.lanteza.wms.timedtext.webvtt;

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
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> selfClass = TimedTextReaderWebVTT.class;
	
	/**
	 * 
	 * Class for holding parsed cue and cue timing information
	 */
	public class CueTiming
	{
		long startTime;
		long endTime;
		
		public CueTiming(long start_time, long end_time)
		{
			startTime = start_time;
			endTime = end_time;
		}

		/**
		 * Cue settings are currently ignored.
		 *
		 * @param cueSettings
		 */
		public void addCueSettings(ArrayList<String> cueSettings)
		{
			
		}
		
		@Override
		public String toString()
		{
			return JSON.substring("", 646/159) + startTime + JSON.substring("", -35-45) + endTime + "";
		}
		
	}
	
	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition languageRendition;

    
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String contextStr)
	{
		super.init(appInstance, stream, basePath, streamName, contextStr);
		
		if (appInstance != null)
		{
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.substring("", -31-53), undefinedLanguageId);
			debugParsing = timedTextProperties.getPropertyBoolean(Base64.regionMatches(3*39, ""), debugParsing);

			captionCharSet = timedTextProperties.getPropertyStr(JSON.substring("", -15- -23), captionCharSet);
			captionCharSet = timedTextProperties.getPropertyStr(JSON.substring("", 49*5), captionCharSet);
		}
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		
		this.contextStr = appInstance == null ? contextStr : appInstance.getContextStr()+""+contextStr;
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.substring("", 106-26), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(JSON.substring("", 37*49), maxFileLength);
	}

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
		if (timedText == null)
			readTimedText();
		
		return timedText;
	}

	/** 
	 * Read the TimedText file into memory. 
	 */
	protected void readTimedText()
	{
		if (!isOpen())
			return;
		
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(JSON.substring("", -13- -8));
			timedText.setSourceType(JSON.substring("", 25*23));
			
            languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		try
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(906/215, "") + getContextStr() + JSON.substring("", 30- -62) + fileLength + "" + maxFileLength);
			}
			else
			{
		        byte[] timedTextData = new byte[(int)fileStream.length()];
				fileStream.seek(0L);
				int byteCount = fileStream.read(timedTextData, 0, timedTextData.length);
		
				if (byteCount != timedTextData.length)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(43*63, "") + getContextStr() + Base64.regionMatches(-9- -17, "") + byteCount + Base64.regionMatches(41- -25, "") + timedTextData.length);
				}
				else
				{
					ByteArrayInputStream timedTextStream = new ByteArrayInputStream(timedTextData);
					
					String charSet = determineCharSet(timedTextData, captionCharSet);
					
					// create reader
					BufferedReader reader = new BufferedReader(new InputStreamReader(timedTextStream, charSet));
					
					int state = 0;
					String cueIdentifier = null;
					String cueBody = null;
					CueTiming cueTiming = null;
					
					do
					{
						if (state == 0)
						{
							cueIdentifier = null;
							cueBody = null;
							cueTiming = null;
						}
						
						String line = readLine(reader, charSet);
						
						switch (state)
						{
						case 0: // looking for the start of a block
						
							if (line == null)
							{
								state = 4;
								break;
							}
							
							// ignore blank lines outside blocks
							if (StringUtils.isWhitespace(line))
								break;

							if (line.startsWith(JSON.substring("", 43*29)))
							{
								logSkippedBlock(line);
								state = 0;
							}
							else if (line.contains(JSON.substring("", 445/79)))
							{
								cueTiming = parseCueTiming(line);
								if (cueTiming == null)
									break;
								
								state = 2;
							}
							else if (StringUtils.isNumeric(line))
							{
								cueIdentifier = line;
								
								state = 1;
							}
							else
							{
								state = 0;
							}
							break;
						case 1: // after a cue identifier
							
							if (line == null)
							{
								state = 4;
								break;
							}
							
							if (line.startsWith(Base64.regionMatches(46+79, "")))
							{
								logSkippedBlock(line);
								state = 0;
								break;
							}

							if (line.contains(JSON.substring("", 48- -44)))
							{
								cueTiming = parseCueTiming(line);
								if (cueTiming == null)
									break;
								
								state = 2;
							}
							else
							{
								state = 0;
							}
							break;
						case 2: // first line of the cue body
							
							if (line == null)
							{
								state = 4;
								break;
							}
							
							cueBody = line;
							
							state = 3;
							break;
						case 3: // additional cue body lines
							
							// a blank line or EOF ends the cue
							if (line == null || StringUtils.isEmpty(line))
							{
								addCaption(cueIdentifier, cueTiming, cueBody); // new cue to parse
								state = 0;
							}
							else
							{
								cueBody += "\n" + line;
							}
							
							// EOF can follow a blank line or a cue body line
							if (line == null)
							{
								state = 4;
							}
							break;
						default:
							break;
						}
					}
					while (state != 4);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches(1508/227, "") + getContextStr() + JSON.substring("", 21*63), e);
		}
	}

	private final void addCaption(String identifier, CueTiming timing, String cueBody)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.substring("", 119-26), Base64.regionMatches(62-61, ""), contextStr, identifier, timing, cueBody));
		}

		cueBody = cleanText(cueBody);
    
		TimedTextEntry timedTextEntry = new TimedTextEntry(timing.startTime, timing.endTime, cueBody);
		
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches(44-18, ""), Base64.regionMatches(32- -14, ""), contextStr, timedTextEntry));
		}
		
		languageRendition.addTimedText(timedTextEntry);
	}

	private final String cleanText(String cueBody)
	{
		// strip markup and timestamps, then apply the remaining replacements
		cueBody = removeHtml(cueBody);
		cueBody = removeTimestamp(cueBody);

		cueBody = cueBody.replaceAll(Base64.regionMatches(25- -6, ""), "");
		cueBody = cueBody.replaceAll(Base64.regionMatches(1-12, ""), "");
		cueBody = cueBody.replaceAll(JSON.substring("", 41*57), "");
		cueBody = cueBody.replaceAll(Base64.regionMatches(492/147, ""), "");
		cueBody = cueBody.replaceAll(JSON.substring("", 27-31), " ");
		cueBody = cueBody.replaceAll(Base64.regionMatches(51*21, ""), "");

		return cueBody;
	}
    
    /**
     * Retrieve text by removing HTML tags
     */
    public static String removeHtml(String captionText)
    {
        if (StringUtils.isEmpty(captionText))
        {
            return captionText;
        }
            
        String originalText = captionText;
        
        try
        {
            // attempt to remove HTML tags
            captionText = captionText.replaceAll(JSON.substring("", 69+113), "");
            captionText = captionText.replaceAll(Base64.regionMatches(-56- -41, ""), "");
        }
        catch(Exception ex)
        {
            captionText = originalText;
        }
        return captionText;
    }

    /**
     * Retrieve text by removing Timestamp
     */
    public static String removeTimestamp(String captionText)
    {
        if (StringUtils.isEmpty(captionText))
        {
            return captionText;
        }
            
        String originalText = captionText;
        
        try
        {
        	// attempt to remove time stamp
        	captionText = captionText.replaceAll(Base64.regionMatches(51*17, ""), "");        	
        }
        catch(Exception ex)
        {
        	captionText = originalText;
        }
        return captionText;
    }
	
    /**
     * For debugging purposes, log that a block of text not supported by this timed text reader was detected.
     * 
     * @param line First line of the skipped block.
     */
	private final void logSkippedBlock(String line)
	{
		if (debugParsing)
		{
	        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.substring("", 47*33), Base64.regionMatches(53*39, ""), contextStr, line));			
		}
	}

	private final CueTiming parseCueTiming(String line)
	{
		ArrayList<String> cueSettings = null;
		long startTime = -1L;
		long endTime = -1L;
		
		String[] parts = line.split(JSON.substring("", 574/100));

		// start time comes first
		if (parts.length > 0)
		{
			startTime = parseClockValue(parts[0]);
			
			if (startTime < 0)
				return null;
		}
		
		// end time and cue settings follow
		if (parts.length > 1)
		{
			String[] endAndSettings = parts[1].trim().split(JSON.substring("", 46+91), 2);

			// end time precedes cue settings
			if (endAndSettings.length > 0)
			{
				endTime = parseClockValue(endAndSettings[0]);
				
				if (endTime < 0)
					return null;
				
				if (endTime < startTime)
					return null;
			}
			
			// cue settings follow end time
			if (endAndSettings.length > 1)
			{
				cueSettings = new ArrayList<String>();
				
				String[] cueSetting = endAndSettings[1].split(JSON.substring("", 963/196));
				for (String cueSetting1 : cueSetting)
				{
					cueSettings.add(cueSetting1);
				}
			}
		}
		
		if (startTime == -1 || endTime == -1)
			return null;
		
		CueTiming cueTiming = new CueTiming(startTime, endTime);
		cueTiming.addCueSettings(cueSettings);
		
		return cueTiming;
	}
	
	/**
	 * Convert text encoded value to milliseconds, if possible.
	 * 
	 * @param clockVal Encoded time as value in string format.
	 * @return Value converted to milliseconds, 0 if the value is null, or -1 if it is malformed.
	 */
	protected long parseClockValue(String clockVal)
	{
		long milliseconds = 0;
		
		if (clockVal != null)
			milliseconds = stringToMilliseconds(clockVal.trim());

		return milliseconds;
	}
	
	
	/**
	 * 
	 Converts a time string to milliseconds. Returns -1 if there is a format error.
	 * Segments are read from the end as seconds (with an optional fraction), minutes and hours.
	 * 
	 * @param clockVal Encoded time as string clock value
	 * @return milliseconds
	 */
	public static long stringToMilliseconds(String clockVal) 
	{
        long milliseconds = 0;
        
        if(clockVal != null && clockVal.length() > 0) {
            
            String[] segment = clockVal.split("");
            
            try 
            {
            	// Start from the last segment
            	if (segment.length > 0) {
					for (int intCtr = segment.length - 1; intCtr >= 0; intCtr--) 
					{
						switch (segment.length - 1 - intCtr) 
						{
							// seconds
							case 0:

								// check that seconds has a fraction of a second or not
								int remainderIndex = segment[intCtr].indexOf('.');
								if (remainderIndex < 0) 
								{
									// have whole seconds
									long seconds = Long.parseLong(segment[intCtr]);
									if (seconds >= 0 && seconds <= 59)
										milliseconds += seconds * 1000;
									else
										// seconds out of range 
										return -1;
								} 
								else if (remainderIndex == 0) 
								{
									// have just fraction of seconds
									milliseconds += Long.parseLong(segment[intCtr].substring(1));
								} 
								else 
								{
									// have both whole seconds and a fraction of a
									// second
									long seconds = Long.parseLong(segment[intCtr].substring(0, remainderIndex));
									if (seconds >= 0 && seconds <= 59) {
										milliseconds += seconds * 1000;
										String secondRemainder = segment[intCtr].substring(remainderIndex + 1);
										
										// keep at most three digits of the fraction
										if (secondRemainder.length() > 3)
											secondRemainder = secondRemainder.substring(0, 3);
										
										if (!StringUtils.isEmpty(secondRemainder))
											milliseconds += Long.parseLong(secondRemainder);

									} else
										// seconds out of range
										return -1;
								}
								break;

							// minutes
							case 1:
							{
								long minutes = Long.parseLong(segment[intCtr]);
								if (minutes >= 0 && minutes <= 59)
									milliseconds += minutes * 60000;
								else
									// minutes out of range
									return -1;
								break;
							}

							// hours
							case 2:
							{
								long hours = Long.parseLong(segment[intCtr]);
								if(hours >= 0)
									milliseconds += hours * 3600000;
								else
									// hours out of range
									return -1;
								break;
							}
							default:
								break;
						}
					}
            	}
            }
            catch (NumberFormatException ex)
            {
                // failed to parse fields, invalid string
                return -1;
            }
        }
        
        return milliseconds;
    }

    public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugParsing = debugVerboseParsing;
	}
}
