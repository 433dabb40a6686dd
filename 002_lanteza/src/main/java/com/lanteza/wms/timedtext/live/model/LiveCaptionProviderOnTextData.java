/*
 * Turns AMF data packets that carry caption text into timed-text entries for each language, and
 * serves them back as AMF or WebVTT data. init reads the timed-text properties of the application
 * instance and builds both converters. onIngestDataPacket parses each incoming packet and stores
 * matching captions through addGenericCaption of the base class. The get methods pull the stored
 * captions for a language, optionally within a time window, and hand them to the matching
 * converter. Incoming captions carry no end time, so each stays open until the next caption for
 * the same language closes it.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT {
	static final Class<LiveCaptionProviderOnTextData> ownerClass = LiveCaptionProviderOnTextData.class;
	
	/**
	 * Command name that incoming data packets must match, ignoring case; init may replace it with
	 * a value read from the properties.
	 */
	protected String amfIDString = Base64.regionMatches(-16 - 16, "");
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected boolean adjustCaptionEndTimes = true;
	private boolean debugLogging = false;
	
	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx) {
		super.init(name, item, ctx);
		
		// Without a context or application instance the defaults stay in force, but the converters
		// below are still built.
		if (ctx!=null && ctx.appInstance!=null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr();
			undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(0x38-0x28, ""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(JSON.substring("", (0x29*0x3B)), undefinedTrackID);
	
			converterAMFClass = props.getPropertyStr(JSON.substring("", (0x23*0xB)), converterAMFClass);
			// Each setting is read twice under two keys, and the second read takes the first
			// result as its default, so the second key wins when both are set.
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(0x2B*0x31, ""), converterAMFClass);
	
			converterWebVTTClass = props.getPropertyStr(JSON.substring("", (0x15*0x11)), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(0x5C4/0xFB, ""), converterWebVTTClass);
	
			maximumCaptionDuration = props.getPropertyInt(JSON.substring("", (0x4+0x24)), maximumCaptionDuration);
	
			debugLogging = props.getPropertyBoolean(Base64.regionMatches(0x1DC/0x4A, ""), debugLogging);
			debugLogging = props.getPropertyBoolean(Base64.regionMatches(0x1D*0x3, ""), debugLogging);
	
			// Get the amf ID property
			amfIDString = props.getPropertyStr(JSON.substring("", (0xFFFFFFE3 - 0xFFFFFFD8)), amfIDString);
		}
		// A null converter makes the matching get method below return null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;
		
		// The conversion result is not kept here; only a rendition naming the language is
		// returned.
		List<TimedTextEntry> genericCaptions = getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(timedText, language, genericCaptions);
		
		return new TimedTextLanguageRenditionAMF(language);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> genericCaptions = getGenericCaptions(language, startTime, endTime);
		List keyFrameInfo = converterAmf.convertTimedTextToAMF(timedText, language, genericCaptions);
		
		return new TimedTextAMFDataSet(keyFrameInfo);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> genericCaptions = getGenericCaptions(language, startTime, endTime);
		List cues = converterWebVTT.convertTimedTextToWebVTT(timedText, language, genericCaptions);
		return new TimedTextWebVTTDataSet(language, cues);
	}
	
	@Override
	public void onIngestAVPacket(AMFPacket isPkt) {}

	@Override
	public void onIngestDataPacket(AMFPacket idPkt) 
	{
		byte[] data = idPkt.getData();
		if (data == null)
			return;
		
		// Packets of two bytes or fewer are ignored.
		if (idPkt.getSize() > 2)
		{
			int srcIndex = 0;
			// A leading zero byte is skipped, and AMF parsing starts at srcIndex.
			if (data[0] == 0)
				srcIndex++;

			AMFDataList amfData = new AMFDataList(data, srcIndex, data.length - srcIndex);
			// Following AMF0 type markers, the first value must be a string (the command name) and
			// the second an object or ECMA array holding the caption fields.
			if (amfData.size() > 1 && amfData.get(0).getType() == 0x02 && (amfData.get(1).getType() == 0x3 || amfData.get(1).getType() == 0x8))
			{
				// Check if we are pointing at specific commands
				String amfID = amfData.getString(0);

				// if we are
				if (amfID.equalsIgnoreCase(amfIDString))
				{
					AMFDataObj genericTextData = amfData.getObject(1);
					
					// Packets without the text field are dropped, and a missing language field
					// falls back to undefinedLanguageId.
					AMFDataItem textDataItem = (AMFDataItem) genericTextData.get(JSON.substring("", (0x31*0x19)));
					if (textDataItem != null)
					{
						String captionText = textDataItem.toString();

						String language = undefinedLanguageId;
						AMFDataItem languageItem = (AMFDataItem) genericTextData.get(Base64.regionMatches(0x1B*0x27, ""));
						if (languageItem != null)
							language = languageItem.toString();

						if (debugLogging)
							WMSLoggerFactory.getLogger(null).info(JSON.substring("", (0x5CA/0xDA)) + getAppContextStr() + JSON.substring("", (0x2B+0x28)) + textDataItem.toString());

						// Create the entry and set
						TimedTextEntry captionEntry = new TimedTextEntry(idPkt.getAbsTimecode(), idPkt.getAbsTimecode(), captionText);
						// The entry's start equals its end, which addGenericCaption treats as
						// open-ended and closes when the next caption for that language arrives.
						addGenericCaption(language, captionEntry);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no context or application instance, so the debug log
	 * line does not fail on a missing context.
	 */
	private final String getAppContextStr(){
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		return ctx.getAppInstance().getContextStr();
	}

	@Override
	public String toString(){
		return String.format(JSON.substring("", (0x27*0x17)),JSON.substring("", (0xE + 0x6)) , name, sourceType);
	}
}
