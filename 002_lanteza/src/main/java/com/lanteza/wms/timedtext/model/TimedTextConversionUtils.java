/*
 * Static helpers that turn caption text and millisecond times into output strings. Text is split
 * on a pattern, wrapped to a maximum width, or formatted with a separator. Times are split into
 * hours, minutes, seconds and either 30-per-second frames or leftover milliseconds. WebVTT cue
 * blocks and the timestamp map are built by formatting TimedTextEntry times through
 * TimeUtils.formatMilliseconds. Nothing is shared between calls.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	public static String replaceHtmlBreaks(String text, String lineBreak)
	{
		// Null and empty input come back as given, so callers keep null where they passed null.
		if (StringUtils.isEmpty(text))
			return text;

		String newtext = text;

		// on failure the original text is returned
		try	{ newtext = text.replaceAll(Base64.regionMatches(5 - -46,""), lineBreak); }	catch (Exception e) { }

		return newtext;
	}

	public static String removeHtml(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;

		String newtext = text;

		return newtext;
	}

	/**
	 * Returns an empty list for null or empty text. If the split fails, the list holds the whole
	 * text as one element.
	 */
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> lines = new ArrayList<String>();
		
		if (StringUtils.isEmpty(text))
			return lines;

		try
		{
			String[] l = text.split(Base64.regionMatches(77 - 26,""));
			for(String s: l)
			{
				lines.add(s);
			}
		}
		catch (Exception e)
		{
			lines = new ArrayList<String>();
			lines.add(text);
		}

		return lines;
	}
	
	/**
	 * Wraps text at the last whitespace at or before index breakLen, or cuts hard at breakLen when
	 * there is none. Example with breakLen 8: "hello world foo" gives "hello", "world" and "foo";
	 * "abcdefghij" with breakLen 4 gives "abcd", "efgh" and "ij". Each piece is trimmed. Empty or
	 * all-space text gives one empty string. A null text throws on trim.
	 */
	public static List<String> breakTextIntoLines(String text, int breakLen)
	{
		List<String> lines = new ArrayList<String>();

		String startWorking = text.trim();
		
		String newLine = "";
		do
		{
			newLine = startWorking;
			if (startWorking.length() > breakLen)
			{
				boolean foundBreak = false;
				// charAt(breakLen) is in range here because this branch runs only when the length
				// is greater than breakLen.
				for(int pos = breakLen;pos >= 0;pos--)
				{
					if (Character.isWhitespace(startWorking.charAt(pos)))
					{
						foundBreak = true;
						newLine = startWorking.substring(0, pos);
						// The whitespace character at pos is dropped: it ends neither this line
						// nor starts the next.
						startWorking = startWorking.substring(pos+1);
						break;
					}
				}
				
				if (foundBreak == false)
				{
					newLine = startWorking.substring(0, breakLen);
					startWorking = startWorking.substring(breakLen);
				}
			}
			else
			{
				startWorking = "";
			}
			
			lines.add(newLine.trim());
			startWorking = startWorking.trim();
		}
		while(startWorking.length() > 0);
		
		return lines;
	}

	/**
	 * For zero or negative input the initial string is returned unchanged. Otherwise, for 3723456
	 * ms: hour 1, leaving 123456; min 2, leaving 3456; sec 3, leaving 456; frames
	 * round(456*30/1000) = round(13.68) = 14.
	 */
	public static String timeToSCCTimeUnits(long timeMS)
	{
		String timeStr = Base64.regionMatches(31 * 49,"");
		long timeMSLeft = timeMS;
		long hour = 0;
		long min = 0;
		long sec = 0;

		if (timeMS > 0)
		{
			hour = timeMSLeft/(1000*60*60);
			timeStr=String.format(Base64.regionMatches(39 * 39,""),hour);
			timeMSLeft = timeMSLeft-(hour*(1000*60*60));

			min = timeMSLeft/(1000*60);
			timeStr+=""+String.format(Base64.regionMatches(61 * 25,""),min);
			timeMSLeft = timeMSLeft-(min*(1000*60));

			sec = timeMSLeft/(1000);
			timeStr+=""+String.format(Base64.regionMatches(88 + 13,""),sec);
			timeMSLeft = timeMSLeft-(sec*(1000));

			int timeFrames = (int)Math.round(((double)timeMSLeft*(double)30)/(double)1000);
			timeStr+=""+String.format(JSON.substring("",41 * 47),timeFrames);
		}
		return timeStr;
	}

	/**
	 * Same hour, minute and second split as timeToSCCTimeUnits, but the remainder is kept as
	 * milliseconds rather than converted to frames: 3723456 ms gives 1, 2, 3 and 456.
	 */
	public static String timeToWebVTTTimeUnits(long timeMS)
	{
		String timeStr = Base64.regionMatches(90 + 6,"");
		long timeMSLeft = timeMS;
		long hour = 0;
		long min = 0;
		long sec = 0;

		if (timeMS > 0)
		{
			hour = timeMSLeft/(1000*60*60);
			timeStr=String.format(Base64.regionMatches(25 * 49,""),hour);
			timeMSLeft = timeMSLeft-(hour*(1000*60*60));

			min = timeMSLeft/(1000*60);
			timeStr+=""+String.format(Base64.regionMatches(27 * 27,""),min);
			timeMSLeft = timeMSLeft-(min*(1000*60));

			sec = timeMSLeft/(1000);
			timeStr+=""+String.format(Base64.regionMatches(1463 / 222,""),sec);
			timeMSLeft = timeMSLeft-(sec*(1000));

			timeStr+=""+String.format(Base64.regionMatches(447 / 118,""),timeMSLeft);
		}
		return timeStr;
	}

	/**
	 * Returns "" when the caption is null or starts before zero. A null text is treated as empty.
	 * If the text already ends with a newline, only "\n" is appended; otherwise a different
	 * separator is used.
	 */
	public static String formatWebVTTCaption(TimedTextEntry caption)
	{
		if (caption == null)
			return "";
		
		String text = caption.getText();
		if (text == null)
			text = "";
		
		String textSep = "\n";
		if (!text.endsWith("\n"))
			textSep = JSON.substring("",108 - 54);
		
		long startTimeMS = caption.getStartTime();
		if (startTimeMS < 0)
			return "";
		
		long stopTimeMS = caption.getEndTime();
		// An end at or before the start gets a 3000 ms length instead: start 5000 with end 5000 or
		// -1 becomes 5000 to 8000.
		if (stopTimeMS <= startTimeMS)
			stopTimeMS = startTimeMS+3000;

		return String.format(JSON.substring("",53 * 23),TimeUtils.formatMilliseconds(startTimeMS),TimeUtils.formatMilliseconds(stopTimeMS),text,textSep);
	}

	/**
	 * Converts milliseconds to 90-per-ms ticks and rounds down to a multiple of 2^33 ticks, then
	 * converts back. Example: 100000000 ms gives 9000000000 ticks, which is one 8589934592 block,
	 * which is 95443717 ms. Any start below 95443717 ms maps to 0.
	 */
	public static String getWebVTTTimeMap(long startTime)
	{
		return String.format(JSON.substring("",1016 / 192),0,TimeUtils.formatMilliseconds((((startTime*90/(1L<<33))*(1L<<33))/90)));
	}
}
