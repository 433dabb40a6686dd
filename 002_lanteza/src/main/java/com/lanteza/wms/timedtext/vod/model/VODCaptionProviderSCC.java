/*
 * Serves caption data read from a companion caption file in three output forms (CEA-608 sets, AMF
 * data sets and WebVTT data sets) for a media item. init reads timed-text settings from the
 * application instance and creates one converter per output form. indexTimedText then loads the
 * caption file into the inherited timedText and converts every language to AMF up front, storing
 * the result in convertedAMF. The query methods read that cache when it has entries and otherwise
 * convert only the captions in the requested window on each call. init must run before the other
 * methods, because the converters and context come from it.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class used as the logger category for this provider's error and timing messages.
	 */
	static final Class<VODCaptionProviderSCC> CLASS = VODCaptionProviderSCC.class;
	
	/**
	 * Created in init from converterCea608Class and may be null, in which case getCEA608Data
	 * returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language ID and filled by indexTimedText; re-indexing replaces
	 * entries per language but never removes a language.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * WebVTT renditions keyed by language ID; while this map is empty, getTimedTextWebVTT converts
	 * on every call instead of reading from it.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	public VODCaptionProviderSCC()
	{
		// The CEA-608 converter class is set here; init below reads no property that overrides it,
		// so this is the value the factory receives.
		converterCea608Class = Base64.regionMatches(1251/193,"");
	}
	
	@Override
	public void init(String providerType, VODTimedTextProviderItem timedTextProviderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(providerType, timedTextProviderItem, mediaReader, ctx);
		// Assigned after super.init, so this provider's value is the one in effect afterward.
		this.mediaReaderType = JSON.substring("" ,348/98);
		
		// Without an application instance no settings are read and the fields keep their defaults;
		// the converters below are still created from those defaults.
		if (ctx != null && ctx.appInstance != null)
		{
		
			WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();
			
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			
			undefinedLanguageId = timedTextProps.getPropertyStr(Base64.regionMatches(27*37,""), undefinedLanguageId);
			
			// The first result becomes the default of the second lookup, so the second key wins
			// when both are set and the first applies when only it is set.
			converterAMFClass = timedTextProps.getPropertyStr(Base64.regionMatches(19-13,""), converterAMFClass);
			converterAMFClass = timedTextProps.getPropertyStr(Base64.regionMatches(102+16,""), converterAMFClass);
			
			converterWebVTTClass = timedTextProps.getPropertyStr(Base64.regionMatches(120+31,""), converterWebVTTClass);
			converterWebVTTClass = timedTextProps.getPropertyStr(Base64.regionMatches(-43 - -29,""), converterWebVTTClass);
			
			captionPathNamingRule = timedTextProps.getPropertyStr(Base64.regionMatches(43*43,""), captionPathNamingRule);
			captionFileNamingRule = timedTextProps.getPropertyStr(JSON.substring("", 9*17), captionFileNamingRule);
			
			maximumCaptionDuration = timedTextProps.getPropertyInt(Base64.regionMatches(-24 - -61,""), maximumCaptionDuration);
			
			debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(Base64.regionMatches(32 - -3,""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(JSON.substring("" ,21*45), debugCaptionFileDetermination);
			
			captionCharSet = timedTextProps.getPropertyStr(Base64.regionMatches(5*3,""), captionCharSet);
			
			debugIndexingTime = timedTextProps.getPropertyBoolean(Base64.regionMatches(465/119,""), debugIndexingTime);
		}
        // Runs even when ctx is null, in which case the factories receive a null context.
        this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class); 
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public synchronized void indexTimedText()
	{
		// Indexes only when the reader is a MediaReaderH264; synchronized so concurrent calls
		// cannot interleave reading the file with writes to convertedAMF.
		if (mediaReader instanceof MediaReaderH264)
		{
			// Taken before the caption file lookup, so the logged time covers lookup, reading and
			// AMF conversion; d1 at 1000 ms and d2 at 1250 ms logs 250.
			Date d1 = new Date();

	    	ITimedTextReader captionFile = getCompanionCaptionFile();
	
			// Returning before the try means there is no reader to close and no timing is logged.
			if (captionFile == null)
				return;
			
			try
			{
				if (!captionFile.isOpen())
					captionFile.open();
				
				timedText = captionFile.getTimedText();
				
				if (timedText != null)
				{
					// Conversion runs inside the try, so a converter exception is logged like a
					// read failure and the file is still closed.
					convertTimedTextToAmf();
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.substring("", 25 - -17), JSON.substring("" ,1034/170), ex.getMessage()), ex);
			}
			finally
			{
				// Runs on success and on failure; if getTimedText throws, timedText keeps the
				// value it held before the call.
				captionFile.close();
			}
			
			if (debugIndexingTime)
			{
				Date d2 = new Date();
				
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.regionMatches(61*61,""), Base64.regionMatches(1263/214,""), contextStr, d2.getTime() - d1.getTime()));
			}
		}
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if(converterCea608 == null)
		{
			return null;
		}
		// Converts only the captions in the requested window on each call; nothing is cached for
		// CEA-608.
		List list = getGenericCaptions(languageId, startTime, endTime);
		List cea608List = converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, list);
		TimedTextCEA608Set tmp = new TimedTextCEA608Set(cea608List);
		return tmp;
	}

	private final void convertTimedTextToAmf()
	{
		if (converterAmf == null)
			return;
			
		if (timedText == null)
			return;
		
		// Converts each language's full caption list once, skipping languages with no rendition or
		// no captions, so later window queries only slice the cached result.
		for(String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;
			
			List list = rendition.getTimedText();
			if(list != null && !list.isEmpty())
			{
				List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, list);

				TimedTextLanguageRenditionAMF rend = new TimedTextLanguageRenditionAMF(languageId);
				rend.addTimedText(amfList);
				convertedAMF.put(languageId, rend);
			}
		}
	}
	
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
		// An empty cache means indexing stored nothing, so only this window's captions are
		// converted on demand.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
				
			List list = getGenericCaptions(languageId, startTime, endTime);
			
			List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, list);
			
			TimedTextAMFDataSet tdSet = new TimedTextAMFDataSet(amfList);
			return tdSet;
		}
		
		// Once any language is cached, a language missing from the cache returns null instead of
		// falling back to on-demand conversion.
		TimedTextLanguageRenditionAMF rendition = convertedAMF.get(languageId);
		if (rendition == null)
			return null;
		
		List res = rendition.getTimedText(startTime, endTime);
		
		TimedTextAMFDataSet tdSet = new TimedTextAMFDataSet(res);
		return tdSet;
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
				
			// Converted per call over just the requested window, tagged with languageId in the
			// returned set.
			List list = getGenericCaptions(languageId, startTime, endTime);
			List webVTTList = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, list);
			TimedTextWebVTTDataSet tdSet = new TimedTextWebVTTDataSet(languageId, webVTTList);
			return tdSet;
		}
		
		TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(languageId);
		if (renditionWebVTT == null)
			return null;
		
		List res = renditionWebVTT.getTimedText(startTime, endTime);
		
		TimedTextWebVTTDataSet tdSet = new TimedTextWebVTTDataSet(languageId, res);
		return tdSet;
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		if (this.ctx != null && this.ctx.captionRequest != null)
		{
			String filename = this.ctx.captionRequest.getFilename();
			if (filename != null)
			{
				// A requested filename whose extension is unsupported rejects the request
				// outright; a missing request, filename or extension falls through to the
				// companion file check.
				String fileExtension = getFileExtension(filename);
				if(fileExtension != null)
				{
					if(!supportsFileExtension(fileExtension))
					{
						return false;
					}
				}
			}
		}
		
		// Reports true only when a companion caption file reader can be found.
		ITimedTextReader captionFile = getCompanionCaptionFile();
		if (captionFile != null)
			return true;
		
		return false;
	}

	@Override
	public String toString()
	{
		// Formats the provider's label together with its supported language IDs and file
		// extensions, each rendered as a list.
		return String.format(JSON.substring("", 9*5), JSON.substring("" ,3*13), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
