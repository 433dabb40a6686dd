/*
 * Shared base for live caption providers, holding one timed-text representation that maps each
 * language to a rendition of caption entries. Subclasses call init first and then feed captions
 * through addGenericCaption. Reads go through getLanguageRendition, which is synchronized on the
 * provider. purgeCaptions drops old entries by absolute time. An entry added without an end time
 * is closed when the next entry for that language arrives, capped by maximumCaptionDuration.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider {
	static final Class<LiveTimedTextProviderBase> ownerClass = LiveTimedTextProviderBase.class;
	
	protected String name;
	
	protected LiveTimedTextProviderItem item;
	
	protected String sourceType;
	
	protected TimedTextLiveContext ctx;
	
	protected String converterAMFClass = Base64.regionMatches(0xAA/0x2B, "");
	
	protected String converterWebVTTClass = Base64.regionMatches(0x3C8/0xDD, "");
	
	/**
	 * Language used when a caption names none; by default it is the three-letter ISO 639-2 code of
	 * the JVM's default locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language(); 
	
	protected int undefinedTrackID = 99;
	
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.substring("",(0x16B/0x65)));
	
	/**
	 * Longest time in milliseconds that an open-ended caption stays shown once a later caption
	 * closes it.
	 */
	protected int maximumCaptionDuration = 5000;
	
	protected String contextStr = "";
	
	private List<String> expectedLanguages;
	
	protected boolean adjustCaptionEndTimes = true;
	
	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		this.name = name;
		this.item = item;
		this.ctx = ctx;
	}

	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		if (timedText == null)
			return null;
		
		return timedText.getLanguageRendition(language);		
	}
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation() {
		return timedText;
	}

	public int getNumberCaptions(String language)
	{
		// An unknown language counts as zero captions.
		TimedTextLanguageRendition ttlr = getLanguageRendition(language);
		if(ttlr == null)
			return 0;
		return ttlr.getNumberCaptions();
	}
	
	@Override
	public boolean supportsInterface(@SuppressWarnings("rawtypes") Class iface)
	{
		if (iface == null)
			return false;
		// True for any class or interface this object is an instance of, including interfaces
		// declared by subclasses.
		return iface.isInstance(this);
	}

	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		TimedTextLanguageRendition ttlr = getLanguageRendition(language);
		// Returns a fresh empty list rather than null for an unknown language, so converters can
		// iterate over the result without a null check.
		if (ttlr == null)
			return new ArrayList<TimedTextEntry>();
		
		return ttlr.getTimedText();
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime)
	{
		TimedTextLanguageRendition ttlr = getLanguageRendition(language);
		if (ttlr == null)
			return new ArrayList<TimedTextEntry>();
		
		return ttlr.getTimedText(startTime, endTime);
	}
	
	protected TimedTextEntry getGenericCaption(String language, long timelocation)
	{
		TimedTextLanguageRendition ttlr = getLanguageRendition(language);
		if (ttlr == null)
			return null;
		return ttlr.getTimedText(timelocation);
	}
	
	@Override
	public List<String> getExpectedLanguages()
	{
		return expectedLanguages;
	}
	
	@Override
	public void setExpectedLanguages(List<String> expectedLanguages)
	{
		this.expectedLanguages = expectedLanguages;
	}
	
	@Override
	public void addGenericCaption(String language, TimedTextEntry incomingTimedText)
	{
		// A rendition for a new language is created the first time that language is seen.
		TimedTextLanguageRendition ttlr = timedText.getLanguageRendition(language);
		if (ttlr == null)
		{
			ttlr = new TimedTextLanguageRendition(language);
			timedText.addLanguageRendition(language, ttlr);
		}

		// If we already have caption AND we have adjustEndTimes are on...
		if (adjustCaptionEndTimes)
		{
			// Only the latest entry is checked, so each call closes at most one earlier caption.
			TimedTextEntry existingCaption = ttlr.getLastTimedText();
			if (existingCaption != null)
			{
				long existingStartTime = existingCaption.getStartTime();
				// And we have no specific ending
				if (existingCaption.getEndTime() <=  existingStartTime)
				{
					// Then we update the existing caption
					long modifiedExistingEndTime = Math.min(existingStartTime + maximumCaptionDuration, incomingTimedText.getStartTime() - 1);
					// The closed copy keeps the old start time and text and is stored through
					// internalAddTimedText like any new entry.
					TimedTextEntry modifiedExistingCaption = new TimedTextEntry(existingStartTime, modifiedExistingEndTime, existingCaption.getText());
					internalAddTimedText(ttlr, modifiedExistingCaption);
				}
			}
		}

		internalAddTimedText(ttlr, incomingTimedText);
	}
	
	protected void internalAddTimedText(TimedTextLanguageRendition ttlr, TimedTextEntry timedText)
	{
		// Subclasses can override this to change how each entry is stored, including closed
		// copies.
		ttlr.addTimedText(timedText);
	}

	@Override
	public void purgeCaptions(long purgeTimeAbsoluteMS)
	{
		if (timedText == null)
			return;
		List<String> lanugages = timedText.getLanguageKeys();
		if (lanugages == null || lanugages.isEmpty())
			return;

		// for each language
		for (String language : lanugages)
		{
			// Candidates are entries from time 0 up to one millisecond before the purge time, and
			// only those that also end before it are removed, by start time. Example: a purge at
			// 10000 removes a cue from 4000 to 8000 but keeps one from 8000 to 12000.
			TimedTextLanguageRendition ttlr = timedText.getLanguageRendition(language);
			// get all cues up until our purge time
			List<TimedTextEntry> purgeCues = ttlr.getTimedText(0, purgeTimeAbsoluteMS - 1);
			
			// if they exist
			if (purgeCues != null && !purgeCues.isEmpty())
			{
				// then check each one
				for (TimedTextEntry cue : purgeCues)
				{
					// if it's ending time is less than our purge time
					if (cue.getEndTime() < purgeTimeAbsoluteMS)
						ttlr.removeTimedText(cue.getStartTime());
				}
			}
		}
		
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.substring("", (-51 - -54)),Base64.regionMatches((0x14+0x7A), "") , name, sourceType);
	}
}
