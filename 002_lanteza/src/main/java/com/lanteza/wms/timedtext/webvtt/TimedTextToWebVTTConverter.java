/*
 * Converts timed-text entries into WebVTT caption objects, turning HTML breaks into newlines and
 * stripping other HTML. init reads the maximum caption duration and the erase flag from the
 * application's timed-text properties, so it must run before conversion for those settings to
 * apply. convertTimedTextToWebVTT walks the input in order and builds one caption per entry. When
 * erases are on, it also adds a blank cue at each gap and after the last caption.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> logClass = TimedTextToWebVTTConverter.class;
	
	protected ITimedTextContext ctx;
	protected boolean insertErases = false;
	/**
	 * Milliseconds used as a caption's length when its end time is not after its start time.
	 */
	protected int maximumCaptionDuration = 5000;
	
	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties tp = ctx.getAppInstance().getTimedTextProperties();
				// Each lookup passes the current value as the default, so a missing property keeps
				// the existing value.
				maximumCaptionDuration = tp.getPropertyInt(Base64.regionMatches(115 + 22, ""), maximumCaptionDuration);
				insertErases = tp.getPropertyBoolean(Base64.regionMatches(41 - -52, ""), insertErases);
			}
		}
		catch (Exception e)
		{
			// A failure while reading properties is logged as a warning and the fields keep the
			// values reached so far.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(37 * 5, ""), JSON.substring("", 12 + 36), e.getMessage()), e);
		}

	}

	/**
	 * The maximum number of milliseconds a single subtitle should be displayed. Default is 5 seconds.
	 */
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	/*
	 *  Set to true to insert a single blank space with the same timestamp as the end of each 
	 *  subtitle.
	 */
	public boolean shouldInsertErases() {
		return insertErases;
	}

	public void setInsertErases(boolean insertErases) {
		this.insertErases = insertErases;
	}
	
	/**
	 * Start and end are the same time, giving a zero-length single-space cue; languageID is not
	 * used.
	 */
	private final TimedTextWebVTT createEraseEntry(long startTime, String languageID)
	{
		return new TimedTextWebVTT(startTime, startTime, " ");
	}
	
	private final TimedTextWebVTT createCaption(TimedTextRepresentation rep, String languageID, TimedTextEntry editedTimedTextEntry)
	{
		// Breaks are replaced before HTML removal so they survive as newlines instead of being
		// stripped with the other tags.
		String text = TimedTextConversionUtils.replaceHtmlBreaks(editedTimedTextEntry.getText(), "\n");
		text = TimedTextConversionUtils.removeHtml(text);

		long startTime = editedTimedTextEntry.getStartTime();
		long endTime = editedTimedTextEntry.getEndTime();
		// Example: start 10000 and end 9000 with the default duration gives end 15000.
		if (endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;

		TimedTextWebVTT webvttTimedTextEntry = new TimedTextWebVTT(startTime, endTime, text);
		return webvttTimedTextEntry;
	}

	
	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation rep, String languageID, List<TimedTextEntry> rawTimedText)
	{
		List<TimedTextWebVTT> webvttTimedTextEntries = new ArrayList<TimedTextWebVTT>();
		// -1 means no caption has been produced yet, so no erase is added before the first one.
		long endTime = -1;
		
		for (TimedTextEntry editedTimedTextEntry : rawTimedText)
		{
			// An erase is added only for a real gap: a caption ending at 15000 followed by one
			// starting at 16000 gets an erase at 15000. A next start of 15000 or earlier gets
			// none.
			if (insertErases && endTime != -1 && endTime < editedTimedTextEntry.getStartTime())
				webvttTimedTextEntries.add(createEraseEntry(endTime, languageID));

			TimedTextWebVTT webvttTimedTextEntry = createCaption(rep, languageID, editedTimedTextEntry);
			webvttTimedTextEntries.add(webvttTimedTextEntry);
			endTime = webvttTimedTextEntry.getEndTime();
		}
		
		// Empty input leaves endTime at -1, so an empty list is returned.
		if (insertErases && endTime != -1)
			webvttTimedTextEntries.add(createEraseEntry(endTime, languageID));

		return webvttTimedTextEntries;
	}

}
