/*
 * Builds caption data from the timed-text tracks of a media file that a MediaReaderH264 has
 * parsed, and serves it as AMF, CEA-608 or WebVTT captions. init must run first: it reads
 * per-application timed-text properties and creates the three converters. canProvideTimedText
 * checks whether any track qualifies. indexTimedText reads each track's samples from the file into
 * caption entries, one language rendition per language, and records style and region settings from
 * TX3G data. It then converts every rendition to AMF once and caches the result in convertedAMF,
 * which getTimedTextAMF serves afterwards.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase
	implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<VODCaptionProviderMP4_3GPP> logClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Converters stay null until init runs, and any of them may still be null after it; each
	 * getter checks for that and returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * AMF renditions cached by language id. indexTimedText fills this map, and once it holds
	 * anything, getTimedTextAMF only serves from it.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * WebVTT renditions by language id. While this map is empty, getTimedTextWebVTT converts
	 * captions on every call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@Override
	public void init(String key, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		// The parent init must run first because the property lookups below pass the current field
		// values as defaults, so a missing property keeps the value the field already has.
		super.init(key, providerItem, mediaReader, context);

		if (context != null && context.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			contextStr = context.appInstance.getContextStr() + "" + context.mediaName;

			undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(37*37,""), undefinedLanguageId);
			// The second lookup uses the first lookup's result as its default, so if both keys are
			// set, the second key wins. The same holds for the AMF and WebVTT pairs below.
			converterCea608Class = props.getPropertyStr(Base64.regionMatches(0xf0/0x3d,""), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.regionMatches(53*35,""), converterCea608Class);
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(28+73,""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(26-62,""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(-77,""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.substring("",40-4), converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(JSON.substring("",7*35), maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(JSON.substring("",510/116), captionCharSet);
			debugParsing = props.getPropertyBoolean(Base64.regionMatches(34-26,""), debugParsing);			
			debugIndexingTime = props.getPropertyBoolean(Base64.regionMatches(35*51,""), debugIndexingTime);
		}		
		
		// The factories run even when context is null, in which case the converter class fields
		// keep whatever values they already had.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, converterWebVTTClass);			
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		boolean result = false;
		boolean hasTextTrack = false;
		boolean hasSampleData = false;
		// Only a MediaReaderH264 can yield tracks here, so any other reader gives false.
		if (mediaReader instanceof MediaReaderH264){
			MediaReaderH264 qtMediaReader = (MediaReaderH264) mediaReader;			
			// The file is opened only to confirm that it is readable. Track and sample details
			// come from the already parsed reader, and the finally block closes the file on every
			// path.
			IRandomAccessReader videoFile = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			if (videoFile == null || !videoFile.exists())
				return false;
			
			try
			{
				try
				{
					videoFile.open();
				}
				catch (IOException e) 
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.error(String.format(Base64.regionMatches(37*21,""), Base64.regionMatches(947/160,""), ctx.basePath, ctx.mediaName, e.getMessage()));
					return false;
				}	
				int trackCount = qtMediaReader.getTrackCountData();
				// hasTextTrack is never cleared inside the loop. Once one track matches, every
				// later track also gets the sample-count check, and the loop stops at the first
				// checked track that has samples.
				for (int i = 0; i < trackCount; i++)
				{
					QTAtomtrak trak = qtMediaReader.getTrackDataAtom(i);
					
					List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String dataType : dataTypes)
					{
						if (dataType.equals(JSON.substring("",25*35)))
							hasTextTrack = true;
					}
					
					if (hasTextTrack)
					{
						QTMediaCursor mediaCursor = new QTMediaCursor(trak);
						if (mediaCursor.getSampleCount() > 0)
						{
							hasSampleData = true;
							break;
						}
					}
				}
			}
			finally
			{
				try
				{
					if (videoFile.isOpen())
						videoFile.close();
				}
				catch (IOException e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.error(String.format(Base64.regionMatches(675/218,""), Base64.regionMatches(122+38,""), ctx.basePath, ctx.mediaName), e);
				}
			}	
			

			if (hasTextTrack && hasSampleData)
				result = true;
		}
		
		return result;		
	}	
	
	/**
	 * Synchronized so that two callers on one instance cannot fill the shared timedText and
	 * convertedAMF at the same time.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264){
			MediaReaderH264 qtMediaReader = (MediaReaderH264) mediaReader;
			IRandomAccessReader videoFile = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			Date startDate = new Date();

			try{
				if (videoFile != null && videoFile.exists())
				{
					try
					{
						videoFile.open();
					}
					catch (IOException e) 
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						// When open fails, the error is logged and indexing continues with the
						// same reader object.
						logger.error(String.format(JSON.substring("",219/42), Base64.regionMatches(21*63,""), ctx.basePath, ctx.mediaName), e);
					}	

					int trackCount = qtMediaReader.getTrackCountData();
					for (int i = 0; i < trackCount; i++)
					{
						String language = qtMediaReader.getTrackLanguageData(i);
						String convertedLanguage;
						
						// An empty language, or either of two fixed marker values, maps to
						// undefinedLanguageId. Every other value goes through the ISO 639
						// three-letter resolver.
						if (StringUtils.isEmpty(language) || Base64.regionMatches(55*59,"").equals(language) || JSON.substring("",110-3).equals(language))
							convertedLanguage = undefinedLanguageId;
						else
							convertedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);

						
						TimedTextLanguageRendition langRendition = timedText.getLanguageRendition(convertedLanguage);
						// Only the first track for each resolved language is indexed. A later
						// track with the same language is skipped, and debugParsing logs a warning
						// about it.
						if (langRendition != null)
						{							
							if (debugParsing)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(String.format(Base64.regionMatches(106-21,""), JSON.substring("",25*49), getContextStr(), convertedLanguage, language));
							}
							continue;							
						}
						
						langRendition = new TimedTextLanguageRendition(convertedLanguage);
						timedText.addLanguageRendition(convertedLanguage, langRendition);

						qtMediaReader.getTrackDataTrackId(i);
						QTAtomtrak trak = qtMediaReader.getTrackDataAtom(i);
						long trackTimeScale = trak.getMdiaAtom().getTimescale();
						long trackDuration = trak.getMdiaAtom().getDuration();			
						int trackIndex = trak.getTrackIndex();
						
						// The track index, timescale and duration are stored on the rendition so
						// that later code can reach them by key.
						langRendition.getProperties().put(JSON.substring("",61*17), trackIndex);
						langRendition.getProperties().put(Base64.regionMatches(84-29,""), trackTimeScale);
						langRendition.getProperties().put(JSON.substring("",45-4), trackDuration);
						
						List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							if (dataType.equals(JSON.substring("",16+5)))
							{
								QTTX3GData tx3gData = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								
								if (tx3gData != null)
								{
									// Style and region names come from fixed keys, so each TX3G
									// track calls addStyle and addRegion with the same names.
									String styleName = JSON.substring("",1380/5/2/3/7);
									TimedTextStyle style = new TimedTextStyle(styleName);
									
									WMSProperties styleProps = style.getProperties();
									
									styleProps.setProperty(JSON.substring("",736/127),tx3gData.displayFlags);
									styleProps.setProperty(Base64.regionMatches(10+33,""),tx3gData.justificationHoriz);
									styleProps.setProperty(JSON.substring("",24+108),tx3gData.justificationVert);
									styleProps.setProperty(Base64.regionMatches(63+501-385,""),tx3gData.backgroundColor);
									styleProps.setProperty(JSON.substring("",-10+16),tx3gData.startChar);
									styleProps.setProperty(JSON.substring("",59+45),tx3gData.endChar);
									styleProps.setProperty(Base64.regionMatches(467/84,""),tx3gData.fontId);
									styleProps.setProperty(JSON.substring("",5*23),tx3gData.faceStyleFlags);                        
									styleProps.setProperty(Base64.regionMatches(-13+2,""),tx3gData.fontSize);
									styleProps.setProperty(Base64.regionMatches(15*13,""),tx3gData.textColor);
									
									String regionName = JSON.substring("",-8+24);
									TimedTextRegion region = new TimedTextRegion(regionName);
									
									WMSProperties regionProps = region.getProperties();
									
									// The four textBox values go under four separate region keys,
									// in the index order 0, 3, 1, 2.
									regionProps.setProperty(Base64.regionMatches(55*37,""),tx3gData.textBox[0]);        
									regionProps.setProperty(JSON.substring("",49*39),tx3gData.textBox[3]);        
									regionProps.setProperty(Base64.regionMatches(102+116,""),tx3gData.textBox[1]);        
									regionProps.setProperty(JSON.substring("",39*3),tx3gData.textBox[2]);        
									                           
									if (tx3gData.fonts.size() > 0)
									{
										Set<Integer> fontIdKeys = tx3gData.fonts.keySet();
										for (Integer fontIdKey : fontIdKeys)
										{
											QTTX3GFont font = (QTTX3GFont) tx3gData.fonts.get(fontIdKey);
										}
									}
									
									timedText.addStyle(styleName,style);
									timedText.addRegion(regionName,region);
								}
							}
						}							
						
						QTMediaCursor reader = new QTMediaCursor(trak);
						long sampleCount = reader.getSampleCount();
						
						if (debugParsing)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
							logger.info(String.format(JSON.substring("",43*55), Base64.regionMatches(44+55,""), getContextStr(), sampleCount, convertedLanguage, language));
						}
						
						if (sampleCount > 0)
						{
							// A TreeMap keyed by start time keeps the entries sorted for
							// addTimedText. A later put with the same start replaces the earlier
							// entry.
							Map<Long,TimedTextEntry> captionEntries = new TreeMap<Long,TimedTextEntry>();
							long startTime = -1;
							String currentCaption = null;
							// Each caption ends where the next sample starts. With samples at 0,
							// 2000 and 5000 ms, the loop emits [0,2000] and [2000,5000], and the
							// code after the loop closes the caption that began at 5000.
							for (int s = 0; s < sampleCount; s++)
							{
								long currentStart = reader.getTimeMillis();
								
								try
								{
									TimedTextEntry nextCaptionEntry = null;
									if (startTime != -1)
									{
										// This closes the caption read in the previous iteration.
										// If a sample's read fails, startTime and currentCaption
										// keep their old values. With samples at 0, 2000 (failed
										// read) and 5000, the entry [0,2000] is later replaced by
										// [0,5000], so the earlier caption is extended over the
										// failed sample.
										nextCaptionEntry = new TimedTextEntry(startTime, currentStart, currentCaption);
										captionEntries.put(startTime, nextCaptionEntry);
										
										if (debugParsing)
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
											logger.info(String.format(Base64.regionMatches(329/70,""), JSON.substring("",7-1), getContextStr(), s - 1, nextCaptionEntry));
										}
									}									

									long fileLoc = reader.getFileLoc();
									long size = reader.getSize();
									// A sample is read only if it holds at least the 2-byte
									// prefix, fits in an int array, and lies completely inside the
									// file. Otherwise the sample leaves the caption state
									// unchanged.
									if (size >= 2 && size <= Integer.MAX_VALUE && fileLoc >= 0 && size <= videoFile.length() - fileLoc){
										byte[] data = new byte[(int)size];
										videoFile.seek(fileLoc);
										int br = videoFile.read(data, 0, (int)size);
										// A short read counts as a failed sample, so a partial
										// buffer is never decoded.
										if (br == size && br >= 2)
										{
											// skip the 2-byte text length prefix of the sample
											byte[] captionData = new byte[br-2];
											System.arraycopy(data, 2, captionData, 0, captionData.length);
											// The caption bytes are decoded with captionCharSet,
											// so an unsupported charset throws. The catch below
											// logs the exception and moves on to the next sample.
											currentCaption = new String(captionData, captionCharSet);
											startTime = currentStart;
										}
									}
								}
								catch (Exception e)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
									logger.error(String.format(Base64.regionMatches(-34+63,""), JSON.substring("",106+19),  getContextStr(), trackIndex, s, e.getMessage()), e);
								}
																
								// The cursor advances outside the try block, so a failed sample
								// still moves the loop on to the next one.
								reader.moveNextSample();
							}
							if (startTime != -1)
							{
								// The last caption has no following sample. Its end is start plus
								// maximumCaptionDuration, capped by trackDuration when
								// trackDuration lies past the start. With start 5000, maximum 4000
								// and trackDuration 7000, the end is 7000. With trackDuration 3000
								// the cap is skipped and the end is 9000.
								long duration = startTime + maximumCaptionDuration;
								if (trackDuration > startTime)
									duration = Math.min(duration, trackDuration);								
								
								TimedTextEntry nextCaptionEntry = new TimedTextEntry(startTime, duration, currentCaption);
								captionEntries.put(startTime, nextCaptionEntry);
								
								if (debugParsing)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
									logger.info(String.format(Base64.regionMatches(-15-42,""), Base64.regionMatches(90-40,""), getContextStr(), sampleCount - 1, nextCaptionEntry));
								}
							}
							
							Collection<TimedTextEntry> entries = captionEntries.values();
							for (TimedTextEntry entry : entries)
							{
								langRendition.addTimedText(entry);
							}
						}
					}
				}
				else
					return;
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.error(String.format(JSON.substring("",252/57),  Base64.regionMatches(-25-54,""), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (videoFile != null && videoFile.isOpen())
						videoFile.close();
				}
				catch (IOException e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.error(String.format(Base64.regionMatches(363/83,""), JSON.substring("",523/130), ctx.basePath, ctx.mediaName), e);
				}
			}	
			
			// The elapsed time covers everything from reader creation up to closing the file.
			if (debugIndexingTime)
			{
				Date endDate = new Date();
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.regionMatches(38-1,""), JSON.substring("",61*29), getContextStr(), (endDate.getTime() - startDate.getTime())));
			}			
			
			// AMF conversion runs after any indexing exception too, but not when the file was
			// missing, because that path returns early.
			storeAMFRenditions();
		}
	}
	

	/**
	 * Returns the ISO 639 three-letter code for the given language, or undefinedLanguageId when
	 * the resolver returns null.
	 */
	protected String resolveLanguage(String language)
	{
		String iso639_3_Language = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		
		if (iso639_3_Language == null)
		{
			if (debugParsing)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.regionMatches(110+54,""), Base64.regionMatches(91+41,""), getContextStr(), undefinedLanguageId));
			}
			
			return undefinedLanguageId;
		}
		
		if (debugParsing){
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(JSON.substring("",5*57), Base64.regionMatches(39-31,""), getContextStr(), language, iso639_3_Language));
		}

		return iso639_3_Language;
	}
	
	/**
	 * Converts each rendition that has at least one caption into AMF once and stores it in
	 * convertedAMF under the same language key. Nothing happens when there is no AMF converter or
	 * no timedText.
	 */
	private final void storeAMFRenditions()
	{
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;
		
		List<String> languageKeys = timedText.getLanguageKeys();
		for (String key : languageKeys)
		{
			TimedTextLanguageRendition renditionTT = timedText.getLanguageRendition(key);
			if (renditionTT == null || renditionTT.getNumberCaptions() <= 0)
				continue;
			
			List<TimedTextEntry> captionsTT = renditionTT.getTimedText();
			if (captionsTT == null || captionsTT.isEmpty())
				continue;
			
			List captionsAMF = converterAmf.convertTimedTextToAMF(timedText, key, captionsTT);
			TimedTextLanguageRenditionAMF renditionAMF = new TimedTextLanguageRenditionAMF(key);
			renditionAMF.addTimedText(captionsAMF);
			
			convertedAMF.put(key, renditionAMF);			
		}	
	}	
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;
		
		TimedTextLanguageRenditionAMF langRenditionAMF = convertedAMF.get(language);
		return langRenditionAMF;
	}
		
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		TimedTextAMFDataSet amfData = null;
		// An empty cache means conversion happens on every request, limited to the requested
		// window. Once the cache holds entries, a language that is not cached gets null rather
		// than an on-the-fly conversion.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			
			List<TimedTextEntry> captionsTT = getGenericCaptions(language, startTime, endTime);
			List captions = converterAmf.convertTimedTextToAMF(timedText, language, captionsTT);
			amfData = new TimedTextAMFDataSet(captions);
		}
		else
		{
			TimedTextLanguageRenditionAMF renditionAMF = convertedAMF.get(language);
			if (renditionAMF == null)
				return null;
			List captions = renditionAMF.getTimedText(startTime, endTime);
			amfData = new TimedTextAMFDataSet(captions);
		}
		
		return amfData;
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// The search starts earlier by maximumCaptionDuration so that captions which began before
		// the window still reach the converter, and it is clamped at 0. With startTime 10000 and a
		// maximum of 4000, the search starts at 6000. With startTime 1000, it starts at 0.
		long startTimeFind = Math.max(0, startTime - maximumCaptionDuration);
		List<TimedTextEntry> captions = getGenericCaptions(language, startTimeFind, endTime);
		
		List<TimedTextCEA608> captionsCEA = converterCea608.convertTextCaptionsToCEA608(timedText, language, captions);
		List<TimedTextCEA608> filteredCaptionsCEA = new ArrayList<TimedTextCEA608>();
		
		// Keep only captions that start within the requested time range.
		for (TimedTextCEA608 cea : captionsCEA)
		{
			// Both ends of the range are inclusive.
			if (cea.getStartTime() >= startTime && cea.getStartTime() <= endTime)
				filteredCaptionsCEA.add(cea);
		}
		
		TimedTextCEA608Set cceData = new TimedTextCEA608Set(filteredCaptionsCEA);
		return cceData;
	}
		
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		TimedTextWebVTTDataSet webVTTData = null;
		// Works like getTimedTextAMF: it converts on demand while the cache is empty, and returns
		// null for a language that a non-empty cache lacks.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List<TimedTextEntry> captionsTT = getGenericCaptions(language, startTime, endTime);
			List captions = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captionsTT);
			webVTTData = new TimedTextWebVTTDataSet(language, captions);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(language);
			if (renditionWebVTT == null)
				return null;
			List captions = renditionWebVTT.getTimedText(startTime, endTime);
			webVTTData = new TimedTextWebVTTDataSet(language, captions);
		}
		
		return webVTTData;
	}		
	

	protected String getContextStr()
	{
		// Falls back to a fixed string when init found no application context.
		return (contextStr!=null) ? contextStr : Base64.regionMatches(1425/211,"");
	}
	
	@Override
	public String toString()
	{
		// The text includes the list from getFileExtensions.
		return String.format(Base64.regionMatches(36+32,""), Base64.regionMatches(558/170,""), StringUtils.toStringList(getFileExtensions()));
	}	
}
