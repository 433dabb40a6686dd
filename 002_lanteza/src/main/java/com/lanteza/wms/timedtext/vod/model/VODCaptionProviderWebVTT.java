/*
 * Provides captions from a companion caption file as CEA-608, AMF and WebVTT output, following the
 * same flow as the TTML provider in this package. init picks converters from the timed-text
 * properties; indexTimedText loads the file and prebuilds AMF renditions per language; the getters
 * slice those renditions or convert a window's captions on demand. Unlike the TTML provider, it
 * indexes for any media reader type, and it builds the AMF renditions after the timing log rather
 * than inside the read.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<VODCaptionProviderWebVTT> ownClass = VODCaptionProviderWebVTT.class;
	
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Per-language AMF renditions; getTimedTextAMF uses them once the map is non-empty and
	 * converts on demand before that.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Nothing here adds to this map, so getTimedTextWebVTT converts on demand while it is empty.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	/**
	 * Properties are read only when there is a context with an application instance; the
	 * converters are created in every case, from the class-name fields as they stand.
	 */
	@Override
	public void init(String key, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		super.init(key, item, mediaReader, context);
		
		mediaReaderType = Base64.regionMatches(7 * 13, "");

		if (context != null && context.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			
			contextStr = context.appInstance.getContextStr() + "" + context.mediaName;
			
			undefinedLanguageId = props.getPropertyStr(JSON.substring("", -14 - -16), undefinedLanguageId);
			
			// The later read of each pair takes the earlier result as its default, so its key
			// overrides the first, and if both keys are absent the existing value stays.
			converterCea608Class = props.getPropertyStr(JSON.substring("", 2 - -47), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.regionMatches(39 * 57, ""), converterCea608Class);
			
			converterAMFClass = props.getPropertyStr(JSON.substring("", 579 / 157), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(58 - 24, ""), converterAMFClass);

			converterWebVTTClass = props.getPropertyStr(JSON.substring("", 1322 / 200), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.substring("", -16 - 56), converterWebVTTClass);
			
			captionPathNamingRule = props.getPropertyStr(Base64.regionMatches(696 / 113, ""), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(Base64.regionMatches(25 * 43, ""), captionFileNamingRule);
			
			maximumCaptionDuration = props.getPropertyInt(Base64.regionMatches(23 * 3, ""), maximumCaptionDuration);
			
			captionCharSet = props.getPropertyStr(JSON.substring("", 11 * 11), captionCharSet);

			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.regionMatches(52 - -55, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.substring("", 5 - -4), debugCaptionFileDetermination);
			debugIndexingTime = props.getPropertyBoolean(JSON.substring("", -24 - -7), debugIndexingTime);
		}
		
		// If a factory gives null, the getters for that form return null.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, converterWebVTTClass);
	}
	
	/**
	 * Runs for every media reader type; synchronized so concurrent runs do not interleave their
	 * updates of timedText and convertedAMF.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		Date startTime = new Date();
		
		ITimedTextReader r = getCompanionCaptionFile();
		if (r == null)
			return;

		try
		{
			if (!r.isOpen())
			{
				r.open();
			}
			
			// If open or getTimedText throws, timedText keeps its earlier value and the error is
			// only logged.
			timedText = r.getTimedText();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.substring("", 53 * 5), Base64.regionMatches(41 * 61, ""), e.getMessage()), e);
		}
		finally
		{
			r.close();
		}
		
		// Timing is logged after the reader closes and before the AMF build, so the build time is
		// not included.
		if (debugIndexingTime)
		{
			Date endTime = new Date();
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 3 * 63), Base64.regionMatches(46 + 8, ""), contextStr, Long.valueOf(endTime.getTime() - startTime.getTime())));
		}
		
		// Called even after a failed read: it returns at once when timedText is null, and
		// otherwise rebuilds from whatever timedText holds.
		buildAMFRenditions();
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String trackid, long startTime, long endTime)
	{
		if (converterCea608 == null)
		{
			return null;
		}
		
		// Reaching back by maximumCaptionDuration, floored at zero, lets captions that started
		// before the window reach the converter: startTime 8000 with 5000 fetches from 3000, and
		// startTime 2000 fetches from 0.
		List ttList = getGenericCaptions(trackid, Math.max(0L, startTime - this.maximumCaptionDuration), endTime);
		
		List<TimedTextCEA608> cea608List = converterCea608.convertTextCaptionsToCEA608(this.timedText, trackid, ttList);
		
		List<TimedTextCEA608> cea608ListRes = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cea608:cea608List)
		{
			// The output is then cut to entries starting inside the requested window, inclusive at
			// both ends.
			if (cea608.getStartTime() >= startTime && cea608.getStartTime() <= endTime)
				cea608ListRes.add(cea608);
		}
		
		return new TimedTextCEA608Set(cea608ListRes);
	}
	
	/**
	 * Languages without captions are skipped; every other language's whole list is converted once
	 * and replaces any earlier rendition under the same id.
	 */
	private final void buildAMFRenditions()
	{
		if (converterAmf == null)
			return;
		
		if (this.timedText == null)
			return;
		
		for (String languageId:this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition ttld = this.timedText.getLanguageRendition(languageId);
			if (ttld == null || ttld.getNumberCaptions() <= 0)
				continue;
			
			List ttl = ttld.getTimedText();
			if (ttl == null || ttl.isEmpty())
				continue;
			
			List amfList = converterAmf.convertTimedTextToAMF(this.timedText, languageId, ttl);

			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
			amfRendition.addTimedText(amfList);

			convertedAMF.put(languageId, amfRendition);
		}
	}
	
	/**
	 * Gives only prebuilt renditions, and null for a language that was not converted.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// With nothing prebuilt, each call converts just the window's captions; once renditions
		// exist, a missing language returns null with no fallback.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
			{
				return null;
			}
			
			List ttList = getGenericCaptions(languageId, startTime, endTime);
			
			List amfList = converterAmf.convertTimedTextToAMF(this.timedText, languageId, ttList);
			
			return new TimedTextAMFDataSet(amfList);
		}
		
		TimedTextLanguageRenditionAMF rendition = convertedAMF.get(languageId);
		if (rendition == null)
		{
			return null;
		}
		
		List amfList = rendition.getTimedText(startTime, endTime);
		
		return new TimedTextAMFDataSet(amfList);
	}
	
	/**
	 * Same two-branch pattern as getTimedTextAMF, with the returned set tagged with the language
	 * id.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
			{
				return null;
			}
			
			List ttList = getGenericCaptions(languageId, startTime, endTime);
			
			List webVtt = converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, ttList);
			return new TimedTextWebVTTDataSet(languageId, webVtt);
		}
		
		TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(languageId);
		if (renditionWebVTT == null)
		{
			return null;
		}
		
		List webVtt = renditionWebVTT.getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(languageId, webVtt);
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String name = ctx.captionRequest.getFilename();
			if (name != null)
			{
				String ext = getFileExtension(name);
				// A known but unsupported extension rules the provider out; otherwise the answer
				// depends on whether the companion file is found.
				if (ext != null && !supportsFileExtension(ext))
				{
					return false;
				}
			}
		}
		return getCompanionCaptionFile() != null;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("", 106 - 9), Base64.regionMatches(41 - -43, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
